package kd.hr.brm.business.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 策略规则对指标的引用关系
 */
public class PolicyTargetRefUtil {
    /**
     * 值类型：指标
     */
    private static final String VALUE_TYPE_TARGET = "3";
    private static final Pattern TARGET_ID = Pattern.compile("\\d+");

    private PolicyTargetRefUtil() {
    }

    /**
     * Adds one brm_targetref row (target, policy, rule) to targetRefCol for each target a rule
     * refers to: a condition with "target" true through its param, a condition or result with value
     * type 3 through its value. The target id is the text after the last "_"; a reference whose
     * text there is no id (an imported target number left unresolved) names no target.
     */
    public static void generateTargetRuleRefs(DynamicObject policy, DynamicObjectCollection rules,
        DynamicObjectCollection targetRefCol) {
        HRBaseServiceHelper targetRefHelper = new HRBaseServiceHelper("brm_targetref");
        for (DynamicObject rule : rules) {
            // The LinkedHashSet gives one ref row per rule and target, even when a target is used
            // several times or in both conditions and results.
            Set<Long> targetIds = new LinkedHashSet<>();
            collectTargetIds(rule.getString("filtercondition"), "conditionList", targetIds);
            collectTargetIds(rule.getString("filterresult"), "resultList", targetIds);
            for (Long targetId : targetIds) {
                DynamicObject targetRef = targetRefHelper.generateEmptyDynamicObject();
                targetRef.set("target", targetId);
                targetRef.set("policy", policy.getPkValue());
                targetRef.set("rule", rule.getPkValue());
                // Rows are only added to targetRefCol here. Saving them is the caller's job.
                targetRefCol.add(targetRef);
            }
        }
    }

    private static void collectTargetIds(String json, String listKey, Set<Long> targetIds) {
        if (HRStringUtils.isEmpty(json)) {
            return;
        }
        JSONArray items = JSON.parseObject(json).getJSONArray(listKey);
        // A JSON without the list key adds nothing.
        if (items == null) {
            return;
        }
        for (Object item : items) {
            // Every list element must be a JSON object. Any other element throws
            // ClassCastException.
            JSONObject itemJ = (JSONObject) item;
            // Both checks run, so one item can add two targets, one through param and one through
            // value.
            if (Boolean.TRUE.equals(itemJ.getBoolean("target"))) {
                addTargetId(itemJ.getString("param"), targetIds);
            }
            if (VALUE_TYPE_TARGET.equals(itemJ.getString("valueType"))) {
                addTargetId(itemJ.getString("value"), targetIds);
            }
        }
    }

    private static void addTargetId(String reference, Set<Long> targetIds) {
        // With no "_", lastIndexOf gives -1 and the whole text is checked. For example "t_123"
        // gives 123, while "t_abc" adds nothing. A digit run beyond the range of long makes
        // Long.valueOf throw.
        String targetId = reference.substring(reference.lastIndexOf('_') + 1);
        if (TARGET_ID.matcher(targetId).matches()) {
            targetIds.add(Long.valueOf(targetId));
        }
    }
}
