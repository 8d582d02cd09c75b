package kd.bos.ext.hr.ruleengine.enums;

/**
 * Stand-in for the rule engine's parameter types; the codes are the ones stored in a scene's
 * parameter type fields.
 */
public enum ParamTypeEnum {
    DATE("date"),
    ENUM("enum"),
    DYNAMICOBJECT("dynamicobject");

    private final String value;

    ParamTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
