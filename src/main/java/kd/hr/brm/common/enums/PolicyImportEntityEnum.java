/*
 * Six sheet keys, each tying an import row to what it fills: scene, target, policy header,
 * policybu entries, rules, decision tables.
 */
package kd.hr.brm.common.enums;

/**
 * 策略导入导出的页签标识：页签名为“标题#标识”，导入行的 sheetNum 即此标识
 */
public enum PolicyImportEntityEnum {
    SCENE("scene"),
    TARGET("target"),
    POLICY_EDIT("policy"),
    POLICY_ENTRY_BU("policybu"),
    POLICY_ENTRY_RULE("rule"),
    DECISION_TABLE("decisiontable");

    private final String value;

    PolicyImportEntityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
