/*
 * Thin wrappers that pack their arguments into a BroadcastParamsInfo and hand it to the matching
 * BroadcastServiceHelper method. The JSON strings are passed through without being parsed or
 * checked.
 */
package kd.hr.brm.business.util;

import kd.hr.brm.business.service.BroadcastServiceHelper;
import kd.hr.brm.business.service.message.BroadcastParamsInfo;

/**
 * 规则和指标变更广播，通知规则引擎重新加载
 */
public class MessageUtil {

    private MessageUtil() {
    }

    /**
     * @param ruleIdsJson 知识库下新增或修改的规则id（JSON数组）
     */
    public static void updateRules(String kbaseKey, String ruleIdsJson) {
        // The key goes first and the rule ids second, and the consumer receives the arguments in
        // that same order.
        BroadcastServiceHelper.broadcastUpdateRuleMessage(new BroadcastParamsInfo(kbaseKey, ruleIdsJson));
    }

    /**
     * @param kbaseKeyToRuleIdsJson 知识库 -> 停用的规则id（JSON）
     */
    public static void removeRules(String kbaseKeyToRuleIdsJson) {
        BroadcastServiceHelper.broadcastRemoveRuleMessage(new BroadcastParamsInfo(kbaseKeyToRuleIdsJson));
    }

    public static void updateTargets(String kbaseKeyToTargetIdsJson) {
        BroadcastServiceHelper.broadcastUpdateTargetMessage(new BroadcastParamsInfo(kbaseKeyToTargetIdsJson));
    }

    public static void removeTargets(String kbaseKeyToTargetIdsJson) {
        BroadcastServiceHelper.broadcastRemoveTargetMessage(new BroadcastParamsInfo(kbaseKeyToTargetIdsJson));
    }
}
