/*
 * Copies one import log's data from temporary import tables into the formal scene, target, policy
 * and decision-table records, one batch at a time, from batch 1 up to the highest batch number.
 * For each batch, temporary rows are merged into formal records found by number, or into new empty
 * records. In the correction path, references inside condition and result JSON are first rewritten
 * with the current ids and names carried by RuleImpCorrectData. Decision tables are then turned
 * into design-state rules on the batch's policy objects. The scenes involved are registered with
 * the knowledge base, and everything is saved in one new transaction per batch. Rule and target
 * change messages are sent only after that transaction closes.
 */
package kd.hr.brm.business.service.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.helper.RuleEngineHelper;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.business.servicehelper.PolicyImportServiceHelper;
import kd.hr.brm.business.util.KbaseAddUtil;
import kd.hr.brm.business.util.MessageUtil;
import kd.hr.brm.business.util.RuleTransferUtil;
import kd.hr.brm.common.model.RuleImpCorrectData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class TempToFormalService {
    private static final Log LOGGER = LogFactory.getLog(TempToFormalService.class);
    /**
     * Every temporary-table read for this class goes through this helper: the highest batch
     * number, the per-batch loads, lookups of formal records by number or id, and the clearing of
     * a finished batch.
     */
    private final PolicyImportServiceHelper helper = new PolicyImportServiceHelper();
    private final SceneParamsImportService sceneImportService = new SceneParamsImportService();
    private final TargetImportService targetImportService = new TargetImportService();
    private final PolicyImportService policyImportService = new PolicyImportService();
    /**
     * Compared with a result entry's valueType in correctResult; when they match, the prefix of
     * the entry's original value is kept in front of each corrected id.
     */
    private final String TARGET_TYPE = "3";

    public TempToFormalService() {

    }

    /**
     * 关联数据可用正常处理的场景下走的逻辑
     *
     * @param importLogId 导入日志id
     */
    public void notCorrect(Long importLogId) {
        // 查询最大的批次号
        int maxBatchNum = helper.findMaxBatchNumber(importLogId);
        // A highest batch number of zero means the log has no temporary data, so nothing is saved
        // and no message is sent.
        if (maxBatchNum == 0) {
            return;
        }

        // Each batch is built, saved and committed on its own. An exception from saveToFormalTab
        // leaves this loop, so later batches are not processed, while earlier batches were already
        // saved in their own transactions.
        for (int batchNum = 1; batchNum <= maxBatchNum; batchNum++) {
            // 构建场景的保存数据
            DynamicObjectCollection sceneCol = buildSceneSaveCol(importLogId, batchNum);

            // 构建指标数据
            Map<String, DynamicObject> targetMap = buildTargetSaveCol(importLogId, batchNum);
            // The map is keyed by target number, so temporary rows that share a number end up as
            // one target object.
            DynamicObjectCollection targetCol = targetMap.values().stream().collect(Collectors.toCollection(DynamicObjectCollection::new));

            // 构建规则保存数据
            Map<String, DynamicObject> policyMap = buildPolicySaveCol(importLogId, batchNum);
            DynamicObjectCollection policyCol = policyMap.values().stream().collect(Collectors.toCollection(DynamicObjectCollection::new));

            // 构建决策表保存数据
            Map<String, DynamicObject> decisionTabMap = buildDecisionTab(importLogId, batchNum, policyMap);
            // Policies must be built before decision tables, because a decision-table row is
            // applied only when its policy number is in policyMap. The transfer below must also
            // run before the save: it writes generated rules into these same policy objects and
            // replaces each table's policy reference with its id.
            DynamicObjectCollection decisionTabCol = decisionTabMap.values().stream().collect(Collectors.toCollection(DynamicObjectCollection::new));

            // 将决策表的数据转换到设计态表
            this.transferDecisionTabToDesignRule(decisionTabCol, policyMap);
            // 处理添加知识库的问题
            this.handleAddKbase(sceneCol, targetCol, policyCol);

            // 将数据保存到正式表中
            this.saveToFormalTab(sceneCol, targetCol, policyCol, decisionTabCol, importLogId, batchNum);
        }
    }

    /**
     * 添加知识库处理
     *
     * @param sceneCol  场景参数需要放入的数据
     * @param targetCol 指标需要放入的数据
     * @param policyCol 规则需要放入的数据
     */
    private void handleAddKbase(DynamicObjectCollection sceneCol, DynamicObjectCollection targetCol, DynamicObjectCollection policyCol) {
        // 收集场景id
        Set<Long> sceneIds = Sets.newHashSetWithExpectedSize(16);
        // Scene ids come from the scenes themselves and from the scene reference of every target
        // and policy, so each target and policy in the batch must carry a non-null scene. The set
        // removes duplicates.
        sceneIds.addAll(sceneCol.stream().map(sceneDy -> sceneDy.getLong("id")).collect(Collectors.toSet()));
        sceneIds.addAll(targetCol.stream().map(targetDy -> targetDy.getDynamicObject("scene").getLong("id")).collect(Collectors.toSet()));
        sceneIds.addAll(policyCol.stream().map(policyDy -> policyDy.getDynamicObject("scene").getLong("id")).collect(Collectors.toSet()));
        // 查询出场景
        HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("brm_scene");
        DynamicObject[] allSceneCol = sceneHelper.query("id, number, bizappid.number", new QFilter[]{
                new QFilter("id", "in", sceneIds)
        });
        // All scenes found for the collected ids are passed together in one call.
        KbaseAddUtil.addKbaseBatch(allSceneCol);
    }

    /**
     * 更正数据
     *
     * @param correctDataSet 更正数据集
     * @param importLogId    导入日志
     */
    public void correct(Set<RuleImpCorrectData> correctDataSet, Long importLogId) {
        // Groups correction records by entity number. Later lookups use "brm_target" for target
        // references, "brm_special_list" for roster entries, and the refEntityNum written in a
        // condition or result for base-data references.
        Map<String, List<RuleImpCorrectData>> correctDataMap = correctDataSet.stream().collect(Collectors.groupingBy(RuleImpCorrectData::getEntityNum));
        // Only targets named here have their conditions rewritten; other targets in a batch are
        // saved as imported.
        Set<String> targetNums = correctDataSet.stream().flatMap(data -> data.getRefTargets().stream()).collect(Collectors.toSet());
        // Merges the rule numbers of each referencing policy across all correction records. For
        // example, two records that both point to policy P, one with rules {R1} and one with {R2},
        // give P -> {R1, R2}.
        Map<String, Set<String>> policyRuleNumMap = Maps.newHashMapWithExpectedSize(16);
        for (RuleImpCorrectData data : correctDataSet) {
            Map<String, Set<String>> refPolicyMap = data.getRefPolicyMap();
            for (Map.Entry<String, Set<String>> refPolicy : refPolicyMap.entrySet()) {
                Set<String> ruleNumSet = policyRuleNumMap.get(refPolicy.getKey());
                if (ruleNumSet == null) {
                    ruleNumSet = Sets.newHashSetWithExpectedSize(16);
                }
                ruleNumSet.addAll(refPolicy.getValue());
                policyRuleNumMap.put(refPolicy.getKey(), ruleNumSet);
            }
        }
        // These entries are policy numbers, because decision tables are keyed by the number of the
        // policy they belong to.
        Set<String> decisionTabs = correctDataSet.stream().flatMap(data -> data.getRefDecisionTabs().stream()).collect(Collectors.toSet());

        // The correction sets are computed once and applied to every batch. A referenced target,
        // policy or table that is not in the current batch is simply skipped.
        int maxBatchNum = helper.findMaxBatchNumber(importLogId);
        if (maxBatchNum == 0) {
            return;
        }

        for (int batchNum = 1; batchNum <= maxBatchNum; batchNum++) {
            // 构建场景的保存数据
            DynamicObjectCollection sceneCol = buildSceneSaveCol(importLogId, batchNum);

            // 构建指标数据
            Map<String, DynamicObject> targetMap = buildTargetSaveCol(importLogId, batchNum);
            // Unlike notCorrect, the target conditions are rewritten before the map is turned into
            // the save collection.
            DynamicObjectCollection targetCol = correctTargetSaveCol(targetNums, correctDataMap, targetMap);

            // 构建规则保存数据
            Map<String, DynamicObject> policyMap = buildPolicySaveCol(importLogId, batchNum);
            DynamicObjectCollection policyCol = correctPolicySaveCol(policyRuleNumMap, correctDataMap, policyMap);

            // 构建决策表保存数据
            Map<String, DynamicObject> decisionTabMap = buildDecisionTab(importLogId, batchNum, policyMap);
            DynamicObjectCollection decisionTabCol = correctDecisionTabCol(decisionTabs, correctDataMap, decisionTabMap);

            // 将决策表的数据转换到设计态表
            this.transferDecisionTabToDesignRule(decisionTabCol, policyMap);
            // 处理添加知识库的问题
            this.handleAddKbase(sceneCol, targetCol, policyCol);

            // 将数据保存到正式表中
            this.saveToFormalTab(sceneCol, targetCol, policyCol, decisionTabCol, importLogId, batchNum);
        }
    }

    /**
     * 构建场景需要保存的数据
     *
     * @param importLogId 导入日志id
     * @param batchNum    批次（指定导入批次的数据）
     * @return 场景保存用的数据
     */
    private DynamicObjectCollection buildSceneSaveCol(Long importLogId, int batchNum) {
        // 查询出要保存的临时表数据
        DynamicObject[] sceneParams = helper.loadSceneParamsFromTmp(importLogId, batchNum);
        // An empty collection makes saveToFormalTab skip the scene save for this batch.
        if (sceneParams.length == 0) {
            return new DynamicObjectCollection();
        }
        // 场景id集合
        Set<Long> sceneIds = Arrays.stream(sceneParams).map(scene -> scene.getDynamicObject("scene").getLong("id")).collect(Collectors.toSet());
        // 场景集合map
        Map<Long, DynamicObject> sceneMap = helper.querySceneMapByIds(sceneIds);
        // 更新数据
        for (DynamicObject sceneParam : sceneParams) {
            // fromTempleToScene updates the scene objects held in sceneMap, so the values returned
            // below already carry the temporary rows' changes.
            sceneImportService.fromTempleToScene(sceneParam, sceneMap);
        }
        // 返回list
        return sceneMap.values().stream().collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    /**
     * 构建指标需要保存的数据
     *
     * @return 指标保存用的数据
     */
    private Map<String, DynamicObject> buildTargetSaveCol(Long logId, int batchNum) {
        // Used only to create an empty target object when no formal target has the temporary row's
        // number.
        HRBaseServiceHelper targetHelper = new HRBaseServiceHelper("brm_target");
        // 查询出要保存的临时表数据
        DynamicObject[] targetTmpCol = helper.loadTargetFromTmp(logId, batchNum);
        if (targetTmpCol.length == 0) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        Set<String> targetNums = Arrays.stream(targetTmpCol).map(targetTmp -> targetTmp.getString("number")).collect(Collectors.toSet());
        // 指标集合
        Map<String, DynamicObject> targetMap = helper.queryTargetByNumber(targetNums);
        // 更新数据
        for (DynamicObject targetTmp : targetTmpCol) {
            // An existing formal target is updated in place. A new number gets an empty object,
            // which is filled and then added by putIfAbsent. A second temporary row with the same
            // number finds the first row's object and overwrites its fields.
            DynamicObject targetDy = targetMap.getOrDefault(targetTmp.getString("number"), targetHelper.generateEmptyDynamicObject());
            targetImportService.fromTargetDyToTargetDy(targetDy, targetTmp);
            targetMap.putIfAbsent(targetTmp.getString("number"), targetDy);
        }
        return targetMap;
    }

    /**
     * Rewrites the conditions of the listed targets that exist in this batch, then returns every
     * target of the batch, corrected or not. The conditions of a listed target must parse to a
     * JSON object that has a conditionList array.
     */
    private DynamicObjectCollection correctTargetSaveCol(Set<String> correctTargetNums, Map<String, List<RuleImpCorrectData>> correctDataMap, Map<String, DynamicObject> targetMap) {
        for (String targetNum : correctTargetNums) {
            DynamicObject targetDy = targetMap.get(targetNum);
            if (targetDy == null) {
                continue;
            }
            String conditions = targetDy.getString("conditions");
            String newConditions = correctRuleOrTargetCondition(conditions, correctDataMap);
            targetDy.set("conditions", newConditions);
        }
        return targetMap.values().stream().collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    /**
     * 构建规则需要保存的数据
     *
     * @param logId 导入日志ID
     */
    private Map<String, DynamicObject> buildPolicySaveCol(Long logId, int batchNum) {
        // Creates empty policy objects for numbers that are not yet in the formal table and is
        // passed to the copy step.
        HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");
        // 查询出要保存的临时表数据
        DynamicObject[] policyTmpCol = helper.loadPolicyFromTmp(logId, batchNum);
        if (policyTmpCol.length == 0) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        Set<String> policyNums = Arrays.stream(policyTmpCol).map(policyTmp -> policyTmp.getString("number")).collect(Collectors.toSet());
        // 规则集合
        Map<String, DynamicObject> policyMap = helper.queryPolicyByNumber(policyNums);
        // 申请新Id数量
        long applyIdCount = Arrays.stream(policyTmpCol).filter(policyTmp -> policyMap.get(policyTmp.getString("number")) == null).count();
        long[] policyIds = ORM.create().genLongIds("brm_policy_edit", (int) applyIdCount);
        int idIndex = 0;
        // 更新数据
        for (DynamicObject policyTmp : policyTmpCol) {
            DynamicObject policyDy = policyMap.get(policyTmp.getString("number"));
            if (policyDy == null) {
                policyDy = policyHelper.generateEmptyDynamicObject();
                // The id is set before saving because transferDecisionTabToDesignRule reads the
                // policy id from the decision table's policy reference before anything is stored.
                policyDy.set("id", policyIds[idIndex++]);
            }
            policyImportService.fromPolicyDyToPolicyDy(policyDy, policyTmp, policyHelper);
            policyMap.putIfAbsent(policyTmp.getString("number"), policyDy);
        }
        return policyMap;
    }


    /**
     * 构建决策表数据
     *
     * @param logId     导入日志ID
     * @param batchNum  批次
     * @param policyMap 规则Map
     */
    private Map<String, DynamicObject> buildDecisionTab(Long logId, int batchNum, Map<String, DynamicObject> policyMap) {
        // Used only to create an empty decision table when the policy has none yet.
        HRBaseServiceHelper decisionTabHelper = new HRBaseServiceHelper("brm_decision_tables");
        DynamicObject[] decisionTabTmpCol = helper.loadDecisionFromTmp(logId, batchNum);
        if (decisionTabTmpCol.length == 0) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        // Decision tables are looked up by policy number, so each policy has at most one table in
        // the map.
        Set<String> policyNums = Arrays.stream(decisionTabTmpCol).map(dy -> dy.getString("policynum")).collect(Collectors.toSet());
        // 决策表集合
        Map<String, DynamicObject> decisionTabMap = helper.queryDecisionTabMapByNum(policyNums);
        for (DynamicObject decisionTabTmp : decisionTabTmpCol) {
            String policyNum = decisionTabTmp.getString("policynum");
            DynamicObject decisionTabDy = decisionTabMap.getOrDefault(policyNum, decisionTabHelper.generateEmptyDynamicObject());
            String headStr = decisionTabTmp.getString("tablehead");
            String bodyStr = decisionTabTmp.getString("tablebody");

            // A temporary row whose policy is not in this batch's policyMap is not applied.
            // policyid is set to the policy object itself, and the transfer step later reads its
            // number and replaces it with its id.
            DynamicObject policyDy = policyMap.get(policyNum);
            if (policyDy != null) {
                decisionTabDy.set("policyid", policyDy);
                decisionTabDy.set("tablehead", headStr);
                decisionTabDy.set("tablebody", bodyStr);
                decisionTabMap.putIfAbsent(policyNum, decisionTabDy);
            }
        }
        return decisionTabMap;
    }

    /**
     * For each policy with corrections that is in this batch, roster conditions are corrected with
     * the brm_special_list records only. Roster results, default results and each listed rule's
     * filter condition and result go through the general correction. Every policy of the batch is
     * returned.
     */
    private DynamicObjectCollection correctPolicySaveCol(Map<String, Set<String>> policyRuleNumMap,
                                                         Map<String, List<RuleImpCorrectData>> correctDataMap,
                                                         Map<String, DynamicObject> policyMap) {
        policyRuleNumMap.forEach((policyNum, ruleNums) -> {
            DynamicObject policyDy = policyMap.get(policyNum);
            if (policyDy == null) {
                // Returning from the lambda skips only this policy and moves on to the next entry.
                return;
            }
            String rosterCondition = policyDy.getString("rostercondition");
            String rosterResult = policyDy.getString("rosterresult");
            String defaultResult = policyDy.getString("results");
            // 指定名单
            if (HRStringUtils.isNotEmpty(rosterCondition)) {
                // get may give null when there are no roster corrections. correctRosterCondition
                // then only strips the refRosterNum markers.
                String newRosterCondition = correctRosterCondition(rosterCondition, correctDataMap.get("brm_special_list"));
                policyDy.set("rostercondition", newRosterCondition);
            }
            // 名单结果
            if (HRStringUtils.isNotEmpty(rosterResult)) {
                String newRosterResult = correctResult(rosterResult, correctDataMap);
                policyDy.set("rosterresult", newRosterResult);
            }
            // 默认结果
            if (HRStringUtils.isNotEmpty(defaultResult)) {
                String newDefaultResult = correctResult(defaultResult, correctDataMap);
                policyDy.set("results", newDefaultResult);
            }
            // 条件&结果
            DynamicObjectCollection ruleCol = policyDy.getDynamicObjectCollection("entryrulelist");
            // toMap throws on a repeated rule number, so rule numbers must be unique within one
            // policy's entry list.
            Map<String, DynamicObject> ruleMap = ruleCol.stream().collect(Collectors.toMap(rule -> rule.getString("rulenumber"), rule -> rule));
            for (String ruleNum : ruleNums) {
                DynamicObject rule = ruleMap.get(ruleNum);
                if (rule == null) {
                    continue;
                }
                // A listed rule must have both filter strings as JSON objects containing
                // conditionList and resultList; they are parsed without a null check.
                String conditions = rule.getString("filtercondition"),
                        results = rule.getString("filterresult");
                String newConditions = correctRuleOrTargetCondition(conditions, correctDataMap);
                rule.set("filtercondition", newConditions);
                String newResults = correctResult(results, correctDataMap);
                rule.set("filterresult", newResults);
            }
        });
        return policyMap.values().stream().collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    /**
     * Corrects base-data references in the body rows of the listed policies' decision tables. Each
     * condition and result column of a row holds a string field map, which is changed in place and
     * then written back as the new tablebody string.
     */
    private DynamicObjectCollection correctDecisionTabCol(Set<String> decisionTabs,
                                                          Map<String, List<RuleImpCorrectData>> correctDataMap,
                                                          Map<String, DynamicObject> decisionTabMap) {
        decisionTabs.forEach(policyNum -> {
            DynamicObject decisionTabDy = decisionTabMap.get(policyNum);
            if (decisionTabDy == null) {
                return;
            }
            String bodyStr = decisionTabDy.getString("tablebody");
            List<DecisionTableBodyInfo> bodyInfoList = SerializationUtils.fromJsonStringToList(bodyStr, DecisionTableBodyInfo.class);
            for (DecisionTableBodyInfo bodyInfo : bodyInfoList) {
                Map<String, Map<String, String>> conditionMap = bodyInfo.getConditionValue();
                Map<String, Map<String, String>> resultMap = bodyInfo.getResultValue();
                // Each body row must have non-null condition and result maps, and every column's
                // field map must be modifiable, because it is cleared and refilled.
                conditionMap.values().forEach(fieldMap -> this.handleRefBaseData(fieldMap, correctDataMap));
                resultMap.values().forEach(fieldMap -> this.handleRefBaseData(fieldMap, correctDataMap));
            }
            // The body is serialized again here. transferDecisionTabToDesignRule runs later and
            // reads this corrected string.
            decisionTabDy.set("tablebody", SerializationUtils.toJsonString(bodyInfoList));
        });

        return decisionTabMap.values().stream().collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    @SuppressWarnings("unused")
    private void handleDecisionTabCorrect(Map<String, String> fieldMap, Map<String, List<RuleImpCorrectData>> correctDataMap) {
        String refEntityNum = fieldMap.get("refEntityNum"),
                refBaseDataNum = fieldMap.get("refBasedataNum");
        if (HRStringUtils.isNotEmpty(refEntityNum) && HRStringUtils.isNotEmpty(refBaseDataNum)) {
            List<RuleImpCorrectData> correctSet = correctDataMap.getOrDefault(refEntityNum, Lists.newArrayListWithCapacity(10));
            correctSet.stream().filter(data -> HRStringUtils.equals(data.getImportNumber(), refBaseDataNum))
                    .filter(data -> data.getCurrentId() != null && HRStringUtils.isNotEmpty(data.getCurrentId().toString()))
                    .findAny()
                    .ifPresent(data -> {
                        fieldMap.put("value", data.getCurrentId().toString());
                        fieldMap.put("displayValue", data.getCurrentName());
                        if (data.isAdminOrg()) {
                            fieldMap.put("objectId", data.getAdminOrgId().toString());
                            fieldMap.put("objectNumber", data.getCurrentId().toString());
                        }
                    });

            fieldMap.remove("refEntityNum");
            fieldMap.remove("refBasedataNum");
        }
    }

    /**
     * 将数据保存到正式表中
     */
    private void saveToFormalTab(DynamicObjectCollection sceneCol,
                                 DynamicObjectCollection targetCol,
                                 DynamicObjectCollection policyCol,
                                 DynamicObjectCollection decisionTabCol,
                                 Long importLogId,
                                 int batchNum) {
        // 存放新增和修改的规则
        Map<String, Set<Long>> addRuleIdMap = Maps.newHashMapWithExpectedSize(16);
        // 存放禁用的规则
        Map<String, Set<Long>> disableRuleIdMap = Maps.newHashMapWithExpectedSize(16);

        // 存放新增和修改的指标
        Map<String, Set<Long>> addTargetMap = Maps.newHashMapWithExpectedSize(16);
        // 存放删除的指标
        Map<String, Set<Long>> disableTargetMap = Maps.newHashMapWithExpectedSize(16);
        // requiresNew runs the four saves and the temporary-data cleanup of this batch in their
        // own transaction, separate from any transaction the caller holds.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 处理场景数据
            if (sceneCol.size() > 0) {
                sceneImportService.save(sceneCol);
            }

            // 处理指标数据
            if (targetCol.size() > 0) {
                // The save calls fill the add and disable maps, keyed by knowledge-base key, that
                // are broadcast after the transaction.
                targetImportService.save(targetCol, addTargetMap, disableTargetMap);
            }

            // 处理规则数据
            if (policyCol.size() > 0) {
                policyImportService.save(policyCol, addRuleIdMap, disableRuleIdMap);
            }

            // 处理决策表数据
            if (decisionTabCol.size() > 0) {
                policyImportService.saveDecisionTab(decisionTabCol);
            }
            // 清除该轮导入留的临时数据
            helper.clearTmpData(importLogId, batchNum);
        } catch (Exception ex) {
            // The transaction is marked for rollback. The cause is logged and rethrown as a
            // KDBizException with code "500" and a localized message, which also stops the
            // caller's batch loop.
            txHandle.markRollback();
            LOGGER.error("brm_import_error: ", ex);
            helper.clearTmpData(importLogId, batchNum);
            throw new KDBizException(ex, new ErrorCode("500", ResManager.loadKDString("导入失败，请查日志分析。", "TempToFormalService_0", "hrmp-brm-business", new Object[0])), new Object[0]);
        } finally {
            // Ends the transaction on both paths, so the broadcasts below follow only a completed
            // save. An exception skips them.
            txHandle.close();
        }
        this.broadcastRules(addRuleIdMap, disableRuleIdMap);
        this.broadcastTargets(addTargetMap, disableTargetMap);
    }

    /**
     * 规则变更后广播，知识库重新加载规则信息
     *
     * @param addRuleIdMap     存放新增和修改的规则
     * @param disableRuleIdMap 存放禁用的规则
     */
    private void broadcastRules(Map<String, Set<Long>> addRuleIdMap, Map<String, Set<Long>> disableRuleIdMap) {

        // Removes ids that were also added or updated under the same key from the disable set, so
        // a rule is not both reloaded and removed. For example, disabled {1,2} and added {2,3}
        // leave disabled {1}. A key whose set becomes empty stays in the map.
        disableRuleIdMap.forEach((kbaseKey, delIds) -> {
            Set<Long> addIds = addRuleIdMap.get(kbaseKey);
            if (addIds != null && delIds != null) {
                delIds.removeAll(addIds);
            }
        });

        if (!addRuleIdMap.isEmpty()) {
            // One update message is sent per knowledge-base key, carrying that key's ids as JSON.
            // Removals are sent below as the whole map in one message.
            addRuleIdMap.forEach((kbaseKey, ids) ->
                MessageUtil.updateRules(kbaseKey, SerializationUtils.toJsonString(ids))
            );
        }

        if (!disableRuleIdMap.isEmpty()) {
            MessageUtil.removeRules(SerializationUtils.toJsonString(disableRuleIdMap));
        }
    }

    /**
     * 指标变更后广播，知识库重新加载指标信息
     *
     * @param addTargetMap    存放新增和修改的指标
     * @param deleteTargetMap 存放删除的指标
     */
    private void broadcastTargets(Map<String, Set<Long>> addTargetMap, Map<String, Set<Long>> deleteTargetMap) {

        // Unlike rules, target ids are not checked for overlap between the two maps. Each map goes
        // out whole as one JSON message.
        if (!addTargetMap.isEmpty()) {
            String newAndModifyIdStr = SerializationUtils.toJsonString(addTargetMap);
            MessageUtil.updateTargets(newAndModifyIdStr);
        }

        if (!deleteTargetMap.isEmpty()) {
            String deleteIdStr = SerializationUtils.toJsonString(deleteTargetMap);
            MessageUtil.removeTargets(deleteIdStr);
        }
    }

    /**
     * The JSON must contain a rosterList array. Only entries that carry refRosterNum are looked
     * at. The marker is removed whether or not a correction record matched, so an unmatched entry
     * keeps its original value and display value.
     */
    private String correctRosterCondition(String rosterConditionStr, List<RuleImpCorrectData> rosterCorrectDataSet) {
        JSONObject rosterCondition = JSON.parseObject(rosterConditionStr);
        JSONArray rosterList = rosterCondition.getJSONArray("rosterList");
        rosterList.forEach(rosterObj -> {
            JSONObject rosterJ = (JSONObject) rosterObj;
            String rosterNum = rosterJ.getString("refRosterNum");
            if (HRStringUtils.isEmpty(rosterNum)) {
                return;
            }
            if (rosterCorrectDataSet != null) {
                rosterCorrectDataSet.stream().filter(data -> HRStringUtils.equals(data.getImportNumber(), rosterNum))
                        .filter(data -> data.getCurrentId() != null && HRStringUtils.isNotEmpty(data.getCurrentId().toString()))
                        .findAny()
                        .ifPresent(data -> {
                            // The id is stored as the object returned by getCurrentId, not as a
                            // string as in the condition paths.
                            rosterJ.put("value", data.getCurrentId());
                            rosterJ.put("displayValue", data.getCurrentName());
                        });
            }
            rosterJ.remove("refRosterNum");
        });
        return rosterCondition.toJSONString();
    }

    /**
     * For each conditionList entry, a left-side target reference rewrites param and displayParam,
     * and a right-side reference rewrites value and displayValue. The entry then goes through
     * base-data correction. The input must parse to an object that has a conditionList array.
     */
    private String correctRuleOrTargetCondition(String conditionStr, Map<String, List<RuleImpCorrectData>> correctDataMap) {
        JSONObject condition = JSON.parseObject(conditionStr);
        JSONArray conditionList = condition.getJSONArray("conditionList");
        conditionList.forEach(conditionObj -> {
            JSONObject conditionJ = (JSONObject) conditionObj;
            String leftTargetNum = conditionJ.getString("leftTargetNum");
            List<RuleImpCorrectData> targetCorrectSet = correctDataMap.getOrDefault("brm_target", Lists.newArrayListWithCapacity(10));
            if (HRStringUtils.isNotEmpty(leftTargetNum) && targetCorrectSet != null) {
                String targetParamStr = conditionJ.getString("param");
                // Keeps the part of the old param up to its last underscore. For example, "a_b_12"
                // with corrected id 34 becomes "a_b_34". param must be non-null whenever
                // leftTargetNum is set.
                String targetIdPrefix = this.getTargetIdPrefix(targetParamStr);
                targetCorrectSet.stream().filter(data -> HRStringUtils.equals(data.getImportNumber(), leftTargetNum))
                        .filter(data -> data.getCurrentId() != null && HRStringUtils.isNotEmpty(data.getCurrentId().toString()))
                        .findAny()
                        .ifPresent(data -> {
                            conditionJ.put("param", targetIdPrefix + data.getCurrentId());
                            conditionJ.put("displayParam", data.getCurrentName());
                        });
                // The marker is dropped even without a match, so an unmatched left side keeps its
                // original param.
                conditionJ.remove("leftTargetNum");
            }
            String rightTargetNum = conditionJ.getString("rightTargetNum");
            if (HRStringUtils.isNotEmpty(rightTargetNum) && targetCorrectSet != null) {
                String targetParamStr = conditionJ.getString("value");
                // As on the left side, value must be non-null when rightTargetNum is set, and its
                // prefix through the last underscore is kept.
                String targetIdPrefix = this.getTargetIdPrefix(targetParamStr);
                targetCorrectSet.stream().filter(data -> HRStringUtils.equals(data.getImportNumber(), rightTargetNum))
                        .filter(data -> data.getCurrentId() != null && HRStringUtils.isNotEmpty(data.getCurrentId().toString()))
                        .findAny()
                        .ifPresent(data -> {
                            conditionJ.put("value", targetIdPrefix + data.getCurrentId());
                            conditionJ.put("displayValue", data.getCurrentName());
                        });
                conditionJ.remove("rightTargetNum");
            }
            // A single entry can carry both a target reference and a base-data reference, so this
            // runs after the target rewrites.
            this.handleRefBaseData(conditionJ, correctDataMap);

        });

        return condition.toJSONString();
    }

    /**
     * 处理基础数据的刷新的问题
     */
    private void handleRefBaseData(Map<String, String> fieldMap, Map<String, List<RuleImpCorrectData>> correctDataMap) {
        // Wraps the string map in a JSONObject so the JSON variant can be reused, then copies the
        // result back into the same map instance. This way the decision-table body objects held by
        // the caller see the changes.
        Map<String, Object> newFieldMap = Maps.newHashMapWithExpectedSize(fieldMap.size());
        fieldMap.forEach(newFieldMap::put);
        JSONObject jsonObject = new JSONObject(newFieldMap);
        this.handleRefBaseData(jsonObject, correctDataMap);
        @SuppressWarnings("unchecked")
        Map<String, String> map = JSONObject.parseObject(jsonObject.toJSONString(), Map.class);
        // Clearing before putAll makes the removed refEntityNum and refBasedataNum keys disappear
        // from the caller's map as well.
        fieldMap.clear();
        fieldMap.putAll(map);
    }

    /**
     * 处理基础数据的刷新的问题
     */
    private void handleRefBaseData(JSONObject conditionJ, Map<String, List<RuleImpCorrectData>> correctDataMap) {
        // Runs only when both markers are present; entries without them are left unchanged.
        String refEntityNum = conditionJ.getString("refEntityNum"),
                refBaseDataNum = conditionJ.getString("refBasedataNum");
        if (HRStringUtils.isNotEmpty(refEntityNum) && HRStringUtils.isNotEmpty(refBaseDataNum)) {
            // With no correction records for this entity, every number falls back to its original
            // value at the same position.
            List<RuleImpCorrectData> correctSet = correctDataMap.getOrDefault(refEntityNum, Lists.newArrayListWithCapacity(1));
            StringBuilder idSb = new StringBuilder();
            StringBuilder nameSb = new StringBuilder();
            StringBuilder adminOrgIdSb = new StringBuilder();
            this.correctRefBaseData(conditionJ, refBaseDataNum, correctSet, idSb, nameSb, adminOrgIdSb, "");
            // The markers are removed before the result is checked, so an entry that yields no ids
            // keeps its original value and display value but loses its markers.
            conditionJ.remove("refEntityNum");
            conditionJ.remove("refBasedataNum");
            if (idSb.length() == 0) {
                return;
            }

            // Removes the trailing comma that correctRefBaseData adds after each entry, for
            // example "99,12," becomes "99,12".
            String idStr = idSb.substring(0, idSb.length() - 1),
                    nameStr = nameSb.substring(0, nameSb.length() - 1);
            conditionJ.put("value", idStr);
            conditionJ.put("displayValue", nameStr);
            // The operator may sit under either "operators" or "opt". Only when neither key is
            // is_or_isSub does objectId take the ids and objectNumber take the struct numbers.
            // When objectId is absent, both keys are left as they are. Otherwise objectId gets the
            // admin org ids and objectNumber gets the structured numbers.
            if (!HRStringUtils.equals(conditionJ.getString("operators"), "is_or_isSub") && !HRStringUtils.equals(conditionJ.getString("opt"), "is_or_isSub")) {
                if (StringUtils.isNotEmpty(conditionJ.getString("objectId"))) {
                    List<String> idStrList = Lists.newArrayList(idStr.split(","));
                    // Every entry of idStr must parse as a long, or parseLong throws. The struct
                    // numbers are joined in the order of the returned map's values.
                    List<Long> idList = idStrList.stream().map(Long::parseLong).collect(Collectors.toList());
                    Map<String, String> result = RuleEngineHelper.getStructNumber(idList);
                    String structNum = StringUtils.join(result.values().toArray(), ",");
                    conditionJ.put("objectId", idStr);
                    conditionJ.put("objectNumber", structNum);
                }
            } else {
                // adminOrgIdSb holds the admin org ids of matched numbers and the original
                // objectId entries of unmatched ones, with its trailing comma stripped.
                if (adminOrgIdSb.length() > 0) {
                    conditionJ.put("objectId", adminOrgIdSb.substring(0, adminOrgIdSb.length() - 1));
                }
                conditionJ.put("objectNumber", idStr);
            }
        }
    }

    /**
     * The input must parse to an object that has a resultList array. Only entries with both
     * markers are rewritten. The value and display value change only when at least one id was
     * collected, and the markers are removed either way.
     */
    private String correctResult(String resultStr, Map<String, List<RuleImpCorrectData>> correctDataMap) {
        JSONObject result = JSON.parseObject(resultStr);
        JSONArray resultList = result.getJSONArray("resultList");
        resultList.forEach(resultObj -> {
            JSONObject resultJ = (JSONObject) resultObj;
            String refEntityNum = resultJ.getString("refEntityNum"),
                    refBaseDataNum = resultJ.getString("refBasedataNum");
            String valueType = resultJ.getString("valueType");
            StringBuilder targetIdPrefix = new StringBuilder();
            // For a matching valueType, value must be non-null. Its prefix through the last
            // underscore is put in front of each corrected id, while unmatched entries keep their
            // original text.
            if (TARGET_TYPE.equals(valueType)) {
                String targetParamStr = resultJ.getString("value");
                targetIdPrefix.append(this.getTargetIdPrefix(targetParamStr));
            }
            if (HRStringUtils.isNotEmpty(refEntityNum) && HRStringUtils.isNotEmpty(refBaseDataNum)) {
                List<RuleImpCorrectData> correctSet = correctDataMap.getOrDefault(refEntityNum, Lists.newArrayListWithCapacity(10));
                StringBuilder idSb = new StringBuilder();
                StringBuilder nameSb = new StringBuilder();
                // No admin org builder is passed, so objectId of a result entry is never changed
                // here.
                this.correctRefBaseData(resultJ, refBaseDataNum, correctSet, idSb, nameSb, null, targetIdPrefix.toString());
                if (idSb.length() > 0) {
                    String idStr = idSb.substring(0, idSb.length() - 1),
                            nameStr = nameSb.substring(0, nameSb.length() - 1);
                    resultJ.put("value", idStr);
                    resultJ.put("displayValue", nameStr);
                }
                resultJ.remove("refEntityNum");
                resultJ.remove("refBasedataNum");
            }
        });
        return result.toJSONString();
    }

    /**
     * Rewrites a comma-separated reference field position by position: the i-th import number
     * lines up with the i-th entry of value, displayValue and objectId. A matched number takes the
     * corrected id (an admin org's structured number under is_or_isSub, its id otherwise), prefixed
     * with targetIdPrefix, and its current name. An unmatched number keeps
     * its original value and name at the same index, and is dropped if value has fewer entries.
     * For example, refBasedataNum "A,B" with value "11,12", where A is corrected to 99, gives
     * "99,12,". Every output entry ends in a trailing comma that the caller strips. displayValue
     * must be non-null, and names and objectIds must have at least as many entries as values.
     */
    private void correctRefBaseData(JSONObject json, String refBaseDataNum, List<RuleImpCorrectData> correctSet, StringBuilder idSb, StringBuilder nameSb, StringBuilder adminOrgIdSb, String targetIdPrefix) {
        // The three strings are split on commas and indexed by the same position i.
        String[] refBaseDataNums = refBaseDataNum.split(",");
        String originNameStr = json.getString("displayValue");
        String[] names = originNameStr.split(",");
        String originValueStr = json.getString("value");
        String[] values = originValueStr.split(",");
        String objectId = json.getString("objectId");
        String[] objectIds = null;
        if (HRStringUtils.isNotEmpty(objectId)) {
            objectIds = objectId.split(",");
        }
        // The operator may sit under either key; either one equal to is_or_isSub selects the
        // current id over the admin org id below.
        boolean isSub = HRStringUtils.equals(json.getString("operators"), "is_or_isSub") || HRStringUtils.equals(json.getString("opt"), "is_or_isSub");
        int i = 0;
        for (String baseDataNum : refBaseDataNums) {
            Optional<RuleImpCorrectData> dataOptional = correctSet.stream().filter(data -> HRStringUtils.equals(data.getImportNumber(), baseDataNum))
                    .filter(data -> data.getCurrentId() != null && HRStringUtils.isNotEmpty(data.getCurrentId().toString()))
                    .findAny();
            if (dataOptional.isPresent()) {
                RuleImpCorrectData data = dataOptional.get();
                idSb.append(targetIdPrefix).append(isSub || data.getAdminOrgId() == null ? data.getCurrentId() : data.getAdminOrgId()).append(',');
                nameSb.append(dataOptional.get().getCurrentName()).append(',');
                // An entry is added only for matches that have an admin org id, so this builder
                // can hold fewer entries than idSb.
                if (adminOrgIdSb != null && dataOptional.get().getAdminOrgId() != null) {
                    adminOrgIdSb.append(dataOptional.get().getAdminOrgId()).append(',');
                }
            } else if (values.length > i) {
                idSb.append(values[i]).append(',');
                nameSb.append(names[i]).append(',');
                if (adminOrgIdSb != null && objectIds != null) {
                    adminOrgIdSb.append(objectIds[i]).append(',');
                }
            }
            // The position advances for every number, including dropped ones, so later numbers
            // stay aligned with their original entries.
            i++;
        }
    }

    /**
     * 将决策表的数据转换到设计态规则表
     */
    private void transferDecisionTabToDesignRule(DynamicObjectCollection decisionTabCol, Map<String, DynamicObject> policyMap) {
        // Each table's policyid must still be the policy object set in buildDecisionTab; it is
        // read for the policy number and then replaced by the policy's id.
        for (DynamicObject decisionTabDy : decisionTabCol) {
            String policyNum = decisionTabDy.getDynamicObject("policyid").getString("number");
            String headStr = decisionTabDy.getString("tablehead");
            String bodyStr = decisionTabDy.getString("tablebody");
            // After this line policyid holds a long, so a second pass over the same collection
            // would fail at the getDynamicObject call above.
            decisionTabDy.set("policyid", decisionTabDy.getDynamicObject("policyid").getLong("id"));
            decisionTabDy.set("tablehead", headStr);
            decisionTabDy.set("tablebody", bodyStr);

            DecisionTableInfo tableInfo = new DecisionTableInfo();
            if (HRStringUtils.isNotEmpty(headStr)) {
                DecisionTableHeadInfo headInfo = SerializationUtils.fromJsonString(headStr, DecisionTableHeadInfo.class);
                tableInfo.setTableHead(headInfo);
            }

            if (HRStringUtils.isNotEmpty(bodyStr)) {
                List<DecisionTableBodyInfo> bodyInfoList = SerializationUtils.fromJsonStringToList(bodyStr, DecisionTableBodyInfo.class);
                tableInfo.setTableBody(bodyInfoList);
                // Writes the rules built from the table into the policy object from policyMap.
                // That is the same instance saved through policyCol, so the rules are stored with
                // the policy. A table with a head but no body is not converted.
                RuleTransferUtil.decisionTable2RuleForImport(policyMap.get(policyNum), tableInfo);
            }
        }
    }

    /**
     * Returns everything up to and including the last underscore. For example, "a_b_12" gives
     * "a_b_", and a string with no underscore gives "". A null argument throws.
     */
    private String getTargetIdPrefix(String targetIdStr) {
        return targetIdStr.substring(0, targetIdStr.lastIndexOf('_') + 1);
    }
}
