package kd.bos.ext.hr.ruleengine.infos;

import java.util.List;

/**
 * Stand-in for the rule engine's info bean: the head of a decision table: its condition and result columns.
 * It round-trips through JSON.
 */
public class DecisionTableHeadInfo {
    private List<DecisionConditionParamInfo> conditionParams;
    private List<DecisionParamInfo> resultParams;

    public List<DecisionConditionParamInfo> getConditionParams() {
        return conditionParams;
    }

    public void setConditionParams(List<DecisionConditionParamInfo> conditionParams) {
        this.conditionParams = conditionParams;
    }

    public List<DecisionParamInfo> getResultParams() {
        return resultParams;
    }

    public void setResultParams(List<DecisionParamInfo> resultParams) {
        this.resultParams = resultParams;
    }
}
