package kd.hr.hbp.business.servicehelper;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Stand-in for the platform's calls to other HR apps. It answers the rule engine's compile check
 * ("bree" / IBREERuleCompileService.preCompileRules): true only when every runtime rule has content
 * with no "${" placeholder left; and the data-permission rule ("hrcs" / IHRCSDataPermissionService.getDataRule):
 * no data rules are configured here, so every row may be seen and the rule is no filter (null).
 */
public class HRMServiceHelper {

    private HRMServiceHelper() {
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        if ("bree".equals(appId) && "IBREERuleCompileService".equals(serviceName) && "preCompileRules".equals(methodName)) {
            Map<?, ?> rulesByKbase = (Map<?, ?>) params[0];
            return rulesByKbase.values().stream()
                .flatMap(rules -> ((Collection<?>) rules).stream())
                .map(rule -> ((DynamicObject) rule).getString("rulecontent"))
                .allMatch(content -> HRStringUtils.isNotEmpty(content) && !content.contains("${"));
        }
        if ("hrcs".equals(appId) && "IHRCSDataPermissionService".equals(serviceName) && "getDataRule".equals(methodName)) {
            return null;
        }
        throw new UnsupportedOperationException(appId + "/" + serviceName + "." + methodName);
    }
}
