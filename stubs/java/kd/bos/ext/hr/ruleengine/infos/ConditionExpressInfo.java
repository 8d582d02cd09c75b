package kd.bos.ext.hr.ruleengine.infos;

/**
 * Stand-in for the rule engine's info bean: one condition name and the logic that follows it in a condition expression.
 * It round-trips through JSON.
 */
public class ConditionExpressInfo {
    private String name;
    private String logical;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogical() {
        return logical;
    }

    public void setLogical(String logical) {
        this.logical = logical;
    }
}
