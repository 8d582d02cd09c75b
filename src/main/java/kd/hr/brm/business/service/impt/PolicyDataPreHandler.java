/*
 * Fills a shared map, allPreData, with reference data that policy-import rows need, so that later
 * steps can read it without their own queries. queryAllDataBeforeImport scans the parsed rows by
 * their "sheetNum". Target and policy rows add the business-unit, app and scene numbers they use,
 * and the scene pass then queries the collected scene numbers. Each cache is merged into any map
 * already stored under the same key, and only numbers missing from the cache are queried, apart
 * from scene numbers from target and policy rows and policy ids. This makes repeated calls over
 * later batches add to the cache rather than replace it. Keys that no query touched are set to
 * empty collections.
 */
package kd.hr.brm.business.service.impt;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.hr.brm.business.servicehelper.PolicyImportServiceHelper;
import kd.hr.brm.business.web.SceneServiceHelper;
import kd.hr.brm.common.enums.PolicyImportEntityEnum;
import kd.hr.hbp.common.util.HRStringUtils;

public class PolicyDataPreHandler {

    /**
     * One helper instance is shared by all static methods and therefore by all callers.
     */
    private static final PolicyImportServiceHelper IMPORT_HELPER = new PolicyImportServiceHelper();

    /**
     * 预先加载所有的指标、规则信息
     *
     * @param allPreData 所有需要的预加载信息
     */
    public static void queryAllPolicyAndTargetName(Map<String, Object> allPreData) {
        // Loads every target name and policy name into lists, replacing any lists already stored
        // under "targetNames" and "policyNames".
        DynamicObject[] targetNameCol = IMPORT_HELPER.queryAllTargetNames();
        List<DynamicObject> targetNames = new ArrayList<>(targetNameCol.length);
        Collections.addAll(targetNames, targetNameCol);
        DynamicObject[] policyNameCol = IMPORT_HELPER.queryAllPolicyNames();
        List<DynamicObject> policyNames = new ArrayList<>(policyNameCol.length);
        Collections.addAll(policyNames, policyNameCol);
        allPreData.put("targetNames", targetNames);
        allPreData.put("policyNames", policyNames);
    }

    /**
     * 预先加载导入所需的所有数据
     *
     * @param allPreData 所有需要的预加载信息
     * @param rowdatas   解析到的所有的实体
     */
    public static void queryAllDataBeforeImport(Map<String, Object> allPreData, List<ImportBillData> rowdatas) {
        // 核算组织编号
        Set<String> queryBuNums = Sets.newHashSetWithExpectedSize(16);
        // 业务应用编号
        Set<String> queryAppNums = Sets.newHashSetWithExpectedSize(16);
        // 场景方案编号
        Set<String> querySceneNums = Sets.newHashSetWithExpectedSize(16);
        // 预先加载指标信息
        collectTargetData(rowdatas, queryBuNums, queryAppNums, querySceneNums, allPreData);
        // 预先加载规则主信息
        collectPolicyData(rowdatas, queryBuNums, queryAppNums, querySceneNums, allPreData);
        // 预先加载所有场景方案信息
        collectSceneData(querySceneNums, allPreData, rowdatas);

        // BU and app lookups run once, after both collect passes have added their numbers, so
        // target rows and policy rows share one query each.
        if (!queryBuNums.isEmpty()) {
            // A map from an earlier call is reused and extended; otherwise a new map is created
            // and stored.
            Map<String, Long> buIdMap = (Map<String, Long>) allPreData.getOrDefault("createBu", Maps.newHashMapWithExpectedSize(16));
            buIdMap.putAll(IMPORT_HELPER.queryBuByNumber(queryBuNums));
            allPreData.put("createBu", buIdMap);
        } else {
            // When nothing was queried, an existing map is kept as it is and an empty one is
            // stored only if none exists.
            allPreData.putIfAbsent("createBu", Maps.newHashMapWithExpectedSize(16));
        }
        if (!queryAppNums.isEmpty()) {
            Map<String, String> appMap = (Map<String, String>) allPreData.getOrDefault("app", Maps.newHashMapWithExpectedSize(16));
            appMap.putAll(IMPORT_HELPER.queryAppByNumber(queryAppNums));
            allPreData.put("app", appMap);
        } else {
            allPreData.putIfAbsent("app", Maps.newHashMapWithExpectedSize(16));
        }
    }

    /**
     * 预加载场景方案信息
     *
     * @param querySceneNums 需要查询的场景方案的编号
     * @param allPreData     所有需要的预加载信息
     * @param rowdatas       解析到的所有的实体
     */
    private static void collectSceneData(Set<String> querySceneNums, Map<String, Object> allPreData, List<ImportBillData> rowdatas) {
        // Reads scene rows, queries the scenes not yet cached together with the numbers already
        // collected, and then rebuilds the per-scene input and output parameter maps from every
        // cached scene.
        Map<String, DynamicObject> sceneMap = (Map<String, DynamicObject>) allPreData.getOrDefault("scene", Maps.newHashMapWithExpectedSize(16));
        Set<String> bdNumbers = (Set<String>) allPreData.getOrDefault("paramsObject", Sets.newHashSetWithExpectedSize(16));
        Set<String> queryBdNums = Sets.newHashSetWithExpectedSize(16);
        rowdatas.stream().map(ImportBillData::getData)
                .filter(row -> PolicyImportEntityEnum.SCENE.getValue().equals(row.getString("sheetNum")))
                .map(row -> row.getJSONObject("data"))
                .forEach(data -> {
                    String sceneNum = data.getString("number");
                    // Scene numbers added earlier by target and policy rows are queried without a
                    // cache check; only numbers from scene rows are filtered here.
                    if (!sceneMap.containsKey(sceneNum)) {
                        querySceneNums.add(sceneNum);
                    }
                    String paramObj = data.getString("paramobject");
                    // Empty parameter-object values are skipped, and values already in the
                    // "paramsObject" set are not queried again.
                    if (HRStringUtils.isNotEmpty(paramObj) && !bdNumbers.contains(paramObj)) {
                        queryBdNums.add(paramObj);
                    }
                });
        if (!querySceneNums.isEmpty()) {
            SceneServiceHelper sceneHelper = new SceneServiceHelper();
            sceneMap.putAll(sceneHelper.queryScenesByNumber(querySceneNums));
            allPreData.put("scene", sceneMap);
        } else {
            allPreData.putIfAbsent("scene", Maps.newHashMapWithExpectedSize(16));
        }
        Map<String, DynamicObjectCollection> sceneInputParamMap = (Map<String, DynamicObjectCollection>) allPreData.getOrDefault("sceneInputParams", Maps.newHashMapWithExpectedSize(16));
        // Runs over all cached scenes, not only new ones, so scenes from earlier calls have their
        // entries refreshed from the same scene objects.
        sceneMap.forEach((sceneNum, sceneDy) -> sceneInputParamMap.put(sceneNum, sceneDy.getDynamicObjectCollection("sceneinputparams")));
        allPreData.put("sceneInputParams", sceneInputParamMap);
        allPreData.putIfAbsent("sceneInputParams", Maps.newHashMapWithExpectedSize(16));
        Map<String, DynamicObjectCollection> sceneOutputParamMap = (Map<String, DynamicObjectCollection>) allPreData.getOrDefault("sceneOutputParams", Maps.newHashMapWithExpectedSize(16));
        sceneMap.forEach((sceneNum, sceneDy) -> sceneOutputParamMap.put(sceneNum, sceneDy.getDynamicObjectCollection("sceneoutputparams")));
        allPreData.put("sceneOutputParams", sceneOutputParamMap);
        allPreData.putIfAbsent("sceneOutputParams", Maps.newHashMapWithExpectedSize(16));
        if (!queryBdNums.isEmpty()) {
            // The numbers returned by queryEntitySetByNumber are added to the set, so later calls
            // skip them.
            bdNumbers.addAll(IMPORT_HELPER.queryEntitySetByNumber(queryBdNums));
            allPreData.put("paramsObject", bdNumbers);
        } else {
            allPreData.putIfAbsent("paramsObject", Sets.newHashSetWithExpectedSize(16));
        }
    }

    /**
     * 预加载指标信息，指标信息在同一个sheet中，会给出场景方案编号、核算组织编号、业务应用编号
     *
     * @param rowdatas       解析到的所有的实体
     * @param queryBuNums    需要查询的核算组织的编号
     * @param queryAppNums   需要查询的应用的编号
     * @param querySceneNums 需要查询的场景方案的编号
     * @param allPreData     所有需要的预加载信息
     */
    private static void collectTargetData(List<ImportBillData> rowdatas, Set<String> queryBuNums, Set<String> queryAppNums, Set<String> querySceneNums, Map<String, Object> allPreData) {
        // Reads target rows, queries targets not yet cached, and adds each row's BU, app and scene
        // numbers to the shared query sets.
        Map<String, DynamicObject> targetMap = (Map<String, DynamicObject>) allPreData.getOrDefault("target", Maps.newHashMapWithExpectedSize(16));
        // These BU and app maps are read only to skip numbers already cached; this method does not
        // store them.
        Map<String, Long> createBuMap = (Map<String, Long>) allPreData.getOrDefault("createBu", Maps.newHashMapWithExpectedSize(16));
        Map<String, String> appNumMap = (Map<String, String>) allPreData.getOrDefault("app", Maps.newHashMapWithExpectedSize(16));
        Set<String> queryTargetNumSet = Sets.newHashSetWithExpectedSize(16);
        rowdatas.stream().map(ImportBillData::getData)
                .filter(row -> PolicyImportEntityEnum.TARGET.getValue().equals(row.getString("sheetNum")))
                .map(row -> row.getJSONObject("data"))
                .forEach(data -> {
                    String targetNum = data.getString("number");
                    if (!targetMap.containsKey(targetNum)) {
                        queryTargetNumSet.add(targetNum);
                    }
                    // A BU or app number that is not in the cache is queued, even when it is null
                    // or repeats across rows; the sets remove duplicates.
                    String buNum = data.getString("bu_number");
                    if (!createBuMap.containsKey(buNum)) {
                        queryBuNums.add(buNum);
                    }
                    String appNum = data.getString("bizapp_number");
                    if (!appNumMap.containsKey(appNum)) {
                        queryAppNums.add(appNum);
                    }
                    String sceneNum = data.getString("scene_number");
                    // Added without a cache check; collectSceneData queries every number in this
                    // set.
                    querySceneNums.add(sceneNum);
                });
        Set<Long> targetIds = Sets.newHashSetWithExpectedSize(16);
        Map<String, DynamicObject> targetDyMap = Maps.newHashMapWithExpectedSize(16);
        // When every target number is already cached, targetIds stays empty and the reference step
        // below is skipped.
        if (!queryTargetNumSet.isEmpty()) {
            targetDyMap = IMPORT_HELPER.queryTargetByNumber(queryTargetNumSet);
            targetMap.putAll(targetDyMap);
            allPreData.put("target", targetMap);
            // Only targets fetched in this call are checked for references; they are added to the
            // "refTargetReturnTypeMap" of earlier calls.
            targetIds = targetDyMap.values().stream().map(targetDy -> targetDy.getLong("id"))
                    .collect(Collectors.toSet());
        }
        // 记录被引用指标的返回值类型
        if (!targetIds.isEmpty()) {
            // queryTargetRef returns target numbers; each new target whose number appears there
            // has its "returntype" stored under that number.
            Set<String> refTargetNums = IMPORT_HELPER.queryTargetRef(targetIds);
            Map<String, String> refTargetReturnTypeMap = (Map<String, String>) allPreData.getOrDefault("refTargetReturnTypeMap", Maps.newHashMapWithExpectedSize(16));
            targetDyMap.forEach((num, dy) -> {
                if (refTargetNums.contains(num)) {
                    refTargetReturnTypeMap.put(num, dy.getString("returntype"));
                }
            });
            allPreData.put("refTargetReturnTypeMap", refTargetReturnTypeMap);
        }
    }

    /**
     * 预加载规则主信息
     *
     * @param rowdatas       解析到的所有的实体
     * @param queryBuNums    需要查询的核算组织的编号
     * @param queryAppNums   需要查询的应用的编号
     * @param querySceneNums 需要查询的场景方案的编号
     * @param allPreData     所有需要的预加载信息
     */
    private static void collectPolicyData(List<ImportBillData> rowdatas, Set<String> queryBuNums, Set<String> queryAppNums, Set<String> querySceneNums,
                                          Map<String, Object> allPreData) {
        // Reads policy-edit rows and BU-entry rows, queries policies not yet cached, and loads
        // policy numbers for any ids the rows give.
        Map<String, DynamicObject> policyMap = (Map<String, DynamicObject>) allPreData.getOrDefault("policy", Maps.newHashMapWithExpectedSize(16));
        Map<String, Long> createBuMap = (Map<String, Long>) allPreData.getOrDefault("createBu", Maps.newHashMapWithExpectedSize(16));
        Map<String, String> appNumMap = (Map<String, String>) allPreData.getOrDefault("app", Maps.newHashMapWithExpectedSize(16));
        Map<String, String> policyIdNumMap = (Map<String, String>) allPreData.getOrDefault("policyIdNumKey", Maps.newHashMapWithExpectedSize(16));
        Set<String> queryPolicyNums = Sets.newHashSetWithExpectedSize(16);
        Set<String> queryPolicyIds = Sets.newHashSetWithExpectedSize(16);
        rowdatas.stream().map(ImportBillData::getData)
                .filter(row -> PolicyImportEntityEnum.POLICY_EDIT.getValue().equals(row.getString("sheetNum")))
                .map(row -> row.getJSONObject("data"))
                .forEach(data -> {
                    // Only non-empty ids are collected, and they are not checked against
                    // "policyIdNumKey", so ids seen in earlier calls are queried again.
                    String policyId = data.getString("id");
                    if (StringUtils.isNotEmpty(policyId)) {
                        queryPolicyIds.add(policyId);
                    }
                    String policyNum = data.getString("number");
                    if (!policyMap.containsKey(policyNum)) {
                        queryPolicyNums.add(policyNum);
                    }
                    // Policy rows give their BU number under "createbu" and their app number under
                    // "bizappid_number", not the keys used by target rows.
                    String buNum = data.getString("createbu");
                    if (!createBuMap.containsKey(buNum)) {
                        queryBuNums.add(buNum);
                    }
                    String appNum = data.getString("bizappid_number");
                    if (!appNumMap.containsKey(appNum)) {
                        queryAppNums.add(appNum);
                    }
                    String sceneNum = data.getString("scene_number");
                    querySceneNums.add(sceneNum);
                });
        // 核算组织
        queryBuNums.addAll(rowdatas.stream().map(ImportBillData::getData)
                .filter(row -> PolicyImportEntityEnum.POLICY_ENTRY_BU.getValue().equals(row.getString("sheetNum")))
                .map(row -> row.getJSONObject("data"))
                .map(data -> data.getString("number"))
                .filter(buNum -> !createBuMap.containsKey(buNum))
                .collect(Collectors.toSet()));
        if (!queryPolicyNums.isEmpty()) {
            Map<String, DynamicObject> policyDyMap = IMPORT_HELPER.queryPolicyByNumber(queryPolicyNums);
            policyMap.putAll(policyDyMap);
            allPreData.put("policy", policyMap);
            // Decision-table contents are loaded only for newly queried policies whose policytype
            // is "decision_table"; they are added to the "decisionTab" of earlier calls.
            Set<Long> decisionTabIds = policyDyMap.values().stream()
                    .filter(policyDy -> HRStringUtils.equals(policyDy.getString("policytype"), "decision_table"))
                    .map(policyDy -> policyDy.getLong("id")).collect(Collectors.toSet());
            // Decision-table data is merged into any map from earlier calls and keyed by policy id
            // rather than number.
            Map<Long, DynamicObject> decisionTabMap = (Map<Long, DynamicObject>) allPreData.getOrDefault("decisionTab", Maps.newHashMapWithExpectedSize(16));
            decisionTabMap.putAll(IMPORT_HELPER.queryDecisionTabMap(decisionTabIds));
            allPreData.put("decisionTab", decisionTabMap);
        }
        if (!queryPolicyIds.isEmpty()) {
            // The map returned by queryPolicyById is merged into "policyIdNumKey"; this map is
            // only stored when at least one id was found.
            Map<String, String> policyIdNumQuery = IMPORT_HELPER.queryPolicyById(queryPolicyIds);
            policyIdNumMap.putAll(policyIdNumQuery);
            allPreData.put("policyIdNumKey", policyIdNumMap);
        }
    }
}
