package kd.bos.ext.hr.ruleengine.utils;

import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;

/**
 * Stand-in for the rule engine's rule checks.
 */
public class RuleValidateUtil {

    private RuleValidateUtil() {
    }

    /** Every operator compares with a value except the null checks. */
    public static boolean isNeedValue(String operator) {
        return !RuleOperatorEnum.IS_NULL.getValue().equals(operator) && !RuleOperatorEnum.IS_NOT_NULL.getValue().equals(operator);
    }
}
