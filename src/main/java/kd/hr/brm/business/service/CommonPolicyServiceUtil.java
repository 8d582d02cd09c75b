/*
 * Helpers for saving policies. They check that a batch of policy maps shares one app and scene,
 * and fill rule rows and HR-organization scope rows from input maps. Validation helpers report
 * through a return code, 200 or 500, and text appended to a caller-supplied StringBuilder or put
 * into a result map, so callers must check the code. Other helpers copy a design-time rule into a
 * runtime rule and ask the remote compile service to pre-check rules, throwing on a false reply.
 * Further helpers delete and rebuild a policy's target reference records, then refresh the
 * reference cache.
 */
package kd.hr.brm.business.service;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.business.util.PolicyTargetRefUtil;
import kd.hr.brm.business.web.PolicyServiceHelper;
import kd.hr.brm.common.tools.RuleNamesTool;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 策略保存基础服务
 */
public class CommonPolicyServiceUtil {
    /**
     * Returned, or written as resultCode, when validation passes.
     */
    private static final int SUCCESS_CODE = 200;
    /**
     * Returned, or written as resultCode together with an errorMsg entry, when validation fails.
     */
    private static final int ERROR_CODE = 500;

    /**
     * 校验策略列表，获取应用+场景编码
     * @param policyMapList 策略数据
     * @param resultObj 返回结果
     * @return 应用+场景编码
     */
    public static String handleSceneForPolicyCol(List<Map<String, Object>> policyMapList, Map<String, Object> resultObj) {
        // Holds the app and scene from the first map that has a non-null bizappid; later maps are
        // compared against it.
        String appId = null;
        Long sceneId = null;
        for(Map<String, Object> policyMap : policyMapList){
            String curAppId = (String)policyMap.get("bizappid");
            Long curSceneId = (Long)policyMap.get("scene");
            // A map with a null bizappid leaves appId null, so the next map becomes the new
            // reference.
            if(appId==null){
                appId = curAppId;
                sceneId = curSceneId;
            }else if(!HRStringUtils.equals(curAppId, appId) || !Objects.equals(sceneId, curSceneId)){
                resultObj.put("resultCode", ERROR_CODE);
                resultObj.put("errorMsg", ResManager.loadKDString("所有策略必须来自同一个应用的同一个场景。",
                        "CommonPolicyServiceUtil_0", "hrmp-brm-business", new Object[0]));
                return null;
            }
        }
        /*获取场景编码*/
        HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("brm_scene");
        // Looks up the scene by the id from the first map and reads the app number from the scene
        // record, not from the input bizappid string.
        DynamicObject sceneDy = sceneHelper.queryOriginalOne("number, bizappid.number",
                new QFilter[]{new QFilter("id", "=", sceneId)});
        if(sceneDy==null){
            resultObj.put("resultCode", ERROR_CODE);
            resultObj.put("errorMsg", ResManager.loadKDString("策略参数错误，场景不存在。",
                    "CommonPolicyServiceUtil_1", "hrmp-brm-business", new Object[0]));
            return null;
        }
        // The returned key joins the app number and the scene number; it is also the key
        // setRuntimeRuleValue builds.
        return RuleNamesTool.getSimpleKey(sceneDy.getString("bizappid.number"), sceneDy.getString("number"));
    }

    /**
     * 校验规则参数
     * @param ruleMap 单条规则数据
     * @param policyMap 策略数据
     * @param ruleDyCol 规则数据集合
     * @param ruleDy 规则数据
     * @param errorMsg 错误信息
     * @return 校验结果 200：成功 500：失败 errorMsg：错误信息
     */
    public static int validateRuleObj(Map<String, Object> ruleMap, Map<String, Object> policyMap,
                                       DynamicObjectCollection ruleDyCol, DynamicObject ruleDy, StringBuilder errorMsg) {
        String bizAppId = (String) policyMap.get("bizappid");
        Long sceneId = (Long) policyMap.get("scene");
        // A rule without a template number gets "normalCondition".
        String templateNumber =  (String) ruleMap.getOrDefault("templatenumber", "normalCondition");
        String description = (String) ruleMap.get("ruledescription");
        String name = (String) ruleMap.get("rulename");
        Boolean enable = (Boolean) ruleMap.get("ruleenable");
        Integer order = (Integer) ruleMap.get("ruleorder");
        String number = (String) ruleMap.get("rulenumber");
        String conditions = (String) ruleMap.get("filtercondition");
        String results = (String) ruleMap.get("filterresult");
        // Description and enable are optional; every other field, plus the policy's bizappid and
        // scene, must be present.
        if (HRStringUtils.isEmpty(bizAppId) || sceneId==null || HRStringUtils.isEmpty(name)
                || HRStringUtils.isEmpty(number) || order==null
                || HRStringUtils.isEmpty(conditions) || HRStringUtils.isEmpty(results)) {
            errorMsg.append(ResManager.loadKDString("规则参数错误，必填项为空。",
                    "CommonPolicyServiceUtil_2", "hrmp-brm-business", new Object[0]));
            return ERROR_CODE;
        }
        // Allows only ASCII letters, digits, underscore, hyphen and the listed symbols; for
        // example "R_001" passes, while a code with a space or Chinese characters fails.
        if(!Pattern.matches("^[a-zA-Z0-9_\\-@#$%^&*\\[\\]]+$", number)) {
            errorMsg.append(ResManager.loadKDString("规则编码不合法，请修改。",
                    "CommonPolicyServiceUtil_3", "hrmp-brm-business", new Object[0]));
            return ERROR_CODE;
        }
        // A null ruleDy means a new rule. A new entry row is added to ruleDyCol, and the identity
        // fields (template, app, scene, number) are set only here, so they never change on an
        // existing rule.
        if(ruleDy==null){
            HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");
            ruleDy = policyHelper.generateEmptyEntryDynamicObject("entryrulelist");
            ruleDy.set("id", ruleMap.get("id"));
            ruleDyCol.add(ruleDy);
            ruleDy.set("templatenumber", templateNumber);
            ruleDy.set("rulebizapp", bizAppId);
            ruleDy.set("rulescene", sceneId);
            ruleDy.set("rulenumber", number);
            ruleDy.set("ruleenable", enable);
            // A new rule with no enable flag is stored as enabled by the set below.
            if(enable == null) {
                enable = Boolean.TRUE;
            }
        }
        // For an existing rule, a null enable keeps the stored flag.
        if(enable!=null){
            ruleDy.set("ruleenable", enable);
        }
        // These fields are always overwritten, so a missing description clears the stored one.
        ruleDy.set("ruledescription", description);
        ruleDy.set("rulename", name);
        ruleDy.set("ruleorder", order);
        ruleDy.set("filtercondition", conditions);
        ruleDy.set("filterresult", results);
        return SUCCESS_CODE;
    }

    /**
     * 校验适用范围
     * @param buMap 适用范围管理组织数据
     * @param buIdList 已校验过的管理组织id
     * @param buCol 适用范围管理组织数据集合
     * @param buDy 适用范围管理组织数据
     * @param policyHelper 策略BD帮助类
     * @param errorMsg 错误信息
     * @return 200：成功 500：失败 errorMsg：错误信息
     */
    public static int validateBu(Map<String, Object> buMap, List<Long> buIdList,
                                  DynamicObjectCollection buCol, DynamicObject buDy,
                                  HRBaseServiceHelper policyHelper, StringBuilder errorMsg) {
        // Both the organization id and the include-subordinates flag are required.
        Long entityBu = (Long) buMap.get("entitybu");
        Boolean containsSub = (Boolean) buMap.get("containssub");
        if(entityBu == null || containsSub==null){
            errorMsg.append(ResManager.loadKDString("适用组织范围参数错误，必填项为空。",
                    "CommonPolicyServiceUtil_4", "hrmp-brm-business", new Object[0]));
            return ERROR_CODE;
        }
        // buIdList is shared across calls for one policy, so a second row with the same
        // organization fails here.
        if(buIdList.contains(entityBu)){
            errorMsg.append(ResManager.loadKDString("适用范围HR管理组织重复。",
                    "CommonPolicyServiceUtil_5", "hrmp-brm-business", new Object[0]));
            return ERROR_CODE;
        }
        // The id is recorded before the row is filled, which makes the duplicate check work for
        // later rows.
        buIdList.add(entityBu);
        // A null buDy means a new scope row, created and appended to buCol; an existing row is
        // updated in place.
        if(buDy==null){
            buDy =policyHelper.generateEmptyEntryDynamicObject("entrybulist");
            buCol.add(buDy);
        }
        buDy.set("entitybu", entityBu);
        buDy.set("containssub", containsSub);
        return SUCCESS_CODE;
    }

    /**
     * 设置运行时规则数据
     * @param designRule 设计时规则数据
     * @param runtimeRule 运行时规则数据
     * @param ruleContent 完整规则内容
     * @param bizApp 应用编码
     * @param sceneNum 场景编码
     * @param policyId 策略id
     */
    public static void setRuntimeRuleValue(DynamicObject designRule, DynamicObject runtimeRule,
                                           String ruleContent, String bizApp, String sceneNum, long policyId){
        // The same app and scene key sets both the package name and kbaseKey.
        String simpleKey = RuleNamesTool.getSimpleKey(bizApp, sceneNum);
        runtimeRule.set("rulename", designRule.getString("rulename"));
        // Empty content leaves any existing rulecontent untouched, not cleared.
        if(HRStringUtils.isNotEmpty(ruleContent)) {
            runtimeRule.set("rulecontent", ruleContent);
        }
        runtimeRule.set("ruleorder", designRule.getInt("ruleorder"));
        // Links the runtime rule back to its design-time row.
        runtimeRule.set("ruledesignid", designRule.getPkValue());
        runtimeRule.set("bizApp", bizApp);
        runtimeRule.set("packagename", RuleNamesTool.getPackageDefaultName(simpleKey));
        runtimeRule.set("scene", sceneNum);
        runtimeRule.set("kbaseKey", simpleKey);
        runtimeRule.set("policyid", policyId);
    }

    /**
     * 运行时规则/引用人员 编译前校验
     * @param needValidRuntimeRules 需要校验的规则集合
     */
    public static void preCompileRules(Map<String,DynamicObjectCollection> needValidRuntimeRules) {
        // An empty map skips the remote call entirely.
        if(needValidRuntimeRules.isEmpty()){
            return;
        }
        // The pre-compile check runs in the remote bree service and receives the whole map in one
        // call.
        Object invokeRes = HRMServiceHelper.invokeHRMPService("bree",
                "IBREERuleCompileService", "preCompileRules", new Object[]{needValidRuntimeRules});
        // Only an explicit FALSE fails the save; null or any other result is treated as passing.
        if(Boolean.FALSE.equals(invokeRes)){
            throw new KDBizException(ResManager.loadKDString("保存失败，规则配置有误。",
                    "CommonPolicyServiceUtil_6", "hrmp-brm-business", new Object[0]));
        }
    }

    /**
     * 删除原有引用关系，重新生成
     * @param policyDy 策略数据
     */
    public static void handleTargetRef(DynamicObject policyDy) {
        // 删除原有引用关系，重新生成
        PolicyServiceHelper helper = new PolicyServiceHelper();
        // Every existing reference for the policy is deleted before new ones are generated, so
        // references are rebuilt in full rather than merged.
        helper.deleteAllTargetRefByPolicyId(policyDy.getLong("id"));
        DynamicObjectCollection targetRefCol = new DynamicObjectCollection();
        // References are built from the policy's current rule rows into targetRefCol.
        PolicyTargetRefUtil.generateTargetRuleRefs(policyDy,
                policyDy.getDynamicObjectCollection("entryrulelist"), targetRefCol);
        HRBaseServiceHelper targetRefHelper = new HRBaseServiceHelper("brm_targetref");
        // The cache is refreshed only after this save, so it reflects the new records.
        targetRefHelper.save(targetRefCol);
        // 更新或删除指标引用人员缓存
        RuleEngineCacheService.updateTargetRefCache(policyDy.getLong("id"));
    }

    /**
     * 批量删除原有引用关系，重新生成
     * @param policyCol 策略数据
     */
    public static void handleTargetRefForBatch(Collection<DynamicObject> policyCol) {
        // 删除原有引用关系，重新生成
        PolicyServiceHelper helper = new PolicyServiceHelper();
        // One delete covers all the policies in the batch.
        helper.deleteAllTargetRefByPolicyId(policyCol.stream().map(policyDy -> policyDy.getLong("id")).collect(Collectors.toList()));
        DynamicObjectCollection targetRefCol = new DynamicObjectCollection();
        // 16 is only a starting capacity; the list grows with the batch.
        List<Long> policyIds = Lists.newArrayListWithExpectedSize(16);
        // References for all policies go into one collection and are saved in a single call below.
        policyCol.forEach(policyDy -> {
            PolicyTargetRefUtil.generateTargetRuleRefs(policyDy,
                    policyDy.getDynamicObjectCollection("entryrulelist"), targetRefCol);
            policyIds.add(policyDy.getLong("id"));
        });
        HRBaseServiceHelper targetRefHelper = new HRBaseServiceHelper("brm_targetref");
        // The cache is then refreshed for all collected policy ids in one batch call.
        targetRefHelper.save(targetRefCol);
        // 更新或删除指标引用人员缓存
        RuleEngineCacheService.batchUpdateTargetRefCache(policyIds);
    }
}
