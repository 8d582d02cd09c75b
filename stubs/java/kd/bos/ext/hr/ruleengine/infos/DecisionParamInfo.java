package kd.bos.ext.hr.ruleengine.infos;

/**
 * Stand-in for the rule engine's info bean: a column of a decision table head: the scene parameter it reads or sets.
 * It round-trips through JSON.
 */
public class DecisionParamInfo {
    private Long id;
    private String name;
    private String number;
    private String type;
    private String dateFormat;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }
}
