/*
 * Builds the knowledge-base key for an app and scene, and the rule package name derived from that
 * key.
 */
package kd.hr.brm.common.tools;

/**
 * 规则命名工具：知识库标识与规则包名
 */
public class RuleNamesTool {
    private static final String PACKAGE_PREFIX = "kd.hr.bree.rules.";

    private RuleNamesTool() {
    }

    /**
     * 知识库标识：应用编码在前，场景编码在后，例如 ("hrmp_hspm", "salary") 得到 "hrmp_hspm_salary"。
     */
    public static String getSimpleKey(String appNumber, String sceneNumber) {
        return appNumber + "_" + sceneNumber;
    }

    /**
     * 知识库下规则的默认包名
     */
    public static String getPackageDefaultName(String simpleKey) {
        // "hrmp_hspm_salary" gives "kd.hr.bree.rules.hrmp_hspm_salary"; the policy test expects
        // the same shape for app brm.
        return PACKAGE_PREFIX + simpleKey;
    }
}
