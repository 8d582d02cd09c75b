/*
 * Sends rule-engine notices for six actions (adding one or many knowledge bases, updating rules or
 * targets, removing rules or targets) across the cluster, then runs the same handler in the
 * current JVM. Each public action method first calls broadcastMessage with the fixed app id, a
 * consumer class name and a method name, then calls invokeLocalMethod with the same class, method
 * and params. A failure in the broadcast is logged and rethrown, so the local call is then
 * skipped. A failure in the local call is only logged, so the caller still sees success.
 */
package kd.hr.brm.business.service;

import java.lang.reflect.Method;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.hr.brm.business.service.message.BroadcastParamsInfo;

public class BroadcastServiceHelper {
    /**
     * Shared by every method here; each catch logs through it before rethrowing or swallowing.
     */
    private static final Log LOGGER = LogFactory.getLog(BroadcastServiceHelper.class);
    /**
     * Passed as the app id to every broadcast; only the two consumer class names below vary.
     */
    private static final String APP_ID = "bree";
    private static final String KBASE_CLASS_NAME = "kd.hr.bree.business.service.message.BroadcastKBaseConsumer";
    private static final String RULE_CLASS_NAME = "kd.hr.bree.business.service.message.BroadcastRuleConsumer";

    private BroadcastServiceHelper() {
    }

    public static void broadcastAddKBaseMessage(BroadcastParamsInfo paramsInfo) {
        try {
            // Broadcast runs before the local call, so an exception here leaves the local handler
            // unrun.
            broadcastMessage(APP_ID, KBASE_CLASS_NAME, "addKBase", paramsInfo.getParams());
            invokeLocalMethod(KBASE_CLASS_NAME, "addKBase", paramsInfo.getParams());
        } catch (Exception e) {
            LOGGER.error(e);
            // Rethrown after logging; the caller must handle the failure itself.
            throw e;
        }
    }

    public static void broadcastBatchAddKBaseMessage(BroadcastParamsInfo paramsInfo) {
        try {
            broadcastMessage(APP_ID, KBASE_CLASS_NAME, "addKBaseBatch", paramsInfo.getParams());
            invokeLocalMethod(KBASE_CLASS_NAME, "addKBaseBatch", paramsInfo.getParams());
        } catch (Exception e) {
            LOGGER.error(e);
            throw e;
        }
    }

    public static void broadcastUpdateRuleMessage(BroadcastParamsInfo paramsInfo) {
        try {
            broadcastMessage(APP_ID, RULE_CLASS_NAME, "updateRules", paramsInfo.getParams());
            invokeLocalMethod(RULE_CLASS_NAME, "updateRules", paramsInfo.getParams());
        } catch (Exception e) {
            LOGGER.error(e);
            throw e;
        }
    }

    public static void broadcastUpdateTargetMessage(BroadcastParamsInfo paramsInfo) {
        try {
            broadcastMessage(APP_ID, RULE_CLASS_NAME, "updateTargets", paramsInfo.getParams());
            invokeLocalMethod(RULE_CLASS_NAME, "updateTargets", paramsInfo.getParams());
        } catch (Exception e) {
            LOGGER.error(e);
            throw e;
        }
    }

    public static void broadcastRemoveRuleMessage(BroadcastParamsInfo paramsInfo) {
        try {
            broadcastMessage(APP_ID, RULE_CLASS_NAME, "removeRules", paramsInfo.getParams());
            invokeLocalMethod(RULE_CLASS_NAME, "removeRules", paramsInfo.getParams());
        } catch (Exception e) {
            LOGGER.error(e);
            throw e;
        }
    }

    public static void broadcastRemoveTargetMessage(BroadcastParamsInfo paramsInfo) {
        try {
            broadcastMessage(APP_ID, RULE_CLASS_NAME, "removeTargets", paramsInfo.getParams());
            invokeLocalMethod(RULE_CLASS_NAME, "removeTargets", paramsInfo.getParams());
        } catch (Exception e) {
            LOGGER.error(e);
            throw e;
        }
    }

    /**
     * Public, so callers can broadcast to any app, class and method; unlike the action methods
     * above, it does not run anything locally.
     */
    public static void broadcastMessage(String appId, String className, String methodName, Object[] params) {
        // The params array is serialized to JSON only for the log line; the array itself is passed
        // on unchanged.
        LOGGER.info("======exe broadcastMessage, appId: {}, className: {}, methodName: {}, params: {} ========= ",
            appId, className, methodName, SerializationUtils.toJsonString(params));

        try {
            BroadcastService.broadcastMessageWithApp(appId, className, methodName, params);
        } catch (Exception e) {
            LOGGER.error(e);
            throw e;
        }

    }

    /**
     * Loads the consumer class by name and runs its public method whose name matches, passing
     * params as the argument list.
     */
    private static void invokeLocalMethod(String className, String methodName, Object[] params) {
        try {
            final Class<?> cls = Class.forName(className);
            // getMethods returns public methods, including inherited ones, in no set order, so
            // with overloads the one picked is not fixed.
            final Method[] methods = cls.getMethods();
            for (Method method : methods) {
                if (methodName.equals(method.getName())) {
                    LOGGER.info("======invokeLocalMethod, className: {}, methodName: {}, params: {} ========= ",
                        className, methodName, SerializationUtils.toJsonString(params));
                    method.invoke(cls, params);
                    // Only the first method with a matching name is invoked.
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing class or method, is logged here and not rethrown.
            LOGGER.error(ResManager.loadKDString("本地缓存更新异常。",
                    "BroadcastServiceHelper_0", "hrmp-brm-business", new Object[0]), e);
        }
    }

}
