package kd.bos.ext.hr.ruleengine.enums;

import java.util.Arrays;

/**
 * Stand-in for the rule engine's condition operators: the stored code and the display name.
 */
public enum RuleOperatorEnum {
    EQUAL("equal", "等于"),
    NOT_EQUAL("not_equal", "不等于"),
    GREATER_THAN("greater_than", "大于"),
    GREATER_OR_EQUAL("greater_or_equal", "大于等于"),
    LESS_THAN("less_than", "小于"),
    LESS_OR_EQUAL("less_or_equal", "小于等于"),
    IN("in", "包含"),
    NOT_IN("not_in", "不包含"),
    IS_NULL("is_null", "为空"),
    IS_NOT_NULL("is_not_null", "不为空"),
    IS_OR_IS_SUB("is_or_isSub", "等于或下级");

    private final String value;
    private final String name;

    RuleOperatorEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The operator of a stored code, or null for an unknown one. */
    public static RuleOperatorEnum getEnum(String value) {
        return Arrays.stream(values()).filter(operator -> operator.value.equals(value)).findFirst().orElse(null);
    }
}
