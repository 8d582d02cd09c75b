package kd.hr.hbp.business.util;

/**
 * Stand-in for the platform's base-data settings: whether an entity needs audit is the system
 * property "hbp.audit.&lt;entity&gt;", false unless set.
 */
public class HRBaseDataConfigUtil {

    private HRBaseDataConfigUtil() {
    }

    public static boolean getAudit(String entityName) {
        return Boolean.getBoolean("hbp.audit." + entityName);
    }
}
