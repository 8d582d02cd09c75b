/*
 * Gives static access to design and runtime rule entities through two shared helpers. Design rules
 * are created, saved, read by policy in number order and deleted by id. Runtime rows are deleted
 * by design id or by policy id, and read into maps keyed by policy, design id or runtime id.
 * Deleting design rules here leaves their runtime rows in place, so deleteRuntimeRule has to be
 * called as well.
 */
package kd.hr.brm.business.web;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 规则服务：设计态规则（brm_ruledesign）与运行时规则（brm_ruleruntime）。
 * 运行时规则通过 ruledesignid 指向其设计态规则或指标，通过 policyid 指向策略。
 */
public class RuleServiceHelper {
    /**
     * Both helpers are created once at class load and shared by every call.
     */
    private static final HRBaseServiceHelper DESIGN_HELPER = new HRBaseServiceHelper("brm_ruledesign");
    private static final HRBaseServiceHelper RUNTIME_HELPER = new HRBaseServiceHelper("brm_ruleruntime");

    private RuleServiceHelper() {
    }

    public static DynamicObject generateDesignRule() {
        return DESIGN_HELPER.generateEmptyDynamicObject();
    }

    public static void saveDesignRule(DynamicObjectCollection designRules) {
        DESIGN_HELPER.save(designRules);
    }

    /**
     * Rules come back in rule-number order, "rule_2" before "rule_10".
     */
    public static DynamicObject[] queryDesignRuleByPolicy(Object policyId) {
        DynamicObject[] rules = DESIGN_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("policy", "=", policyId)});
        // Sorts by number length first and then by text, so numbers with a shared prefix come out
        // in numeric order. For example, rule_9 (6 characters) sorts before rule_10 (7
        // characters), where plain text order would put rule_10 first.
        Arrays.sort(rules, Comparator.comparing((DynamicObject rule) -> rule.getString("number").length())
            .thenComparing(rule -> rule.getString("number")));
        return rules;
    }

    public static void deleteDesignRule(Long[] designRuleIds) {
        // Deletes design rows only; the runtime rows that point at them remain.
        DESIGN_HELPER.delete(designRuleIds);
    }

    public static void deleteRuntimeRule(Long[] designRuleIds) {
        // The array holds design ids, not runtime ids.
        RUNTIME_HELPER.deleteByFilter(new QFilter[]{new QFilter("ruledesignid", "in", designRuleIds)});
    }

    public static void deleteRuntimeRuleForPolicy(Long[] policyIds) {
        RUNTIME_HELPER.deleteByFilter(new QFilter[]{new QFilter("policyid", "in", policyIds)});
    }

    /**
     * Policy id to the design ids of its runtime rules.
     */
    public static Map<Long, Set<Long>> queryRuleDesignId(Long[] policyIds) {
        Map<Long, Set<Long>> designIds = new HashMap<>(16);
        for (DynamicObject runtime : RUNTIME_HELPER.query("policyid, ruledesignid",
            new QFilter[]{new QFilter("policyid", "in", policyIds)})) {
            // Groups runtime rows by policy. For example, rows (p1,d1), (p1,d2) and (p2,d3) give
            // {p1:[d1,d2], p2:[d3]}. Policies with no runtime rows are absent.
            designIds.computeIfAbsent(runtime.getLong("policyid"), id -> new HashSet<>()).add(runtime.getLong("ruledesignid"));
        }
        return designIds;
    }

    /**
     * Design id to its runtime rule.
     */
    public static Map<Long, DynamicObject> queryRuntimeRule(Set<Long> designRuleIds) {
        Map<Long, DynamicObject> runtimes = new HashMap<>(16);
        for (DynamicObject runtime : queryRuntimeByDesignIds(designRuleIds)) {
            // If several runtime rows share a design id, the last one loaded wins.
            runtimes.put(runtime.getLong("ruledesignid"), runtime);
        }
        return runtimes;
    }

    /**
     * Runtime id to the runtime row, for the runtime rows of the given design targets.
     */
    public static Map<Long, DynamicObject> queryRuntimeRuleForIdMap(Set<Long> designTargetIds) {
        Map<Long, DynamicObject> runtimes = new HashMap<>(16);
        for (DynamicObject runtime : queryRuntimeByDesignIds(designTargetIds)) {
            // Keying by runtime id keeps every runtime row of the given designs.
            runtimes.put(runtime.getLong("id"), runtime);
        }
        return runtimes;
    }

    /**
     * Design target id to the id of its runtime row.
     */
    public static Map<Long, Long> queryRuntimeTargets(Set<Long> designTargetIds) {
        Map<Long, Long> runtimeIds = new HashMap<>(16);
        for (DynamicObject runtime : queryRuntimeByDesignIds(designTargetIds)) {
            // Maps one runtime id to each design; with duplicate design ids, the last one loaded
            // wins.
            runtimeIds.put(runtime.getLong("ruledesignid"), runtime.getLong("id"));
        }
        return runtimeIds;
    }

    private static DynamicObject[] queryRuntimeByDesignIds(Set<Long> designIds) {
        // Loads full runtime rows and serves all three map builders.
        return RUNTIME_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("ruledesignid", "in", designIds)});
    }
}
