/*
 * Turns loosely typed maps into brm_policy_edit policy objects, one at a time or in batches, and
 * turns design rules into brm_ruleruntime objects. Each policy passes through the header check and
 * copy, then the rule entries, then the business-unit entries. Each builder takes the previous
 * result code and passes any non-200 code straight through, so the first failure stops the chain
 * and its message stays in the shared StringBuilder. Results go back through the caller's mutable
 * resultObj map, and a null return means failure. No method here saves the objects it builds.
 */
package kd.hr.brm.business.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.business.web.PolicyServiceHelper;
import kd.hr.brm.business.web.RuleTransferService;
import kd.hr.brm.common.tools.RuleNamesTool;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRStringUtils;

public class AddPolicyServiceUtil {
    //请求成功
    private static final int SUCCESS_CODE = 200;

    //请求失败
    private static final int ERROR_CODE = 500;

    /**
     * Builds one policy with its nested rules and business units. On success, resultObj gets
     * resultCode 200, policyId and policyNumber, and the object is returned. On failure, resultObj
     * gets the failing code and the accumulated errorMsg, and null is returned.
     */
    public static DynamicObject generatePolicyDy(Map<String, Object> policyMap, Map<String, Object> resultObj) {
        HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");
        DynamicObject policyDy = policyHelper.generateEmptyDynamicObject();
        StringBuilder errorMsg = new StringBuilder();
        boolean audit = HRBaseDataConfigUtil.getAudit("brm_policy_edit");
        // With isBatch false, the header check also queries for stored policies with the same
        // number or name.
        int resultCode = validatePolicyObj(policyMap, policyDy, errorMsg, audit, false);
        DynamicObjectCollection ruleCol = policyHelper.generateEmptyEntryCollection(policyDy, "entryrulelist");
        //构造规则分录
        resultCode = buildRuleCol(resultCode, policyMap, ruleCol, errorMsg);
        //构造适用范围
        resultCode = buildBuCol(resultCode, policyMap, policyDy, errorMsg);
        if (resultCode != SUCCESS_CODE) {
            resultObj.put("resultCode", resultCode);
            resultObj.put("errorMsg", errorMsg.toString());
            return null;
        }
        // A fresh id replaces the one validatePolicyObj copied from the map, so an id supplied by
        // the caller does not reach the returned object.
        long policyId = ORM.create().genLongId("brm_policy_edit");
        policyDy.set("id", policyId);
        resultObj.put("resultCode", resultCode);
        resultObj.put("policyId", policyId);
        resultObj.put("policyNumber", policyDy.getString("number"));
        return policyDy;
    }

    /**
     * Batch form of generatePolicyDy: each map goes through the same chain, but with isBatch true,
     * so per-policy database duplicate checks are skipped and run once for the whole batch at the
     * end. Any failure returns null with the first error in resultObj. On success, resultObj gets
     * policyResults, one id and number map per policy in input order.
     */
    public static DynamicObjectCollection generatePolicyCol(List<Map<String, Object>> policyMapList, Map<String, Object> resultObj) {
        HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");
        DynamicObjectCollection policyCol = new DynamicObjectCollection();
        StringBuilder errorMsg = new StringBuilder();
        boolean audit = HRBaseDataConfigUtil.getAudit("brm_policy_edit");
        List<Map<String, Object>> policyMsgList = Lists.newArrayListWithExpectedSize(16);
        Set<String> policyNumSet = Sets.newHashSetWithExpectedSize(policyMapList.size());
        Set<String> policyNameSet = Sets.newHashSetWithExpectedSize(policyMapList.size());
        // One id per input map is reserved up front. index advances only for policies that pass
        // the chain, and the loop returns on the first failure, so index never runs past the
        // array.
        long[] policyIds = ORM.create().genLongIds("brm_policy_edit", policyMapList.size());
        int index = 0;
        for (Map<String, Object> policyMap : policyMapList) {
            DynamicObject policyDy = policyHelper.generateEmptyDynamicObject();
            int resultCode = validatePolicyObj(policyMap, policyDy, errorMsg, audit, true);
            String policyNum = policyDy.getString("number");
            String policyName = policyDy.getString("name");
            DynamicObjectCollection ruleCol = policyHelper.generateEmptyEntryCollection(policyDy, "entryrulelist");
            //构造规则分录
            resultCode = buildRuleCol(resultCode, policyMap, ruleCol, errorMsg);
            //构造适用范围
            resultCode = buildBuCol(resultCode, policyMap, policyDy, errorMsg);
            if (resultCode != SUCCESS_CODE) {
                resultObj.put("resultCode", resultCode);
                resultObj.put("errorMsg", errorMsg.toString());
                return null;
            }
            policyDy.set("id", policyIds[index++]);
            Map<String, Object> policyResult = Maps.newHashMapWithExpectedSize(16);
            policyResult.put("policyId", policyDy.getLong("id"));
            policyResult.put("policyNumber", policyNum);
            policyMsgList.add(policyResult);
            policyCol.add(policyDy);
            // These checks apply within the batch: a number or name already seen in an earlier map
            // fails the whole batch. For example, maps numbered P1, P2 and P1 fail on the third.
            if (policyNumSet.contains(policyNum)) {
                resultObj.put("resultCode", ERROR_CODE);
                resultObj.put("errorMsg", ResManager.loadKDString("策略编码已存在。", "AddPolicyServiceUtil_0",
                    "hrmp-brm-business", new Object[0]));
                return null;
            }
            policyNumSet.add(policyNum);
            if (policyNameSet.contains(policyName)) {
                resultObj.put("resultCode", ERROR_CODE);
                resultObj.put("errorMsg", ResManager.loadKDString("策略名称已存在。", "AddPolicyServiceUtil_1",
                    "hrmp-brm-business", new Object[0]));
                return null;
            }
            policyNameSet.add(policyName);
        }
        // The collected numbers and names are checked against stored policies only after every map
        // has been built.
        if (!validatePolicyRepeat(policyMapList, policyNumSet, policyNameSet, resultObj)) {
            return null;
        }
        resultObj.put("policyResults", policyMsgList);
        return policyCol;
    }

    /**
     * Runs one query per set using an in filter. If any stored row matches a number, or then a
     * name, it sets code 500 with the matching message and returns false.
     */
    private static boolean validatePolicyRepeat(List<Map<String, Object>> policyMapList, Set<String> policyNumSet, Set<String> policyNameSet, Map<String, Object> resultObj) {
        HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");
        DynamicObjectCollection numCol = policyHelper.queryOriginalCollection("id", new QFilter[]{(new QFilter("number", "in", policyNumSet))});
        if (numCol.size() != 0) {
            resultObj.put("resultCode", ERROR_CODE);
            resultObj.put("errorMsg", ResManager.loadKDString("策略编码已存在。", "AddPolicyServiceUtil_0",
                "hrmp-brm-business", new Object[0]));
            return false;
        }
        DynamicObjectCollection nameCol = policyHelper.queryOriginalCollection("id", new QFilter[]{(new QFilter("name", "in", policyNameSet))});
        if (nameCol.size() != 0) {
            resultObj.put("resultCode", ERROR_CODE);
            resultObj.put("errorMsg", ResManager.loadKDString("策略名称已存在。", "AddPolicyServiceUtil_1",
                "hrmp-brm-business", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Runs the field checks, then copies the map onto policyDy. Defaults come from getOrDefault,
     * so they apply only when a key is absent: policymode FirstMatch, policytype decision_set,
     * enable 1, status C, and createbu set to the current request's org id. A key that is present
     * with a null value is copied as null.
     */
    private static int validatePolicyObj(Map<String, Object> policyMap, DynamicObject policyDy, StringBuilder errorMsg, boolean audit, boolean isBatch) {
        if (!validatePolicyObj(policyMap, errorMsg, audit, isBatch)) {
            return ERROR_CODE;
        }
        Long policyId = (Long) policyMap.getOrDefault("id", ORM.create().genLongId("brm_policy_edit"));
        Object createBu = policyMap.getOrDefault("createbu", RequestContext.get().getOrgId());
        String number = (String) policyMap.get("number");
        String name = (String) policyMap.get("name");
        String policyMode = (String) policyMap.getOrDefault("policymode", "FirstMatch");
        String policyType = (String) policyMap.getOrDefault("policytype", "decision_set");
        String bizAppId = (String) policyMap.get("bizappid");
        Long sceneId = (Long) policyMap.get("scene");
        String enable = (String) policyMap.getOrDefault("enable", "1");
        String status = (String) policyMap.getOrDefault("status", "C");
        String description = (String) policyMap.get("description");
        String defaultResults = (String) policyMap.get("results");
        String orgParam = (String) policyMap.get("orgparam");

        policyDy.set("id", policyId);
        policyDy.set("number", number);
        policyDy.set("name", name);
        policyDy.set("bizappid", bizAppId);
        policyDy.set("scene", sceneId);
        // The switch flags follow the optional fields: retrundefault is true when results is
        // non-empty, enablelist is true only when both roster fields are non-empty, and
        // enableminfirst is true when orgparam is non-empty.
        if (HRStringUtils.isNotEmpty(defaultResults)) {
            policyDy.set("retrundefault", Boolean.TRUE);
            policyDy.set("results", defaultResults);
        } else {
            policyDy.set("retrundefault", Boolean.FALSE);
        }
        String rosterCondition = (String) policyMap.get("rostercondition");
        String rosterResult = (String) policyMap.get("rosterresult");
        if (HRStringUtils.isNotEmpty(rosterCondition) && HRStringUtils.isNotEmpty(rosterResult)) {
            policyDy.set("enablelist", Boolean.TRUE);
            policyDy.set("rostercondition", rosterCondition);
            policyDy.set("rosterresult", rosterResult);
        } else {
            policyDy.set("enablelist", Boolean.FALSE);
        }
        if (HRStringUtils.isNotEmpty(orgParam)) {
            policyDy.set("enableminfirst", Boolean.TRUE);
            policyDy.set("orgparam", policyMap.get("orgparam"));
        } else {
            policyDy.set("enableminfirst", Boolean.FALSE);
        }
        policyDy.set("createbu", createBu);
        policyDy.set("policymode", policyMode);
        policyDy.set("policytype", policyType);
        policyDy.set("enable", enable);
        policyDy.set("status", status);
        policyDy.set("description", description);
        // Creator and modifier are both the current user, and both timestamps share one Date, so a
        // new policy starts with equal create and modify times.
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        policyDy.set("creator", userId);
        policyDy.set("modifier", userId);
        policyDy.set("createtime", now);
        policyDy.set("modifytime", now);
        return SUCCESS_CODE;
    }

    /**
     * Returns false after appending one message for the first rule broken. The checks run in this
     * order: required fields, number format, stored duplicates (single mode only), enable value,
     * status value, then the audit rule.
     */
    private static boolean validatePolicyObj(Map<String, Object> policyMap, StringBuilder errorMsg, boolean audit, boolean isBatch) {
        Long policyId = (Long) policyMap.get("id");
        String number = (String) policyMap.get("number");
        String name = (String) policyMap.get("name");
        String bizAppId = (String) policyMap.get("bizappid");
        Long sceneId = (Long) policyMap.get("scene");
        String enable = (String) policyMap.get("enable");
        String status = (String) policyMap.get("status");

        // Only number, name, bizappid and scene are required. An empty number still fails the
        // pattern below, which needs at least one character.
        if (number == null || name == null || bizAppId == null || sceneId == null) {
            errorMsg.append(ResManager.loadKDString("策略参数错误，必填项为空。", "AddPolicyServiceUtil_2",
                "hrmp-brm-business", new Object[0]));
            return false;
        }

        // A number may use letters, digits and _ - @ # $ % ^ & * [ ]. For example, P_001 passes,
        // while P 001 fails on the space.
        if (!Pattern.matches("^[a-zA-Z0-9_\\-@#$%^&*\\[\\]]+$", number)) {
            errorMsg.append(ResManager.loadKDString("策略编码不合法。", "AddPolicyServiceUtil_3",
                "hrmp-brm-business", new Object[0]));
            return false;
        }
        if (!isBatch) {
            PolicyServiceHelper policyHelper = new PolicyServiceHelper();
            if (policyHelper.existPolicyNumber(policyId, number)) {
                errorMsg.append(ResManager.loadKDString("策略编码已存在。", "AddPolicyServiceUtil_0",
                    "hrmp-brm-business", new Object[0]));
                return false;
            }
            if (policyHelper.existPolicyName(policyId, name)) {
                errorMsg.append(ResManager.loadKDString("策略名称已存在。", "AddPolicyServiceUtil_1",
                    "hrmp-brm-business", new Object[0]));
                return false;
            }
        }
        // A null or empty enable or status skips these checks. Otherwise, enable must be 1, 0 or
        // 10, and status must be C, B or A.
        if (HRStringUtils.isNotEmpty(enable) && !HRStringUtils.equals("1", enable) && !HRStringUtils.equals("0", enable) && !HRStringUtils.equals("10", enable)) {
            errorMsg.append(ResManager.loadKDString("使用状态不正确，请检查。", "AddPolicyServiceUtil_8",
                "hrmp-brm-business", new Object[0]));
            return false;
        }
        if (HRStringUtils.isNotEmpty(status) && !HRStringUtils.equals("C", status) && !HRStringUtils.equals("B", status) && !HRStringUtils.equals("A", status)) {
            errorMsg.append(ResManager.loadKDString("数据状态不正确，请检查。", "AddPolicyServiceUtil_9",
                "hrmp-brm-business", new Object[0]));
            return false;
        }
        // When the form needs no audit, an explicitly given status must be C. An absent status
        // later defaults to C, so it passes.
        if (!audit && HRStringUtils.isNotEmpty(status) && !HRStringUtils.equals("C", status)) {
            errorMsg.append(ResManager.loadKDString("当前环境策略的是否需审核参数为无需审核，只可导入数据状为“已审核”的数据。", "AddPolicyServiceUtil_7",
                "hrmp-brm-business", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 构造规则分录
     */
    private static int buildRuleCol(int code, Map<String, Object> policyMap, DynamicObjectCollection ruleDyCol, StringBuilder errorMsg) {
        // Passes an earlier failure through unchanged without touching the rule entries.
        if (code != SUCCESS_CODE) {
            return code;
        }
        List<Map<String, Object>> entryRuleList = (List<Map<String, Object>>) policyMap.get("entryrulelist");
        // A policy with no entryrulelist, or an empty one, is valid and gets no rule entries.
        if (entryRuleList == null || entryRuleList.size() == 0) {
            return SUCCESS_CODE;
        }
        List<String> ruleNumbers = Lists.newArrayListWithExpectedSize(ruleDyCol.size());
        List<String> ruleNames = Lists.newArrayListWithExpectedSize(ruleDyCol.size());
        List<Integer> ruleOrders = Lists.newArrayListWithExpectedSize(ruleDyCol.size());
        // Ids are reserved for every rule but are consumed only by rules whose id is null or 0.
        // Those maps are updated in place, so the caller's input gains the ids. For example, with
        // three rules where only the second carries id 88, the first gets ruleDesignIds[0] and the
        // third gets ruleDesignIds[1].
        long[] ruleDesignIds = ORM.create().genLongIds("brm_policy_edit", entryRuleList.size());
        int index = 0;
        for (Map<String, Object> ruleMap : entryRuleList) {
            Long id = (Long) ruleMap.get("id");
            if (id == null || id == 0) {
                ruleMap.put("id", ruleDesignIds[index++]);
            }
            // Per-rule validation is delegated; the delegate receives the rule map, its policy map
            // and the entry collection. A non-200 code from it ends the loop.
            int resultCode = CommonPolicyServiceUtil.validateRuleObj(ruleMap, policyMap, ruleDyCol, null, errorMsg);
            if (resultCode != SUCCESS_CODE) {
                return resultCode;
            }
            String ruleName = (String) ruleMap.get("rulename");
            String ruleNumber = (String) ruleMap.get("rulenumber");
            Integer ruleOrder = (Integer) ruleMap.get("ruleorder");
            // Within one policy, rule names, numbers and orders must each be unique, and the first
            // repeat returns 500. They are checked in that order, so a rule that repeats both a
            // name and a number reports the name.
            if (ruleNames.contains(ruleName)) {
                errorMsg.append(ResManager.loadKDString("规则名称已存在，请修改。", "AddPolicyServiceUtil_4",
                    "hrmp-brm-business", new Object[0]));
                return ERROR_CODE;
            }
            ruleNames.add(ruleName);
            if (ruleNumbers.contains(ruleNumber)) {
                errorMsg.append(ResManager.loadKDString("规则编码已存在，请修改。", "AddPolicyServiceUtil_5",
                    "hrmp-brm-business", new Object[0]));
                return ERROR_CODE;
            }
            ruleNumbers.add(ruleNumber);
            if (ruleOrders.contains(ruleOrder)) {
                errorMsg.append(ResManager.loadKDString("规则优先级重复。", "AddPolicyServiceUtil_6",
                    "hrmp-brm-business", new Object[0]));
                return ERROR_CODE;
            }
            ruleOrders.add(ruleOrder);
        }
        return SUCCESS_CODE;
    }

    /**
     * Creates one brm_ruleruntime object per design rule. Each one is appended both to
     * runtimeRuleCol and to the needValidRuntimeRules group keyed by
     * RuleNamesTool.getSimpleKey(bizApp, scene). Because bizApp and scene are fixed per call,
     * every rule from one call lands in the same group. Both collections belong to the caller and
     * are mutated here, and exceptions from content generation propagate.
     */
    public static void newRuntimeRules(DynamicObject policyDy, List<DynamicObject> designRuleCol,
                                       DynamicObjectCollection runtimeRuleCol, String bizApp, String scene,
                                       Map<String, DynamicObjectCollection> needValidRuntimeRules) throws Exception {
        if (designRuleCol.size() == 0) {
            return;
        }
        // One timestamp and one user are shared by all rules created in the call.
        Date now = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject designRule : designRuleCol) {
            // 根据设计时规则创建规则实体，并获取规则内容
            String template = "/template/normalCondition";
            String ruleContent = RuleTransferService.getRuleRuntimeContent(policyDy, designRule, scene, bizApp, template);
            HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_ruleruntime");
            DynamicObject newRule = helper.generateEmptyDynamicObject();
            CommonPolicyServiceUtil.setRuntimeRuleValue(designRule, newRule, ruleContent, bizApp, scene,
                policyDy.getLong("id"));
            newRule.set("createtime", now);
            newRule.set("creator", userId);
            newRule.set("modifytime", now);
            newRule.set("modifier", userId);
            runtimeRuleCol.add(newRule);
            String kbaseKey = RuleNamesTool.getSimpleKey(bizApp, scene);
            // getOrDefault followed by put creates the group on first use and adds to it
            // afterwards, so a group already in the map from an earlier call is extended, not
            // replaced.
            DynamicObjectCollection runtimeRules = needValidRuntimeRules.getOrDefault(kbaseKey, new DynamicObjectCollection());
            runtimeRules.add(newRule);
            needValidRuntimeRules.put(kbaseKey, runtimeRules);
        }
    }

    /**
     * Builds the entrybulist entry on policyDy only when the map holds a non-empty list. A code
     * from the previous step passes through unchanged.
     */
    private static int buildBuCol(int code, Map<String, Object> policyMap, DynamicObject policyDy, StringBuilder errorMsg) {
        if (code != SUCCESS_CODE) {
            return code;
        }
        List<Map<String, Object>> buList = (List<Map<String, Object>>) policyMap.get("entrybulist");
        if (buList == null || buList.size() == 0) {
            return SUCCESS_CODE;
        }
        HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");
        DynamicObjectCollection buCol = policyHelper.generateEmptyEntryCollection(policyDy, "entrybulist");
        // buIdList is shared across all validateBu calls for this policy, so each call receives
        // the ids from earlier entries. The first non-200 code is returned.
        List<Long> buIdList = Lists.newArrayListWithCapacity(buList.size());
        for (Map<String, Object> buMap : buList) {
            code = CommonPolicyServiceUtil.validateBu(buMap, buIdList, buCol, null, policyHelper, errorMsg);
            if (code != SUCCESS_CODE) {
                return code;
            }
        }
        return SUCCESS_CODE;
    }
}
