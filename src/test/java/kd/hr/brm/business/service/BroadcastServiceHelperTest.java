/*
 * Calls each BroadcastServiceHelper send method, then checks the message BroadcastService recorded
 * and the state the local bree consumers hold afterwards. Consumer state is static and shared by
 * both tests, which use different knowledge-base keys.
 */
package kd.hr.brm.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import kd.bos.mq.broadcast.BroadcastService;
import kd.hr.bree.business.service.message.BroadcastKBaseConsumer;
import kd.hr.bree.business.service.message.BroadcastRuleConsumer;
import kd.hr.brm.business.service.message.BroadcastParamsInfo;

class BroadcastServiceHelperTest {

    /**
     * Reads the newest recorded message after the call and checks that every broadcast is
     * addressed to app "bree".
     */
    private static BroadcastService.Message send(Consumer<BroadcastParamsInfo> broadcast, Object... params) {
        broadcast.accept(new BroadcastParamsInfo(params));
        List<BroadcastService.Message> sent = BroadcastService.getSentMessages();
        BroadcastService.Message last = sent.get(sent.size() - 1);
        assertEquals("bree", last.appId());
        return last;
    }

    @Test
    void eachBroadcastIsSentAndReachesTheLocalConsumer() {
        assertEquals("addKBase", send(BroadcastServiceHelper::broadcastAddKBaseMessage, "brm_kb1").methodName());
        // The batch form takes a JSON array of keys, and the single form a plain key; all three
        // end up in the consumer's set.
        send(BroadcastServiceHelper::broadcastBatchAddKBaseMessage, "[\"brm_kb2\",\"brm_kb3\"]");
        assertTrue(BroadcastKBaseConsumer.getKBases().containsAll(Set.of("brm_kb1", "brm_kb2", "brm_kb3")));

        BroadcastService.Message update = send(BroadcastServiceHelper::broadcastUpdateRuleMessage, "brm_kb1", "[11,12]");
        assertEquals("kd.hr.bree.business.service.message.BroadcastRuleConsumer", update.className());
        assertEquals(Set.of(11L, 12L), BroadcastRuleConsumer.getRules().get("brm_kb1"));
        // Removal takes a JSON object of key to ids, so only 11 leaves brm_kb1 and 12 remains.
        send(BroadcastServiceHelper::broadcastRemoveRuleMessage, "{\"brm_kb1\":[11]}");
        assertEquals(Set.of(12L), BroadcastRuleConsumer.getRules().get("brm_kb1"));

        send(BroadcastServiceHelper::broadcastUpdateTargetMessage, "{\"brm_kb1\":[21,22]}");
        assertEquals(Set.of(21L, 22L), BroadcastRuleConsumer.getTargets().get("brm_kb1"));
        assertEquals("removeTargets", send(BroadcastServiceHelper::broadcastRemoveTargetMessage, "{\"brm_kb1\":[21]}").methodName());
        assertFalse(BroadcastRuleConsumer.getTargets().get("brm_kb1").contains(21L));
    }

    @Test
    void aFailedLocalRefreshKeepsTheSentBroadcast() {
        int before = BroadcastService.getSentMessages().size();
        // The rule ids "not json" cannot be read, yet the call returns, the recorded count still
        // rises by one, and no brm_kb9 entry is added locally.
        BroadcastServiceHelper.broadcastUpdateRuleMessage(new BroadcastParamsInfo("brm_kb9", "not json"));
        assertEquals(before + 1, BroadcastService.getSentMessages().size());
        assertFalse(BroadcastRuleConsumer.getRules().containsKey("brm_kb9"));
    }
}
