package kd.hr.bree.business.service.message;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the rule engine's rule consumer: per knowledge-base key, it keeps the ids of the
 * rules and targets it was told to load, and drops those it was told to remove.
 */
public class BroadcastRuleConsumer {
    private static final Map<String, Set<Long>> RULES = new TreeMap<>();
    private static final Map<String, Set<Long>> TARGETS = new TreeMap<>();

    private BroadcastRuleConsumer() {
    }

    /** The second argument is a JSON array of rule ids. */
    public static synchronized void updateRules(String kbaseKey, String ruleIdsJson) {
        List<Long> ruleIds = JSON.parseArray(ruleIdsJson, Long.class);
        RULES.computeIfAbsent(kbaseKey, key -> new TreeSet<>()).addAll(ruleIds);
    }

    /** Each argument below is a JSON object of knowledge-base key to an array of ids. */
    public static synchronized void removeRules(String kbaseKeyToRuleIdsJson) {
        apply(RULES, kbaseKeyToRuleIdsJson, false);
    }

    public static synchronized void updateTargets(String kbaseKeyToTargetIdsJson) {
        apply(TARGETS, kbaseKeyToTargetIdsJson, true);
    }

    public static synchronized void removeTargets(String kbaseKeyToTargetIdsJson) {
        apply(TARGETS, kbaseKeyToTargetIdsJson, false);
    }

    public static synchronized Map<String, Set<Long>> getRules() {
        return new TreeMap<>(RULES);
    }

    public static synchronized Map<String, Set<Long>> getTargets() {
        return new TreeMap<>(TARGETS);
    }

    private static void apply(Map<String, Set<Long>> loaded, String json, boolean add) {
        JSONObject idsByKey = JSON.parseObject(json);
        idsByKey.forEach((kbaseKey, ids) -> {
            Set<Long> kept = loaded.computeIfAbsent(kbaseKey, key -> new TreeSet<>());
            if (add) {
                kept.addAll(((com.alibaba.fastjson.JSONArray) ids).toJavaList(Long.class));
            } else {
                kept.removeAll(((com.alibaba.fastjson.JSONArray) ids).toJavaList(Long.class));
            }
        });
    }
}
