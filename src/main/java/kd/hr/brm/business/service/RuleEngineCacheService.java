/*
 * Caches loaded rule-engine records per key in one shared concurrent map. Each update method
 * queries one entity and hands the array to refresh, the only place in this class that writes the
 * map.
 */
package kd.hr.brm.business.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 规则引擎缓存：场景下的策略、指标、策略的指标引用。
 * 每次刷新都从库中重新读取，已无数据的缓存项被移除。
 */
public class RuleEngineCacheService {
    /**
     * Keys: "policy|<scene number>", "target|<target id>", "targetref|<policy id>".
     */
    static final Map<String, DynamicObject[]> CACHE = new ConcurrentHashMap<>(16);

    private RuleEngineCacheService() {
    }

    public static void updatePolicyCache(String sceneNumber) {
        refresh("policy|" + sceneNumber, new HRBaseServiceHelper("brm_policy_edit")
            .loadDynamicObjectArray(new QFilter[]{new QFilter("scene.number", "=", sceneNumber)}));
    }

    /**
     * Each target is loaded on its own; an id that no longer loads becomes an empty array, so its
     * entry is dropped.
     */
    public static void batchUpdateTargetCache(Set<Long> targetIds) {
        HRBaseServiceHelper targetHelper = new HRBaseServiceHelper("brm_target");
        for (Long targetId : targetIds) {
            DynamicObject target = targetHelper.loadSingle(targetId);
            refresh("target|" + targetId, target == null ? new DynamicObject[0] : new DynamicObject[]{target});
        }
    }

    public static void updateTargetRefCache(long policyId) {
        refresh("targetref|" + policyId, new HRBaseServiceHelper("brm_targetref")
            .loadDynamicObjectArray(new QFilter[]{new QFilter("policy", "=", policyId)}));
    }

    /**
     * One query per policy id, in list order.
     */
    public static void batchUpdateTargetRefCache(List<Long> policyIds) {
        policyIds.forEach(RuleEngineCacheService::updateTargetRefCache);
    }

    /**
     * An empty result removes the key instead of caching an empty array, so readers see an absent
     * key and a key with no records the same way.
     */
    private static void refresh(String key, DynamicObject[] data) {
        if (data.length == 0) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, data);
        }
    }
}
