/*
 * Turns imported policy rows into in-memory policy objects and temporary records, then persists
 * the final policies together with their target references and runtime rules. The build methods
 * validate one row each, update the shared allPreData map under the keys "policy",
 * "policyColForSave", "decisionTabForSave" and "policyFailedCol", and on success mark the row in
 * the import logger. saveTmp and saveDecisionTabTmp then write the accumulated temporary objects
 * and drop their keys, and save writes the real policies. logId is set only by the policy build
 * methods and is later read when BU, rule and decision table rows are staged, so policy rows have
 * to be built first for those records to carry it. setImportOption must be called before any
 * policy row is built, because setPolicyFieldValue reads the audit option from it.
 */
package kd.hr.brm.business.service.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.brm.business.service.RuleEngineCacheService;
import kd.hr.brm.business.service.impt.validator.DecisionTabImportValidator;
import kd.hr.brm.business.service.impt.validator.PolicyImportValidator;
import kd.hr.brm.business.util.PolicyTargetRefUtil;
import kd.hr.brm.business.web.PolicyServiceHelper;
import kd.hr.brm.business.web.RuleServiceHelper;
import kd.hr.brm.business.web.RuleTransferService;
import kd.hr.brm.common.constants.PolicyConfigConstants;
import kd.hr.brm.common.constants.PolicyImportConstants;
import kd.hr.brm.common.tools.RuleNamesTool;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 策略引入服务类
 */
public class PolicyImportService implements PolicyConfigConstants, PolicyImportConstants {

    /**
     * 策略校验器
     */
    private final PolicyImportValidator validator;

    /**
     * 决策表校验器
     */
    private final DecisionTabImportValidator decisionTabValidator;

    /**
     * 策略服务工具类对象
     */
    private final HRBaseServiceHelper helper;

    /**
     * 策略临时实体工具类对象
     */
    private final HRBaseServiceHelper tmpHelper;

    /**
     * 决策表工具类对象
     */
    private final HRBaseServiceHelper decisionTabHelper;

    /**
     * 决策表临时实体工具类对象
     */
    private final HRBaseServiceHelper decisionTabTmpHelper;

    /**
     * Only the catch block in handleRuntimeRule writes to this log, just before it rethrows.
     */
    private static final Log LOGGER = LogFactory.getLog(PolicyImportService.class);

    /**
     * 引入记录id
     */
    private Long logId;

    /**
     * Read by setPolicyFieldValue under the key "policyAudit", whose value is unboxed to a
     * boolean, so it has to be a non-null Boolean.
     */
    Map<String, Object> importOption;

    /**
     * Each helper is bound to one entity: the policy, the temporary policy, the decision table and
     * the temporary decision table.
     */
    public PolicyImportService() {
        this.validator = new PolicyImportValidator();
        this.decisionTabValidator = new DecisionTabImportValidator();
        this.helper = new HRBaseServiceHelper("brm_policy_edit");
        this.tmpHelper = new HRBaseServiceHelper("brm_policy_tmp");
        this.decisionTabHelper = new HRBaseServiceHelper("brm_decision_tables");
        this.decisionTabTmpHelper = new HRBaseServiceHelper("brm_decisiontabtmp");
    }

    /**
     * The same map object goes to the policy validator, so validation and building see the same
     * options.
     */
    public void setImportOption(Map<String, Object> importOption) {
        this.importOption = importOption;
        this.validator.setImportOption(importOption);
    }


    /**
     * A missing or empty "policyColForSave" map is a no-op. Otherwise every staged temporary
     * policy is saved in one call.
     */
    public void saveTmp(Map<String, Object> allPreData) {
        Map<String, DynamicObject> policyMapForSave = (Map<String, DynamicObject>) allPreData.get("policyColForSave");
        if (policyMapForSave == null || policyMapForSave.isEmpty()) {
            return;
        }
        // The map is keyed by policy number, so each policy contributes exactly one temporary
        // object however many of its rows were processed.
        DynamicObjectCollection policyCol = policyMapForSave.values().stream().collect(Collectors.toCollection(DynamicObjectCollection::new));
        this.tmpHelper.save(policyCol);
        // Removing the key after the save makes fillSaveDataMap start a new map, so the next batch
        // does not save these objects again.
        allPreData.remove("policyColForSave");
    }

    /**
     * Works like saveTmp for the decision table rows collected by buildDecisionTab, and returns
     * early when nothing was staged.
     */
    public void saveDecisionTabTmp(Map<String, Object> allPreData) {
        DynamicObjectCollection decisionTabTmpCol = (DynamicObjectCollection) allPreData.get("decisionTabForSave");
        if (decisionTabTmpCol == null || decisionTabTmpCol.isEmpty()) {
            return;
        }
        this.decisionTabTmpHelper.save(decisionTabTmpCol);
        // Removing the key lets the next buildDecisionTab call start a fresh collection instead of
        // appending to records that are already saved.
        allPreData.remove("decisionTabForSave");
    }

    /**
     * Writes straight to the decision table entity. This method does no validation or
     * transformation of its own.
     */
    public void saveDecisionTab(DynamicObjectCollection decisionTabCol) {
        this.decisionTabHelper.save(decisionTabCol);
    }

    /**
     * 执行策略保存
     */
    public void save(DynamicObjectCollection policyCol, Map<String, Set<Long>> addRuleIdMap, Map<String, Set<Long>> disableRuleIdMap) {
        // Null or empty input returns before anything is saved, so no target references or runtime
        // rules are touched.
        if (policyCol == null || policyCol.isEmpty()) {
            return;
        }
        // 启用停用处理
        policyCol.stream()
             .filter(policy -> HRStringUtils.equals(policy.getString("enable"), "0"))
             .forEach(policy -> policy.getDynamicObjectCollection("entryrulelist").forEach(rule -> rule.set("ruleenable", Boolean.FALSE)));

        // 保存策略
        HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_policy_edit");
        // The save returns the stored objects. Every later step works on these returned objects
        // rather than on the input collection.
        DynamicObject[] savePolicyCol = helper.save(policyCol);
        policyCol = Arrays.stream(savePolicyCol).collect(Collectors.toCollection(DynamicObjectCollection::new));

        // 处理目标引用
        handleTargetRef(policyCol);

        // 生成运行时规则
        boolean audit = HRBaseDataConfigUtil.getAudit("brm_policy_edit");
        // With audit turned on for the policy entity, this method only saves and rebuilds target
        // references. Runtime rules and the policy cache are left unchanged.
        if (!audit) {
            handleRuntimeRule(policyCol, addRuleIdMap, disableRuleIdMap);
            // Collecting the scene numbers into a set means a scene shared by several policies has
            // its cache refreshed only once.
            Set<String> sceneNumSet = policyCol.stream().map(policy -> policy.getDynamicObject("scene").getString("number")).collect(Collectors.toSet());
            sceneNumSet.forEach(RuleEngineCacheService::updatePolicyCache);
        }
    }

    /**
     * 构造策略新增数据
     */
    public void buildPolicyForNew(int rowNum, JSONObject rowData, ImportLogger importLogger, Set<String> currHandlePolicyNums,
                                  Map<String, Object> allPreData, Long logId, int batchId) {
        // The number is read before validation so that a rejected row can still be recorded in the
        // failed set.
        String policyNum = rowData.getString("number");
        // 策略及其他信息校验
        if (!this.validator.validatePolicy(rowNum, "new", rowData, importLogger, allPreData)) {
            // 记录策略编号，用于后续规则过滤
            logFailedPolicyNum(policyNum, allPreData);
            // Nothing else is staged for a rejected row. Its number in "policyFailedCol" is what
            // later rule handling checks against.
            return;
        }

        // Set only after validation passes. BU, rule and decision table rows handled afterwards by
        // this instance stamp this value on their temporary records.
        this.logId = logId;
        // 获取预加载策略信息
        Map<String, DynamicObject> policyMap = (Map<String, DynamicObject>) allPreData.get("policy");
        // 判断策略是否已存在
        DynamicObject policyDy = policyMap.get(policyNum);
        // The map holds preloaded policies and also every policy built earlier in this import,
        // because setPolicyFieldValue writes back into it. A second new-mode row with the same
        // number is therefore rejected as well.
        if (policyDy != null) {
            importLogger.log(rowNum, ResManager.loadKDString("策略编码已存在。", "PolicyImportService_0", "hrmp-brm-business"));
            // 记录策略编号，用于后续规则过滤
            logFailedPolicyNum(policyNum, allPreData);
            return;
        }
        // 创建策略dy
        policyDy = this.helper.generateEmptyDynamicObject();
        // 设置数据
        setPolicyFieldValue(policyDy, policyNum, rowData, allPreData);
        // 记录日志并加入待保存列表
        logSaveTmp(rowNum, importLogger, policyDy, currHandlePolicyNums, allPreData, logId, batchId);
    }

    /**
     * 构造策略覆盖数据
     */
    public void buildPolicyForUpdate(int rowNum, JSONObject rowData, ImportLogger importLogger, Set<String> currHandlePolicyNums,
                                     Map<String, Object> allPreData, Long logId, int batchId) {
        // Unlike new mode, a failed override row is not added to the failed policy set.
        if (!this.validator.validatePolicy(rowNum, "override", rowData, importLogger, allPreData)) {
            return;
        }
        this.logId = logId;
        String policyNum = rowData.getString("number");
        Map<String, DynamicObject> policyMap = (Map<String, DynamicObject>) allPreData.get("policy");
        DynamicObject policyDy = policyMap.get(policyNum);
        // Override mode only updates policies that are already in the preloaded map. An unknown
        // number is reported on the row and nothing is staged.
        if (policyDy == null) {
            importLogger.log(rowNum, ResManager.loadKDString("策略编码不存在。", "PolicyImportService_1", "hrmp-brm-business"));
            return;
        }
        setPolicyFieldValue(policyDy, policyNum, rowData, allPreData);
        logSaveTmp(rowNum, importLogger, policyDy, currHandlePolicyNums, allPreData, logId, batchId);
    }

    /**
     * 构造策略覆盖并新增数据
     */
    public void buildPolicyForUpdateAndNew(int rowNum, JSONObject rowData, ImportLogger importLogger, Set<String> currHandlePolicyNums,
                                           Map<String, Object> allPreData, Long logId, int batchId) {
        if (!this.validator.validatePolicy(rowNum, "overridenew", rowData, importLogger, allPreData)) {
            return;
        }
        this.logId = logId;
        String policyNum = rowData.getString("number");
        Map<String, DynamicObject> policyMap = (Map<String, DynamicObject>) allPreData.get("policy");
        // Uses the preloaded policy when one exists and otherwise a blank one, so this mode both
        // updates and creates. The blank object is generated on every call, even when it is not
        // used.
        DynamicObject policyDy = policyMap.getOrDefault(policyNum, helper.generateEmptyDynamicObject());
        setPolicyFieldValue(policyDy, policyNum, rowData, allPreData);
        logSaveTmp(rowNum, importLogger, policyDy, currHandlePolicyNums, allPreData, logId, batchId);
    }

    /**
     * 构造适用组织
     */
    public void buildBu(int rowNum, JSONObject rowData, ImportLogger importLogger, Map<String, Object> allPreData) {
        // Once validation passes, the policy and BU lookups below are dereferenced without null
        // checks, so the policy number must already be present in the "policy" map.
        if (!this.validator.validateBu(rowNum, rowData, importLogger, allPreData)) {
            return;
        }
        String policyNum = rowData.getString("policy_number");
        String buNum = rowData.getString("number");
        Map<String, Long> buIdMap = (Map<String, Long>) allPreData.get("createBu");
        // "createBu" maps BU numbers to ids, so entitybu holds a raw Long here. getBuId accepts
        // that form as well as a loaded object.
        Long buId = buIdMap.get(buNum);
        Map<String, DynamicObject> policyMap = (Map<String, DynamicObject>) allPreData.get("policy");
        DynamicObject policy = policyMap.get(policyNum);
        // 创建适用组织Dy
        DynamicObject buDy = this.helper.generateEmptyEntryDynamicObject("entrybulist");
        // 设置数据
        buDy.set("entitybu", buId);
        buDy.set("containssub", rowData.getBoolean("containssub"));
        // 加入待保存列表
        DynamicObjectCollection buCol = policy.getDynamicObjectCollection("entrybulist");
        // Each row appends an entry without checking for an existing one. fromPolicyDyToPolicyDy
        // later matches entries by BU id, so two rows with the same BU end up on one temporary
        // entry.
        buCol.add(buDy);
        // 覆盖到预处理数据中
        policyMap.put(policyNum, policy);
        allPreData.put("policy", policyMap);
        // 待保存数据
        setPolicyForSave(allPreData, policy);
        // Records this row as a one-row range in the logger's deleted-row list, as every
        // successful build method does.
        importLogger.getDelRows().add(new int[]{rowNum, rowNum});
    }

    /**
     * 构造策略规则
     */
    public void buildRule(Map<String, Set<String>> currHandleRuleNumMap, int rowNum, JSONObject rowData, ImportLogger importLogger, Map<String, Object> allPreData) {
        // After validation, the policy for policy_number is read from the "policy" map without a
        // null check, so validation must guarantee that it exists.
        if (!this.validator.validateRule(rowNum, rowData, importLogger, allPreData)) {
            return;
        }
        String ruleNum = rowData.getString("rulenumber");
        // 多语转换 规则名称、规则描述
        JSONArray ruleNameMulti = rowData.getJSONArray("rulename");
        // Each multilingual column arrives as a JSON array and is converted into a LocaleString
        // before it is stored on the rule.
        LocaleString ruleNameLocaleStr = PolicyImportUtil.transMultiField(ruleNameMulti);
        JSONArray ruleDescMulti = rowData.getJSONArray("ruledescription");
        LocaleString ruleDescLocaleStr = PolicyImportUtil.transMultiField(ruleDescMulti);
        // 覆盖还是新建逻辑不需要区分，只需要判断是否存在即可
        String policyNum = rowData.getString("policy_number");
        Map<String, DynamicObject> policyMap = (Map<String, DynamicObject>) allPreData.get("policy");
        DynamicObject policy = policyMap.get(policyNum);
        // 取出来所有的规则
        DynamicObjectCollection ruleCol = policy.getDynamicObjectCollection("entryrulelist");
        // 寻找规则是否存在
        DynamicObject ruleDy = ruleCol.stream()
                .filter(rule -> HRStringUtils.equals(ruleNum, rule.getString("rulenumber")))
                .findAny().orElseGet(() -> {
                    // 不存在则新增一个
                    DynamicObject newRule = helper.generateEmptyEntryDynamicObject("entryrulelist");
                    // A rule that is not yet in the policy's entries is created with its number,
                    // business app and scene. Existing rules keep the values they already have for
                    // these three fields.
                    newRule.set("rulenumber", ruleNum);
                    newRule.set("rulebizapp", rowData.get("rulebizapp_number"));
                    newRule.set("rulescene", rowData.get("rulescene_number"));
                    ruleCol.add(newRule);
                    return newRule;
                });
        // A non-empty id other than "0" becomes the entry id. For example, "123" sets id 123,
        // while "0" or an empty value leaves the generated id in place.
        String ruleDesignId = rowData.getString("entryid");
        if (StringUtils.isNotEmpty(ruleDesignId) && !"0".equals(ruleDesignId)) {
            ruleDy.set("id", Long.parseLong(ruleDesignId));
        }
        // 设置数据
        ruleDy.set("ruleorder", rowData.get("ruleorder"));
        // Administrative organizations are only handled when the policy prefers the smallest
        // organization. Otherwise the rule's existing adminorg entries stay as they are.
        if (policy.getBoolean("enableminfirst")) {
            // 适用行政组织
            String adminOrgNumber = rowData.getString("adminorg_number");
            // The column is split on commas with no trimming. For example, "A01,A02" looks up the
            // numbers A01 and A02, but "A01, A02" would look up " A02".
            List<String> numbers = Arrays.asList(adminOrgNumber.split(","));
            // Only current-version organizations are loaded. Numbers that match nothing simply
            // produce no entry.
            DynamicObject[] bds = BusinessDataServiceHelper.load("haos_adminorghr",
                    "id,number.name", new QFilter[]{new QFilter("number", "in", numbers), new QFilter("iscurrentversion", "=", "1")});
            DynamicObjectCollection adminOrgs = ruleDy.getDynamicObjectCollection("adminorg");
            // Clearing first replaces the organization list instead of adding to it.
            adminOrgs.clear();
            for (DynamicObject bd : bds){
                // Each new entry holds the loaded organization object. fromPolicyDyToPolicyDy
                // later copies only its id, through "fbasedataid.id".
                DynamicObject dynamicObject = new DynamicObject(adminOrgs.getDynamicObjectType());
                dynamicObject.set("fbasedataid", bd);
                adminOrgs.add(dynamicObject);
            }
            ruleDy.set("adminorg", adminOrgs);
        }
        // The raw enable column is mapped through the enablecombo enum of the policy entity. The
        // result is stored as a string, and handleRuntimeRule compares ruleenable against "false".
        String enable = PolicyImportUtil.getEnumFieldValue("brm_policy_edit", "enablecombo", rowData.getString("enable"));
        ruleDy.set("ruleenable", enable);
        ruleDy.set("filtercondition", rowData.get("filtercondition"));
        ruleDy.set("filterresult", rowData.get("filterresult"));
        ruleDy.set("rulename", ruleNameLocaleStr);
        ruleDy.set("ruledescription", ruleDescLocaleStr);

        policyMap.put(policyNum, policy);
        // 处理预加载保存数据Map
        allPreData.put("policy", policyMap);
        // 待保存数据
        setPolicyForSave(allPreData, policy);
        // 记录已经成功处理的规则编号集合
        Set<String> ruleNums = currHandleRuleNumMap.getOrDefault(policyNum, Sets.newHashSetWithExpectedSize(16));
        ruleNums.add(ruleNum);
        currHandleRuleNumMap.putIfAbsent(policyNum, ruleNums);
        importLogger.getDelRows().add(new int[]{rowNum, rowNum});
    }

    /**
     * 构造策略的决策表
     */
    public void buildDecisionTab(int rowNum, JSONObject rowData, ImportLogger importLogger, Map<String, Object> allPreData, int batchId) {
        // Decision table rows go through their own validator and, unlike rule rows, are not
        // attached to the policy object. They are staged as separate temporary records.
        if (!this.decisionTabValidator.validateForPolicy(rowNum, rowData, importLogger, allPreData)) {
            return;
        }
        String policyNum = rowData.getString("policy_number");
        DecisionTableInfo tableInfo = new DecisionTableInfo();
        // 设置表头信息
        String headStr = rowData.getString("head");
        String bodyStr = rowData.getString("body");
        DecisionTableHeadInfo headInfo = SerializationUtils.fromJsonString(headStr, DecisionTableHeadInfo.class);
        tableInfo.setTableHead(headInfo);
        // The body is optional. Only the head is parsed unconditionally.
        if (HRStringUtils.isNotEmpty(bodyStr)) {
            List<DecisionTableBodyInfo> bodyInfoList = SerializationUtils.fromJsonStringToList(bodyStr, DecisionTableBodyInfo.class);
            tableInfo.setTableBody(bodyInfoList);
        }

        // 设置决策表
        DynamicObject decisionTabTmpDy = this.decisionTabTmpHelper.generateEmptyDynamicObject();
        decisionTabTmpDy.set("policynum", policyNum);
        decisionTabTmpDy.set("tablehead", headStr);
        decisionTabTmpDy.set("tablebody", bodyStr);
        // logId comes from the last policy row built by this instance, and is null if none has
        // been built yet.
        decisionTabTmpDy.set("logid", this.logId);
        decisionTabTmpDy.set("batchnumber", batchId);
        decisionTabTmpDy.set("operator", RequestContext.get().getCurrUserId());
        decisionTabTmpDy.set("operatetime", new Date());
        // A single collection is shared across rows. putIfAbsent registers it only on first use,
        // so later rows append to the same one.
        DynamicObjectCollection decisionTabTmpCol = (DynamicObjectCollection) allPreData.getOrDefault("decisionTabForSave", new DynamicObjectCollection());
        decisionTabTmpCol.add(decisionTabTmpDy);
        allPreData.putIfAbsent("decisionTabForSave", decisionTabTmpCol);
        importLogger.getDelRows().add(new int[]{rowNum, rowNum});
    }

    /**
     * 设置策略保存数据
     */
    private void setPolicyForSave(Map<String, Object> allPreData, DynamicObject policy) {
        // A temporary object already staged under this policy number is reused, so the BU and rule
        // rows of one policy all refresh the same object.
        Map<String, DynamicObject> policyColForSave = (Map<String, DynamicObject>) allPreData.getOrDefault("policyColForSave", Maps.newHashMapWithExpectedSize(16));
        // 获取对应的临时DynamicObject
        DynamicObject tmpPolicy = policyColForSave.getOrDefault(policy.getString("number"), tmpHelper.generateEmptyDynamicObject());
        // Only logid is stamped here. batchnumber is set only in logSaveTmp, so a reused object
        // keeps the one it already had.
        tmpPolicy.set("logid", this.logId);
        fromPolicyDyToPolicyDy(tmpPolicy, policy, tmpHelper);
        policyColForSave.putIfAbsent(policy.getString("number"), tmpPolicy);
        fillSaveDataMap(tmpPolicy, allPreData);
    }

    /**
     * Copies the header fields one by one and merges the two entry lists: BUs are matched by BU id
     * and rules by rule number. Target entries with no match in the source are kept, and every
     * matched or created entry is renumbered from its position in the source.
     */
    public void fromPolicyDyToPolicyDy(DynamicObject to, DynamicObject from, HRBaseServiceHelper toHelper) {
        to.set("id", from.get("id"));
        to.set("number", from.get("number"));
        to.set("name", from.get("name"));
        to.set("createbu", from.get("createbu"));
        to.set("bizappid", from.get("bizappid"));
        to.set("scene", from.get("scene"));
        to.set("policytype", from.get("policytype"));
        to.set("policymode", from.get("policymode"));
        to.set("description", from.get("description"));

        // 启用状态
        to.set("enable", from.get("enable"));
        // 策略状态
        to.set("status", from.get("status"));

        // 赋值名单相关字段值
        to.set("enablelist", from.get("enablelist"));
        to.set("rostercondition", from.get("rostercondition"));
        to.set("rosterresult", from.get("rosterresult"));
        to.set("retrundefault", from.get("retrundefault"));
        to.set("results", from.get("results"));

        // 赋值组织参数相关字段值
        to.set("enableminfirst", from.get("enableminfirst"));
        to.set("orgparam",from.get("orgparam"));

        to.set("creator", from.get("creator"));
        to.set("modifier", from.get("modifier"));

        to.set("createtime", from.get("createtime"));
        to.set("modifytime", from.get("modifytime"));

        // 设置entryBuList
        DynamicObjectCollection fromBuList = from.getDynamicObjectCollection("entrybulist");
        DynamicObjectCollection toBuList = to.getDynamicObjectCollection("entrybulist");
        for (int i = 0; i < fromBuList.size(); ++i) {
            DynamicObject fromBuDy = fromBuList.get(i);
            // getBuId returns primitive longs, so == compares values. This matches entries whether
            // entitybu is stored as an object or as a raw id.
            DynamicObject toBuDy = toBuList.stream().filter(toBu -> getBuId(toBu) == getBuId(fromBuDy))
                    .findAny().orElseGet(() -> {
                        DynamicObject newBu = toHelper.generateEmptyEntryDynamicObject("entrybulist");
                        toBuList.add(newBu);
                        return newBu;
                    });
            // 设置数据
            toBuDy.set("seq", i + 1);
            toBuDy.set("entitybu", fromBuDy.get("entitybu"));
            toBuDy.set("containssub", fromBuDy.get("containssub"));
        }

        // 设置entryRuleList
        DynamicObjectCollection fromRuleList = from.getDynamicObjectCollection("entryrulelist");
        DynamicObjectCollection toRuleList = to.getDynamicObjectCollection("entryrulelist");
        for (int i = 0; i < fromRuleList.size(); ++i) {
            DynamicObject fromRuleDy = fromRuleList.get(i);
            DynamicObject toRuleDy = toRuleList.stream().filter(toRule -> HRStringUtils.equals(toRule.getString("rulenumber"), fromRuleDy.getString("rulenumber")))
                    .findAny().orElseGet(() -> {
                        DynamicObject newRule = toHelper.generateEmptyEntryDynamicObject("entryrulelist");
                        newRule.set("rulenumber", fromRuleDy.get("rulenumber"));
                        newRule.set("rulebizapp", fromRuleDy.get("rulebizapp"));
                        newRule.set("rulescene", fromRuleDy.get("rulescene"));
                        // A rule created in the target always uses the normalCondition template,
                        // the same template handleRuntimeRule uses when it builds rule content.
                        newRule.set("templatenumber", "normalCondition");
                        toRuleList.add(newRule);
                        return newRule;
                    });
            // 适用行政组织
            DynamicObjectCollection adminOrgs = toRuleDy.getDynamicObjectCollection("adminorg");
            // The target organization list is rebuilt from scratch, so organizations removed from
            // the source do not linger in the copy.
            adminOrgs.clear();
            DynamicObjectCollection adminorgsOld = fromRuleDy.getDynamicObjectCollection("adminorg");
            for (DynamicObject bd : adminorgsOld){
                DynamicObject dynamicObject = new DynamicObject(adminOrgs.getDynamicObjectType());
                // Only the id of the organization is copied. The source entry's fbasedataid
                // therefore has to be a loaded object, as buildRule sets it.
                dynamicObject.set("fbasedataid", bd.getLong("fbasedataid.id"));
                adminOrgs.add(dynamicObject);
            }
            // 设置数据
            toRuleDy.set("seq", i + 1);
            toRuleDy.set("adminorg", adminOrgs);
            toRuleDy.set("rulename", fromRuleDy.get("rulename"));
            toRuleDy.set("ruledescription", fromRuleDy.get("ruledescription"));
            toRuleDy.set("ruleorder", fromRuleDy.get("ruleorder"));
            toRuleDy.set("ruleenable", fromRuleDy.get("ruleenable"));
            toRuleDy.set("filtercondition", fromRuleDy.get("filtercondition"));
            toRuleDy.set("filterresult", fromRuleDy.get("filterresult"));

            // 规则id
            toRuleDy.set("id", fromRuleDy.get("id"));
        }

    }

    /**
     * entitybu holds either a loaded DynamicObject or a bare Long id. Any other type, or null,
     * makes the cast or unboxing below throw.
     */
    private long getBuId(DynamicObject buDy) {
        Object entityBu = buDy.get("entitybu");
        if (entityBu instanceof DynamicObject) {
            return ((DynamicObject) entityBu).getLong("id");
        }
        return (Long) entityBu;
    }

    /**
     * 处理运行时规则
     */
    public void handleRuntimeRule(DynamicObjectCollection policyCol, Map<String, Set<Long>> addRuleIdMap, Map<String, Set<Long>> disableRuleIdMap) {
        // Collects runtime rows into one save, and adds the affected design ids to addRuleIdMap or
        // disableRuleIdMap, grouped by the key built from business app and scene. The caller's
        // maps are mutated in place.
        if (policyCol.isEmpty()) {
            return;
        }
        // 创建规则运行时工具类对象
        HRBaseServiceHelper runtimeHelper = new HRBaseServiceHelper("brm_ruleruntime");
        // 用于保存更新后的运行时数据
        DynamicObjectCollection ruleSaveCol = new DynamicObjectCollection();
        // Existing runtime rows are looked up only for rules of decision_set policies that already
        // have an id. A rule id of 0 has never been saved and cannot have a runtime row.
        Set<Long> ruleIds = policyCol.stream()
                .filter(policyDy -> HRStringUtils.equals("decision_set", policyDy.getString("policytype")))
                .flatMap(policy -> policy.getDynamicObjectCollection("entryrulelist").stream())
                .map(rule -> rule.getLong("id"))
                .filter(ruleId -> ruleId != 0)
                .collect(Collectors.toSet());
        Map<Long, DynamicObject> ruleRunTimeMap = RuleServiceHelper.queryRuntimeRule(ruleIds);

        // 决策表类型的策略
        Set<Long> decPolicyIds = policyCol.stream()
                .filter(policyDy -> HRStringUtils.equals("decision_table", policyDy.getString("policytype")))
                .map(policyDy -> policyDy.getLong("id"))
                .collect(Collectors.toSet());
        // 批量删除决策表策略的旧运行时规则
        if (decPolicyIds.size() > 0) {
            // The design ids are read before the runtime rows are deleted, so the removed ids can
            // still be reported in the disable map below.
            Map<Long, Set<Long>> policyRuleIdMap = RuleServiceHelper.queryRuleDesignId(decPolicyIds.toArray(new Long[]{}));
            // Decision table policies lose all their old runtime rules in one batch. The loop
            // below then recreates rows for those that stay enabled, because ruleRunTimeMap never
            // holds entries for these policies.
            RuleServiceHelper.deleteRuntimeRuleForPolicy(decPolicyIds.toArray(new Long[]{}));
            // 被删除的规则id加入停用集合
            policyCol.stream().filter(policyDy -> HRStringUtils.equals("decision_table", policyDy.getString("policytype")))
                    .forEach(policyDy -> {
                        Set<Long> delRuleIds = policyRuleIdMap.get(policyDy.getLong("id"));
                        if (delRuleIds != null) {
                            String app = policyDy.getString("bizappid.number");
                            String sceneNum = policyDy.getString("scene.number");
                            String kbaseKey = RuleNamesTool.getSimpleKey(app, sceneNum);
                            Set<Long> disableRuleIds = disableRuleIdMap.getOrDefault(kbaseKey, Sets.newHashSetWithExpectedSize(16));
                            disableRuleIds.addAll(delRuleIds);
                            disableRuleIdMap.putIfAbsent(kbaseKey, disableRuleIds);
                        }
                    });
        }

        // Path of the condition template passed to the rule-content conversion for every rule.
        String template = "/template/normalCondition";

        for (DynamicObject policyDy : policyCol) {
            // 规则分录
            DynamicObjectCollection designRuleEntry = policyDy.getDynamicObjectCollection("entryrulelist");
            // 获取当前用户
            Long userId = RequestContext.get().getCurrUserId();
            Date now = new Date();
            // 策略状态
            String policyStatus = policyDy.getString("status");
            // 启用停用
            String policyEnable = policyDy.getString("enable");

            long policyId = policyDy.getLong("id");
            // A policy is skipped entirely unless its status is "C" and its enable value is not
            // "10". For example, status "A", which setPolicyFieldValue assigns when the import's
            // audit option is on, produces no runtime rows and no disable entries.
            boolean disable = !HRStringUtils.equals(policyStatus, "C") || HRStringUtils.equals(policyEnable, "10");
            if (disable) {
                continue;
            }
            for (DynamicObject designRule : designRuleEntry) {
                long designRuleId = designRule.getLong("id");
                String app = designRule.getString("rulebizapp.number");
                String sceneNum = designRule.getString("rulescene.number");
                // Rules are grouped by their own business app and scene, not by the policy's, so
                // one policy can contribute to several keys.
                String kbaseKey = RuleNamesTool.getSimpleKey(app, sceneNum);
                // 没有启用的规则，直接停用
                if (HRStringUtils.equals(policyEnable, "0") || "false".equals(designRule.getString("ruleenable"))) {
                    Set<Long> disableRuleIds = disableRuleIdMap.getOrDefault(kbaseKey, Sets.newHashSetWithExpectedSize(16));
                    disableRuleIds.add(designRuleId);
                    disableRuleIdMap.putIfAbsent(kbaseKey, disableRuleIds);
                    continue;
                }
                // A failure on one rule is logged and rethrown, so the batch is rolled back and
                // the import reports it.
                try {
                    // An existing runtime row only gets new content and order. Its name, scene and
                    // creator fields are left as stored.
                    DynamicObject ruleRuntime = ruleRunTimeMap.get(designRuleId);
                    String ruleContent = RuleTransferService.getRuleRuntimeContent(policyDy, designRule, sceneNum, app, template);
                    // A missing row, which is always the case for decision table policies and
                    // unsaved rules, is created with the full set of identifying fields.
                    if (ruleRuntime == null) {
                        // 创建规则运行时数据
                        ruleRuntime = runtimeHelper.generateEmptyDynamicObject();
                        ruleRuntime.set("rulename", designRule.getString("rulename"));
                        ruleRuntime.set("rulecontent", ruleContent);
                        ruleRuntime.set("ruleorder", designRule.getInt("ruleorder"));
                        ruleRuntime.set("ruledesignid", designRule.getPkValue());
                        ruleRuntime.set("bizApp", app);
                        ruleRuntime.set("scene", sceneNum);
                        ruleRuntime.set("kbaseKey", kbaseKey);
                        ruleRuntime.set("creator", userId);
                        ruleRuntime.set("createtime", now);
                    } else {
                        // 设置数据
                        ruleRuntime.set("rulecontent", ruleContent);
                        ruleRuntime.set("ruleorder", designRule.getInt("ruleorder"));
                    }
                    // Package name, modifier, modify time and policy id are set on both paths, so
                    // updated rows are also rebound to the current policy.
                    String packagename = RuleNamesTool.getPackageDefaultName(kbaseKey);
                    ruleRuntime.set("packagename", packagename);
                    ruleRuntime.set("modifier", userId);
                    ruleRuntime.set("modifytime", now);
                    ruleRuntime.set("policyid", policyId);
                    ruleSaveCol.add(ruleRuntime);
                    // Every converted rule is reported under its key. Together with the disable
                    // map, this tells the caller which rules to activate and which to deactivate.
                    Set<Long> addRuleIds = addRuleIdMap.getOrDefault(kbaseKey, Sets.newHashSetWithExpectedSize(16));
                    addRuleIds.add(designRuleId);
                    addRuleIdMap.putIfAbsent(kbaseKey, addRuleIds);
                } catch (Exception exception) {
                    // Only the ids are logged here. The original exception is kept as the cause of
                    // the rethrown business exception.
                    LOGGER.error("transfer_runtime_rule_error ruleDesignId={}, policyNum={}.", designRuleId, policyDy.getString("number"));
                    throw new KDBizException(exception, new ErrorCode("500", ResManager.loadKDString("规则转换错误。", "PolicyImportService_2", "hrmp-brm-business")));
                }
            }
        }
        // 保存数据
        runtimeHelper.save(ruleSaveCol);
    }

    /**
     * 处理策略的目标引用
     */
    public void handleTargetRef(DynamicObjectCollection policyCol) {
        // Target references are fully replaced: first all existing ones for these policies are
        // deleted, then new ones are generated from the current rule entries.
        PolicyServiceHelper policyServiceHelper = new PolicyServiceHelper();
        // 待保存目标引用集合
        DynamicObjectCollection targetRefCol = new DynamicObjectCollection();
        // 删除旧的目标引用
        List<Long> policyIds = policyCol.stream().map(policy -> policy.getLong("id")).collect(Collectors.toList());
        // The deletion must come before the new references are saved. Otherwise references from
        // the previous version of a policy would remain next to the new ones.
        policyServiceHelper.deleteAllTargetRefByPolicyId(policyIds);

        for (DynamicObject policyDy : policyCol) {
            // All generated references are appended into one collection so they can be stored with
            // a single save.
            PolicyTargetRefUtil.generateTargetRuleRefs(policyDy, policyDy.getDynamicObjectCollection("entryrulelist"), targetRefCol);
        }
        HRBaseServiceHelper targetRefHelper = new HRBaseServiceHelper("brm_targetref");
        // 保存目标引用数据
        targetRefHelper.save(targetRefCol);
        // The cache is refreshed per policy id after the save, so it reads the new references.
        RuleEngineCacheService.batchUpdateTargetRefCache(policyIds);
    }

    /**
     * 设置策略字段值
     */
    private void setPolicyFieldValue(DynamicObject policyDy, String policyNum, JSONObject rowData, Map<String, Object> allPreData) {
        // Same id rule as for rules: a non-empty value other than "0" overwrites the id, while a
        // blank value or "0" keeps the object's existing id.
        String policyId = rowData.getString("id");
        if (StringUtils.isNotEmpty(policyId) && !"0".equals(policyId)) {
            policyDy.set("id", Long.parseLong(policyId));
        }
        policyDy.set("number", policyNum);
        // 策略名称
        LocaleString nameLocaleStr = PolicyImportUtil.transMultiField(rowData.getJSONArray("name"));
        policyDy.set("name", nameLocaleStr);
        // 创建组织
        policyDy.set("createbu", rowData.get("createbu"));
        // 业务应用，场景
        policyDy.set("bizappid", rowData.get("bizappid_number"));
        policyDy.set("scene", rowData.get("scene_number"));
        // 策略类型和模式
        policyDy.set("policytype", rowData.get("policytype"));
        policyDy.set("policymode", rowData.get("policymode"));
        // 描述
        LocaleString descLocaleStr = PolicyImportUtil.transMultiField(rowData.getJSONArray("description"));
        policyDy.set("description", descLocaleStr);
        // 启用状态
        policyDy.set("enable", rowData.get("enable"));
        // 策略状态
        boolean audit = (Boolean) this.importOption.get("policyAudit");
        if (audit) {
            policyDy.set("status", "A");
        } else {
            policyDy.set("status", "C");
        }

        // 名单相关字段
        Boolean enableList = rowData.getBoolean("enablelist");
        policyDy.set("enablelist", enableList);
        String rosterCondition = rowData.getString("rostercondition");
        String rosterResult = rowData.getString("rosterresult");
        policyDy.set("rostercondition", rosterCondition);
        policyDy.set("rosterresult", rosterResult);
        Boolean returnDefault = rowData.getBoolean("retrundefault");
        policyDy.set("retrundefault", returnDefault);
        String result = rowData.getString("results");
        policyDy.set("results", result);

        // 组织参数相关字段
        Boolean enableMinFirst = rowData.getBoolean("enableminfirst");
        policyDy.set("enableminfirst", enableMinFirst);
        String orgParam = rowData.getString("orgparam");
        policyDy.set("orgparam", orgParam);

        // 维护基本字段
        Date now = new Date();
        long currUserId = RequestContext.get().getCurrUserId();
        // The creator fields are set only while the policy has no id. For example, a new-mode row
        // with id "0" gets a creator, while an existing policy keeps its original creator and only
        // the modifier changes.
        if (policyDy.getLong("id") == 0) {
            policyDy.set("creator", currUserId);
            policyDy.set("createtime", now);
        }
        policyDy.set("modifier", currUserId);
        policyDy.set("modifytime", now);
        // Writing the policy back into the shared map lets later BU and rule rows find it by
        // number, and lets a later new-mode row with the same number be rejected.
        Map<String, DynamicObject> policyMap = (Map<String, DynamicObject>) allPreData.get("policy");
        policyMap.put(policyNum, policyDy);
        allPreData.put("policy", policyMap);
    }

    /**
     * 记录日志并加入待保存列表
     */
    private void logSaveTmp(int rowNum, ImportLogger importLogger, DynamicObject policyDy, Set<String> currHandlePolicyNums,
                            Map<String, Object> allPreData, Long logId, int batchId) {
        // 补充名称数据
        PolicyImportUtil.updateNameData(policyDy, (List) allPreData.get("policyNames"), this.helper);
        // 复制数据至临时表对应的dy
        DynamicObject tmpPolicy = tmpHelper.generateEmptyDynamicObject();
        // Unlike setPolicyForSave, a fresh temporary object is created here, stamped with both the
        // log id and the batch number, and it replaces any object staged earlier under the same
        // number.
        tmpPolicy.set("logid", logId);
        tmpPolicy.set("batchnumber", batchId);
        fromPolicyDyToPolicyDy(tmpPolicy, policyDy, tmpHelper);

        // 待保存数据
        fillSaveDataMap(tmpPolicy, allPreData);
        // 记录已经成功处理的策略编号
        currHandlePolicyNums.add(policyDy.getString("number"));
        // The number is recorded only after successful staging, so currHandlePolicyNums lists
        // exactly the policies built from rows.
        importLogger.getDelRows().add(new int[]{rowNum, rowNum});
    }

    /**
     * 填充待保存数据Map
     */
    private void fillSaveDataMap(DynamicObject tmpPolicy, Map<String, Object> allPreData) {
        // put overwrites any object staged under the same number, so the last staged copy of a
        // policy wins. putIfAbsent registers the map only when it was newly created.
        Map<String, DynamicObject> policyColForSave = (Map<String, DynamicObject>) allPreData.getOrDefault("policyColForSave", Maps.newHashMapWithExpectedSize(16));
        // 待保存数据
        policyColForSave.put(tmpPolicy.getString("number"), tmpPolicy);
        allPreData.putIfAbsent("policyColForSave", policyColForSave);
    }

    /**
     * Collects the numbers of rejected new-mode policy rows in a set, so a number that is rejected
     * repeatedly is recorded only once.
     */
    private void logFailedPolicyNum(String policyNum, Map<String, Object> allPreData) {
        Set<String> policyFailedSet = (Set<String>) allPreData.getOrDefault("policyFailedCol", Sets.newHashSetWithExpectedSize(16));
        policyFailedSet.add(policyNum);
        allPreData.putIfAbsent("policyFailedCol", policyFailedSet);
    }

}
