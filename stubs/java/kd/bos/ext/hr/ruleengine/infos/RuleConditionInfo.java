package kd.bos.ext.hr.ruleengine.infos;

import java.util.List;

/**
 * Stand-in for the rule engine's info bean: the conditions of a rule and how they combine (type 0 and, 1 or, 2 expression).
 * It round-trips through JSON.
 */
public class RuleConditionInfo {
    private List<ConditionInfo> conditionList;
    private List<ConditionExpressInfo> conditionExpressList;
    private String conditionExpressStr;
    private String conditionExpressType;

    public List<ConditionInfo> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<ConditionInfo> conditionList) {
        this.conditionList = conditionList;
    }

    public List<ConditionExpressInfo> getConditionExpressList() {
        return conditionExpressList;
    }

    public void setConditionExpressList(List<ConditionExpressInfo> conditionExpressList) {
        this.conditionExpressList = conditionExpressList;
    }

    public String getConditionExpressStr() {
        return conditionExpressStr;
    }

    public void setConditionExpressStr(String conditionExpressStr) {
        this.conditionExpressStr = conditionExpressStr;
    }

    public String getConditionExpressType() {
        return conditionExpressType;
    }

    public void setConditionExpressType(String conditionExpressType) {
        this.conditionExpressType = conditionExpressType;
    }
}
