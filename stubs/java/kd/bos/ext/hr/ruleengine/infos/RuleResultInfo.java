package kd.bos.ext.hr.ruleengine.infos;

import java.util.List;

/**
 * Stand-in for the rule engine's info bean: the results of a rule.
 * It round-trips through JSON.
 */
public class RuleResultInfo {
    private List<ResultInfo> resultList;

    public List<ResultInfo> getResultList() {
        return resultList;
    }

    public void setResultList(List<ResultInfo> resultList) {
        this.resultList = resultList;
    }
}
