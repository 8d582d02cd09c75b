package kd.bos.ext.hr.ruleengine.infos;

import java.util.Map;

/**
 * Stand-in for the rule engine's info bean: a condition column of a decision table head, with its operator ("value" code, "name" display) and whether it is the minimal-org column.
 * It round-trips through JSON.
 */
public class DecisionConditionParamInfo extends DecisionParamInfo {
    private Map<String, String> opt;
    private boolean minOrgFirst;

    public Map<String, String> getOpt() {
        return opt;
    }

    public void setOpt(Map<String, String> opt) {
        this.opt = opt;
    }

    public boolean isMinOrgFirst() {
        return minOrgFirst;
    }

    public void setMinOrgFirst(boolean minOrgFirst) {
        this.minOrgFirst = minOrgFirst;
    }
}
