package kd.hr.brm.business.service.export;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.infos.DecisionConditionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.business.service.impt.DecisionTabImportUtil;
import kd.hr.brm.common.constants.PolicyImportConstants;
import kd.hr.brm.common.enums.ParamTypeEnum;
import kd.hr.brm.common.model.RuleImpCorrectData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 规则导入导出时，基础数据和对象参数的内码与编码转换 <br/>
 */
public class RuleExportTransferIdUtil implements PolicyImportConstants {

    /**
     * Entity under which roster values are collected and placeholdered, both in the id map and in
     * correct-data records.
     */
    private static final String ROSTER_ENTITY = "brm_special_list";
    /**
     * Separator inside every placeholder; String.replace and the concatenations treat it as a
     * literal character, not a regex.
     */
    private static final String SPLIT = "|";
    /**
     * A valueType of "3" marks a condition value or result that refers to a target, which is
     * collected under brm_target.
     */
    private static final String TARGET_TYPE = "3";
    /**
     * A valueType of "2" on a DYNAMICOBJECT parameter marks a base-data value that must be
     * placeholdered and resolved.
     */
    private static final String VAL_TYPE = "2";
    /**
     * Returned by getIdRealType; only the long kind changes how collected ids are bound in the
     * query filter.
     */
    private static final String ID_TYPE_STRING = "string";
    private static final String ID_TYPE_LONG = "long";

    /**
     * Set to true by transferIdToNumber and to false by parseNumberForCorrectData before any
     * parsing. When true, correct-data bookkeeping and the ref* JSON annotations are skipped,
     * getTargetFlag keeps only the text after the last underscore, and target placeholders get no
     * tenant/account prefix. It starts false, and transferIdToNumberForDecisionTab leaves it
     * untouched.
     */
    private boolean forExport;
    private static final Log LOGGER = LogFactory.getLog(RuleExportTransferIdUtil.class);
    /**
     * On import this default is replaced by the caller's set, so records created or updated here
     * land in the caller's collection. Lookups go through filterCorrectData by entity number plus
     * imported number.
     */
    private Set<RuleImpCorrectData> correctDataSet = Sets.newHashSetWithExpectedSize(16);

    /**
     * 导出时，解析策略中的基础数据和对象参数, 将内码重新转换为编码
     */
    public void transferIdToNumber(DynamicObject[] policyCol, DynamicObject[] targetCol,
                                   DynamicObject[] decisionTabCol){
        // Must be set before parseData, because the parse helpers read it to decide whether to
        // record correct data and how to form target flags and placeholders.
        this.forExport = true;
        Set<String> structNums = Sets.newHashSetWithExpectedSize(16);
        // With isExport true the null policy and rule filters are never read, so every policy,
        // rule and condition-group target is parsed, its JSON rewritten to placeholders, and its
        // raw ids gathered per entity.
        Map<String, Set<Object>> entityIdMap =  parseData(true, structNums, null, null,
                policyCol, targetCol);
        // 解析决策表参数
        parseDataForDecisionTab(decisionTabCol, entityIdMap, structNums, false);
        // Resolves the gathered ids to numbers and substitutes the placeholders in all three
        // arrays, including the decision-table bodies rewritten in the previous step.
        replaceIdToNumber(entityIdMap, structNums, policyCol, targetCol, decisionTabCol);
    }

    /**
     * 导入时，解析规则中的基础数据和对象参数, 将编码替换为id
     *
     * @param allCorrectDataSet
     * 		公共的规则冲突来源数据，包含所有需要检查并解决的冲突信息
     * @param currHandlePolicyNums
     *      当前处理的策略编码
     * @param currHandleRuleNumMap
     *      当前导入的规则编码, 适用于分步复制时只有部分规则数据
     * @param policyCol
     *      当前导入的策略
     * @param targetCol
     *      当前导入添加的targetCol
     */
    public void parseNumberForCorrectData(Set<RuleImpCorrectData> allCorrectDataSet, Set<String> currHandlePolicyNums,
                                          Map<String, Set<String>> currHandleRuleNumMap, DynamicObject[] policyCol,
                                          DynamicObject[] targetCol, DynamicObject[] decisionTabTmpCol){
        // Assigned before parsing so that every record created during this call goes into the
        // caller's shared set.
        this.correctDataSet = allCorrectDataSet;
        this.forExport = false;
        Set<String> structNums = Sets.newHashSetWithExpectedSize(16);
        // In import mode currHandlePolicyNums must be non-null, since parseData calls contains on
        // it for every policy. currHandleRuleNumMap must be non-null whenever a non-decision-table
        // policy has rules.
        Map<String, Set<Object>> entityNumMap = parseData(false, structNums, currHandlePolicyNums, currHandleRuleNumMap,
                policyCol, targetCol);
        LOGGER.info("RuleExportTransferIdUtil.parseNumberForCorrectData.entityNumMap:{}", entityNumMap);
        // isTemp true: temporary import rows hold the policy number as plain text in "policynum"
        // rather than through a policyid reference.
        parseDataForDecisionTab(decisionTabTmpCol, entityNumMap, structNums, true);
        // Resolves the collected numbers to ids and fills found/matched data on the correct-data
        // records. Placeholders are substituted only in the handled policies and rules, but in
        // every target and decision-table row passed in.
        replaceNumberToId(entityNumMap, structNums, currHandlePolicyNums, currHandleRuleNumMap,
                policyCol, targetCol, decisionTabTmpCol);
        LOGGER.info("RuleExportTransferIdUtil.parseNumberForCorrectData.correctDataSet:{}", allCorrectDataSet);
    }

    /**
     * 导出时，解析决策表中的基础数据和对象参数, 将内码重新转换为编码
     */
    public void transferIdToNumberForDecisionTab(List<DecisionTableBodyInfo> dataInfoList, Map<String, Map<Long, String>> headMap) {
        // Unlike transferIdToNumber, this path never builds placeholders: numbers are written
        // straight into each cell's "value", so the body objects the caller passed are modified in
        // place.
        Set<String> orgStructureNums = Sets.newHashSetWithExpectedSize(16);
        Map<String, Set<Object>> entityIdMap = parseDecisionTab(dataInfoList, headMap, orgStructureNums);
        Map<String, String> numberMap = queryNumberByIdForDecisionTab(entityIdMap, orgStructureNums);
        replaceIdToNumForDecisionTab(dataInfoList, headMap, numberMap);
    }

    /**
     * 查询出全部编码信息
     *
     * @param entityIdMap [实体编码,id集合]
     */
    private Map<String, String> queryNumberByIdForDecisionTab(Map<String, Set<Object>> entityIdMap, Set<String> orgStructureNums) {
        Map<String, String> numberMap = Maps.newHashMapWithExpectedSize(16);
        entityIdMap.forEach((entityNum, ids) -> {
            if (ids == null || ids.size() == 0) {
                return;
            }
            // Long-keyed entities need Long values in the "in" filter. Empty strings, which a
            // blank cell yields through "".split(","), are dropped first, so a blank cell
            // contributes no id.
            if (HRStringUtils.equals(getIdRealType(entityNum), ID_TYPE_LONG)) {
                ids = ids.stream().filter(id -> HRStringUtils.isNotEmpty(id.toString()))
                        .map(id -> Long.parseLong(id.toString())).collect(Collectors.toSet());
            }
            // queryNumberById adds "entity|id" keys, the same format doReplaceForDecisionTab
            // builds later for its lookups.
            queryNumberById(entityNum, ids, numberMap);
        });
        // Struct numbers from minimum-org-first cells resolve to current admin-org numbers under
        // admin-org placeholder keys.
        if (!orgStructureNums.isEmpty()) {
            queryAdminOrgNumber(orgStructureNums, numberMap);
        }
        return numberMap;
    }

    /**
     * 计算出全部需要编码数据
     */
    private Map<String, Set<Object>> parseDecisionTab(List<DecisionTableBodyInfo> dataInfoList, Map<String, Map<Long, String>> headMap, Set<String> orgStructureNums) {
        Map<String, Set<Object>> baseDataMap = Maps.newHashMapWithExpectedSize(16);
        // headMap must hold "condition" and "result" maps from head id to head number. Each body
        // cell key must be a numeric string present there, or Long.parseLong throws or a null head
        // number reaches getEntityNumForDecisionTab.
        Map<Long, String> conditionHeads = headMap.get("condition");
        Map<Long, String> resultHeads = headMap.get("result");
        for (DecisionTableBodyInfo decisionTableBodyInfo : dataInfoList) {
            Map<String, Map<String, String>> conditionMap = decisionTableBodyInfo.getConditionValue();
            Map<String, Map<String, String>> resultMap = decisionTableBodyInfo.getResultValue();
            conditionMap.forEach((id, fieldMap) -> {
                String headNum = conditionHeads.get(Long.parseLong(id));
                collectDecisionTabDataField(headNum, fieldMap, baseDataMap, orgStructureNums);
            });
            resultMap.forEach((id, fieldMap) -> {
                String headNum = resultHeads.get(Long.parseLong(id));
                collectDecisionTabDataField(headNum, fieldMap, baseDataMap, orgStructureNums);
            });
        }
        return baseDataMap;
    }

    /**
     * 根据优先级区分取出数据的逻辑
     */
    private void collectDecisionTabDataField(String headNum, Map<String, String> fieldMap, Map<String, Set<Object>> baseDataMap, Set<String> orgStructureNums) {
        // Only DYNAMICOBJECT and BASEDATA cells reference other data; cells of any other type add
        // nothing to either collection.
        String type = fieldMap.get("type");
        String isMinOrgFirst = fieldMap.get("isMinOrgFirst");
        if (!HRStringUtils.equals(type, ParamTypeEnum.DYNAMICOBJECT.getValue()) && !HRStringUtils.equals(type, ParamTypeEnum.BASEDATA.getValue())) {
            return;
        }
        // When isMinOrgFirst is "true" the cell value holds admin-org struct numbers; these are
        // collected separately and never under the head's entity.
        if (HRStringUtils.equals(isMinOrgFirst, "true")) {
            String numStr = fieldMap.get("value");
            String[] nums = numStr.split(",");
            orgStructureNums.addAll(Arrays.asList(nums));
        } else {
            String entityNum = getEntityNumForDecisionTab(headNum);
            // getOrDefault returns an unattached new set for an entity seen for the first time, so
            // the put below is what stores it.
            Set<Object> baseDataSet = baseDataMap.getOrDefault(entityNum, Sets.newHashSetWithExpectedSize(16));
            String idStr = getIdStr(fieldMap, entityNum);
            String[] ids = idStr.split(",");
            baseDataSet.addAll(Arrays.asList(ids));
            baseDataMap.put(entityNum, baseDataSet);
        }
    }

    /**
     * 按照优先级根据实体编码获取数据
     */
    private String getIdStr(Map<String, String> fieldMap, String entityNum) {
        // The objectId override applies only to haos_adminorghr cells whose isMinOrgFirst is
        // exactly "false" and whose objectId is non-empty. An absent flag or "true" keeps "value".
        String idStr = fieldMap.get("value");
        if ("haos_adminorghr".equals(entityNum) && "false".equals(fieldMap.get("isMinOrgFirst")) && HRStringUtils.isNotEmpty(fieldMap.get("objectId"))) {
            idStr = fieldMap.get("objectId");
        }
        return idStr;
    }

    /**
     * 替换全部编码
     */
    private void replaceIdToNumForDecisionTab(List<DecisionTableBodyInfo> dataInfoList, Map<String, Map<Long, String>> headMaps, Map<String, String> numberMap) {
        // Walks the same cells as parseDecisionTab, so the same requirements on head maps and
        // numeric cell keys hold here.
        Map<Long, String> conditionHeads = headMaps.get("condition");
        Map<Long, String> resultHeads = headMaps.get("result");
        for (DecisionTableBodyInfo decisionTableBodyInfo : dataInfoList) {
            Map<String, Map<String, String>> conditionMap = decisionTableBodyInfo.getConditionValue();
            Map<String, Map<String, String>> resultMap = decisionTableBodyInfo.getResultValue();
            conditionMap.forEach((id, fieldMap) -> {
                String headNum = conditionHeads.get(Long.parseLong(id));
                doReplaceForDecisionTab(fieldMap, headNum, numberMap);
            });
            resultMap.forEach((id, fieldMap) -> {
                String headNum = resultHeads.get(Long.parseLong(id));
                doReplaceForDecisionTab(fieldMap, headNum, numberMap);
            });
        }
    }

    /**
     * 根据类型判断取值
     */
    private void doReplaceForDecisionTab(Map<String, String> fieldMap, String headNum, Map<String, String> numberMap) {
        String type = fieldMap.get("type");
        if (HRStringUtils.equals(type, ParamTypeEnum.DYNAMICOBJECT.getValue()) || HRStringUtils.equals(type, ParamTypeEnum.BASEDATA.getValue())) {
            String entityNum = getEntityNumForDecisionTab(headNum);
            String idStr = getIdStr(fieldMap, entityNum);
            // A blank id string empties the cell value outright, because there is nothing to split
            // or look up.
            if (HRStringUtils.isEmpty(idStr)) {
                fieldMap.put("value", "");
                return;
            }
            String[] ids = idStr.split(",");
            StringBuilder numSb = new StringBuilder();
            for (String id : ids) {
                String num;
                // Minimum-org-first cells are looked up by admin-org placeholder, so the head's
                // entity is computed but not used for them. An id without an entry yields an empty
                // segment: ids "11,22" with only 11 mapped to "A01" give "A01,".
                if (HRStringUtils.equals(fieldMap.get("isMinOrgFirst"), "true")) {
                    num = numberMap.getOrDefault(getAdminOrgPlaceHolder(id), "");
                } else {
                    num = numberMap.getOrDefault(getBaseDataPlaceHolder(entityNum, id), "");
                }
                numSb.append(num).append(',');
            }
            // Drops the trailing comma. ids has at least one element here because idStr is
            // non-empty, so numSb is never empty.
            fieldMap.put("value", numSb.substring(0, numSb.length() - 1));
        }
    }

    /**
     * 因为解析表头head里的实体简单些，全部需要按照.解析，所以这边特殊处理
     */
    public String getEntityNumForDecisionTab(String headNum) {
        // Head numbers are dot-separated. With four segments, segment 1 names an entity and
        // segment 2 one of its fields, and the field's base-data entity is returned (null if the
        // field is not base data). Any other length returns segment 1, so "a.b.c" gives "b". Fewer
        // than two segments throws.
        String[] numSp = headNum.split("\\.");
        String keyNum;
        if (numSp.length == 4) {
            String entityNum = numSp[1];
            String fieldNum = numSp[2];
            keyNum = getBaseDataFiledEntityNum(entityNum, fieldNum);
        } else {
            keyNum = numSp[1];
        }
        return keyNum;
    }

    /**
     * 将基础数据和对象参数反解析后的占位符进行批量替换(导出)
     */
    private void replaceIdToNumber(Map<String, Set<Object>> entityIdMap, Set<String> structNums,
                                   DynamicObject[] policyCol, DynamicObject[] targetCol, DynamicObject[] decisionTabCol) {
        Map<String, String> idToNumberMap = Maps.newHashMapWithExpectedSize(16);
        entityIdMap.forEach((entityNum, ids) -> {
            if (ids == null || ids.size() == 0) {
                return;
            }
            // Each collected id of a long-keyed entity must parse as a long here, otherwise
            // NumberFormatException propagates out of the export.
            if (HRStringUtils.equals(getIdRealType(entityNum), ID_TYPE_LONG)) {
                ids = ids.stream().map(id -> Long.parseLong(id.toString())).collect(Collectors.toSet());
            }
            queryNumberById(entityNum, ids, idToNumberMap);
        });
        // 根据结构化编码查询组织编码
        Map<String, String> structNumToNumberMap = Maps.newHashMapWithExpectedSize(16);
        if (!structNums.isEmpty()) {
            queryAdminOrgNumber(structNums, structNumToNumberMap);
        }
        // Null policy and rule filters tell setReplace this is an export, so every policy and rule
        // is rewritten. longestFirst orders both maps by key length before substitution.
        setReplace(longestFirst(idToNumberMap), longestFirst(structNumToNumberMap), null,
                null, policyCol, targetCol, decisionTabCol);
    }

    private void queryStructNumByAdminOrgNum(Set<String> nums, Map<String, String> structNumToNumberMap) {
        // Import side of the admin-org mapping: imported org numbers resolve against
        // current-version rows to struct numbers, keyed by the admin-org placeholder of each
        // number.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorghr");
        DynamicObjectCollection resultCol = helper.queryOriginalCollection("id, number, structnumber, name",
                new QFilter[]{ new QFilter("number", "in", nums),
                        new QFilter("iscurrentversion", "=", "1") });
        // Used only to detect numbers without a current row; on duplicate numbers the merge keeps
        // the first row.
        Map<String, String> numToStructNumMap = resultCol.stream()
                .collect(Collectors.toMap(result -> result.getString("number"),
                        result -> result.getString("structnumber"), (k1, k2) -> k1));
        resultCol.forEach(resultDy -> structNumToNumberMap.put(
                getAdminOrgPlaceHolder(resultDy.get("number")), resultDy.getString("structnumber")));
        // Numbers without a current row map to an empty string, so their placeholders are erased
        // rather than left in the JSON.
        nums.forEach(number -> {
            if (!numToStructNumMap.containsKey(number)) {
                structNumToNumberMap.put(getAdminOrgPlaceHolder(number), "");
            }
        });
        Map<String, DynamicObject> resultMap = resultCol.stream()
                .collect(Collectors.toMap(result -> result.getString("number"), result -> result, (k1, k2) -> k1));
        // Each haos_adminorghr record whose imported number is in nums is flagged as admin org.
        // currentId receives the struct number and adminOrgId the row id. matched is true only
        // when the imported name equals the current name, and an unfound number sets both found
        // and matched false.
        nums.forEach(number -> {
            Optional<RuleImpCorrectData> correctData = correctDataSet.stream()
                    .filter(data -> HRStringUtils.equals(data.getEntityNum(), "haos_adminorghr")
                            && HRStringUtils.equals(data.getImportNumber(), number))
                    .findAny();
            correctData.ifPresent(data -> {
                data.setAdminOrg(true);
                DynamicObject result = resultMap.get(number);
                if (result == null) {
                    data.setMatched(false);
                    data.setFound(false);
                    return;
                }
                data.setFound(true);
                data.setCurrentId(result.getString("structnumber"));
                data.setAdminOrgId(result.get("id"));
                data.setCurrentName(result.getString("name"));
                data.setCurrentNumber(result.getString("number"));
                data.setMatched(HRStringUtils.equals(data.getImportName(), data.getCurrentName()));
            });
        });
    }

    /**
     * 根据组织结构化编码查询组织的当前编码
     *
     * @param orgStructureNums 组织结构化编码集合
     */
    private void queryAdminOrgNumber(Set<String> orgStructureNums, Map<String, String> idToNumberMap) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorghr");
        // Export side of the admin-org mapping: struct numbers resolve to current-version org
        // numbers under admin-org placeholder keys.
        DynamicObjectCollection resultCol = helper.queryOriginalCollection("id, number, structnumber",
                new QFilter[]{ new QFilter("structnumber", "in", orgStructureNums),
                        new QFilter("iscurrentversion", "=", "1") });
        Map<String, String> idToNumMap =  resultCol.stream()
                .collect(Collectors.toMap(result -> result.getString("structnumber"),
                        result -> result.getString("number"), (k1, k2) -> k1));
        resultCol.forEach(resultDy -> idToNumberMap.put(
                getAdminOrgPlaceHolder(resultDy.get("structnumber")), resultDy.getString("number")));
        // Struct numbers without a current row map to "", blanking their placeholders in the
        // output.
        orgStructureNums.forEach(id -> {
            if (!idToNumMap.containsKey(id)) {
                idToNumberMap.put(getAdminOrgPlaceHolder(id), "");
            }
        });
    }

    /**
     * 根据实体编码以及id集合查询出全部编码信息
     *
     * @param entityNum 实体编码
     * @param ids id集合
     */
    private void queryNumberById(String entityNum, Set<Object> ids, Map<String, String> idToNumberMap) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNum);
        DynamicObjectCollection resultCol = new DynamicObjectCollection();
        // On query failure each id maps to itself under an "entity|id" key, the same shape as its
        // placeholder, so substitution puts the original id back instead of leaving a placeholder.
        try {
            resultCol = helper.queryOriginalCollection("id, number",
                    new QFilter[]{ new QFilter("id", "in", ids) });
        } catch (Exception ex) {
            // 查询失败时保留原值
            ids.forEach(id -> idToNumberMap.put(entityNum + SPLIT + id, id.toString()));
            return;
        }
        // Ids are compared as strings (getString("id") against id.toString()), so Long and String
        // ids match alike. Ids absent from the result map to "", blanking their placeholders.
        Map<String, String> idToNumMap = resultCol.stream()
                .collect(Collectors.toMap(result -> result.getString("id"),
                        result -> result.getString("number"), (k1, k2) -> k1));
        resultCol.forEach(resultDy -> idToNumberMap.put(
                getBaseDataPlaceHolder(entityNum, resultDy.get("id")), resultDy.getString("number")));
        ids.forEach(id -> {
            if (!idToNumMap.containsKey(id.toString())) {
                idToNumberMap.put(getBaseDataPlaceHolder(entityNum, id), "");
            }
        });
    }

    /**
     * 将基础数据和对象参数反解析后的占位符进行批量替换(导入)
     * @param entityNumMap <key, value> == <实体编码, 编码集合>
     * @param structNums 组织编码
     * @param currHandlePolicyNums
     *      当前处理的策略编码
     * @param currHandleRuleNumMap
     *      当前导入的规则编码, 适用于分步复制时只有部分规则数据
     * @param policyCol
     *      当前导入的策略
     * @param targetCol
     *      当前导入添加的targetCol
     */
    private void replaceNumberToId(Map<String, Set<Object>> entityNumMap, Set<String> structNums,
                                   Set<String> currHandlePolicyNums, Map<String, Set<String>> currHandleRuleNumMap,
                                   DynamicObject[] policyCol, DynamicObject[] targetCol, DynamicObject[] decisionTabTmpCol) {
        Map<String, String> numberToIdMap = Maps.newHashMapWithExpectedSize(16);
        entityNumMap.forEach((entityNum, numbers) -> {
            if (numbers == null || numbers.isEmpty()) {
                return;
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNum);
            DynamicObjectCollection resultCol;
            try {
                // Entities with an iscurrentversion property are filtered to current versions, so
                // older versions sharing a number do not take part in the lookup.
                boolean containHis = helper.generateEmptyDynamicObject().getDataEntityType().getProperties()
                        .containsKey("iscurrentversion");
                if (containHis) {
                    QFilter verFilter = new QFilter("iscurrentversion", "=", '1');
                    resultCol = helper.queryOriginalCollection("id, number, name",
                            new QFilter[]{ new QFilter("number", "in", numbers), verFilter });
                } else {
                    resultCol = helper.queryOriginalCollection("id, number, name",
                            new QFilter[]{ new QFilter("number", "in", numbers) });
                }
                // Targets imported in this same batch are appended, so their numbers can resolve
                // to the ids on the imported target objects even if the database has no such row
                // yet.
                if ("brm_target".equals(entityNum)) {
                    resultCol.addAll(Arrays.asList(targetCol));
                }
            } catch (Exception ex) {
                // Any query failure skips the whole entity: none of its placeholders get an id and
                // its correct-data records are left untouched.
                return;
            }
            Map<String, DynamicObject> resultMap = resultCol.stream()
                    .collect(Collectors.toMap(result -> result.getString("number"),
                            result -> result, (k1, k2) -> k1));
            // Only numbers that already have a record are updated. An unfound number gets found
            // and matched false; a found one gets current id, name and number, and is matched only
            // when its imported name equals the current name.
            numbers.forEach(number -> {
                Optional<RuleImpCorrectData> correctData = correctDataSet.stream().filter(data ->
                        HRStringUtils.equals(data.getEntityNum(), entityNum)
                                && HRStringUtils.equals(data.getImportNumber(), number.toString())).findAny();
                correctData.ifPresent(data -> {
                    DynamicObject result = resultMap.get(number.toString());
                    if (result == null) {
                        data.setMatched(false);
                        data.setFound(false);
                        return;
                    }
                    data.setFound(true);
                    data.setCurrentId(result.get("id"));
                    data.setCurrentName(result.getString("name"));
                    data.setCurrentNumber(result.getString("number"));
                    data.setMatched(HRStringUtils.equals(data.getImportName(), data.getCurrentName()));
                });
            });
            // Import maps "entity|number" to id, the reverse direction of the export map built in
            // queryNumberById.
            resultCol.forEach(resultDy -> numberToIdMap.put(
                    getBaseDataPlaceHolder(entityNum, resultDy.get("number")), resultDy.getString("id")));
        });
        // 用于在规则导入的时候进行新老组织替换处理(根据结构化编码)
        Map<String, String> structNumToNumberMap = Maps.newHashMapWithExpectedSize(16);
        if (!structNums.isEmpty()) {
            queryStructNumByAdminOrgNum(structNums, structNumToNumberMap);
        }
        // The same two-map substitution as on export, but limited to the handled policies and
        // rules through the two filter arguments.
        setReplace(longestFirst(numberToIdMap), longestFirst(structNumToNumberMap), currHandlePolicyNums,
                currHandleRuleNumMap, policyCol, targetCol, decisionTabTmpCol);
    }

    /**
     * 通过反解析的结果, 替换规则或者特殊名单或者目标组中的基础数据信息
     * @param idNumberMap <key, value> == <占位字符串, 编码> || <占位字符串, id>
     * @param currHandlePolicyNums
     *      当前处理的策略编码
     * @param currHandleRuleNumMap
     *      当前导入的规则编码, 适用于分步复制时只有部分规则数据
     * @param policyCol
     *      当前导入的策略
     * @param targetCol
     *      当前导入添加的targetCol
     */
    private void setReplace(Map<String, String> idNumberMap, Map<String, String> structNumToNumberMap,
                            Set<String> currHandlePolicyNums, Map<String, Set<String>> currHandleRuleNumMap,
                            DynamicObject[] policyCol, DynamicObject[] targetCol, DynamicObject[] decisionTabTmpCol) {
        // 导出, 则全量替换
        boolean isExport = currHandleRuleNumMap == null && currHandlePolicyNums == null;
        // On import currHandlePolicyNums must be non-null, since contains is called on it for
        // every policy.
        for (DynamicObject policyDy : policyCol) {
            String policyNum = policyDy.getString("number");
            // 当前处理的策略
            boolean handlePolicy = isExport || currHandlePolicyNums.contains(policyNum);
            // Roster condition, roster result and default result are rewritten only for handled
            // policies.
            if (handlePolicy){
                setReplaceForPolicyPart(policyDy, idNumberMap);
            }
            // 非决策表
            if (!"decision_table".equals(policyDy.getString("policytype"))) {
                DynamicObjectCollection ruleCol = policyDy.getDynamicObjectCollection("entryrulelist");
                for (DynamicObject ruleDy : ruleCol) {
                    Set<String> currHandleRuleNums = currHandleRuleNumMap == null ?
                            null : currHandleRuleNumMap.get(policyNum);
                    // On import a rule is rewritten only if its number is listed under its policy
                    // in currHandleRuleNumMap. This is checked even when the policy itself is not
                    // handled.
                    boolean skipRule = !isExport && (currHandleRuleNums == null
                            || !currHandleRuleNums.contains(ruleDy.getString("rulenumber")));
                    if (skipRule) {
                        continue;
                    }
                    String ruleCondition = ruleDy.getString("filtercondition");
                    ruleCondition = replaceAllIdOrNum(ruleCondition, idNumberMap, structNumToNumberMap);
                    String ruleResult = ruleDy.getString("filterresult");
                    // Rule results receive no admin-org map, because parseResult never emits
                    // admin-org placeholders.
                    ruleResult = replaceAllIdOrNum(ruleResult, idNumberMap, null);
                    ruleDy.set("filtercondition", ruleCondition);
                    ruleDy.set("filterresult", ruleResult);
                }
            }
        }
        // Only targets in the "condition" group carry condition JSON. They are rewritten
        // regardless of the policy and rule filters.
        Arrays.stream(targetCol).filter(targetDy -> "condition".equals(targetDy.getString("targettypegroup")))
                        .forEach(targetDy -> {
            String targetCondition = targetDy.getString("conditions");
            targetCondition = replaceAllIdOrNum(targetCondition, idNumberMap, structNumToNumberMap);
            targetDy.set("conditions", targetCondition);
        });
        // 决策表体单独替换
        for (DynamicObject decisionTabDy : decisionTabTmpCol) {
            // Every decision-table row is rewritten, whatever its policy, and with the admin-org
            // map, since handleBaseData emits admin-org placeholders for is_or_isSub cells.
            String bodyStr = decisionTabDy.getString("tablebody");
            decisionTabDy.set("tablebody", replaceAllIdOrNum(bodyStr, idNumberMap, structNumToNumberMap));
        }
    }

    /**
     * 替换策略里的特殊名单条件、特殊名单结果、默认结果
     */
    private void setReplaceForPolicyPart(DynamicObject policyDy, Map<String, String> idNumberMap) {
        // Roster and result lists only ever contain entity and target placeholders, so no
        // admin-org map is passed.
        String rosterCondition = policyDy.getString("rostercondition");
        rosterCondition = replaceAllIdOrNum(rosterCondition, idNumberMap, null);
        String rosterResult = policyDy.getString("rosterresult");
        rosterResult = replaceAllIdOrNum(rosterResult, idNumberMap, null);
        String defaultResult = policyDy.getString("results");
        defaultResult = replaceAllIdOrNum(defaultResult, idNumberMap, null);
        policyDy.set("rostercondition", rosterCondition);
        policyDy.set("rosterresult", rosterResult);
        policyDy.set("results", defaultResult);
    }

    /**
     * 解析基础数据和对象参数并进行占位替换
     */
    private void parseDataForDecisionTab(DynamicObject[] decisionTabCol, Map<String, Set<Object>> entityNumMap,
                                       Set<String> structNums, boolean isTemp) {
        for (DynamicObject decisionTabDy : decisionTabCol) {
            String policyNum;
            // Temporary import rows store the policy number as text; persisted rows reference the
            // policy object, whose number is read instead.
            if (isTemp) {
                policyNum = decisionTabDy.getString("policynum");
            } else {
                policyNum = decisionTabDy.getDynamicObject("policyid").getString("number");
            }
            String headStr = decisionTabDy.getString("tablehead");
            String bodyStr = decisionTabDy.getString("tablebody");
            // Rows with an empty head or body are skipped and keep their stored text unchanged.
            if (HRStringUtils.isEmpty(headStr) || HRStringUtils.isEmpty(bodyStr)) {
                continue;
            }
            DecisionTableHeadInfo headInfo = SerializationUtils.fromJsonString(headStr, DecisionTableHeadInfo.class);
            List<DecisionTableBodyInfo> bodyInfoList = SerializationUtils.fromJsonStringToList(bodyStr, DecisionTableBodyInfo.class);
            Map<String, DecisionConditionParamInfo> conditionHeadMap = Maps.newHashMapWithExpectedSize(16);
            Map<String, DecisionParamInfo> resultHeadMap = Maps.newHashMapWithExpectedSize(16);
            // 将数组转化为key = id的map
            DecisionTabImportUtil.transferHeadMapData(headInfo, conditionHeadMap, resultHeadMap);
            for (DecisionTableBodyInfo bodyInfo : bodyInfoList) {
                // 将实际值进行反解析, 更换为编码或者占位符信息, 并记录和解析出的基础数据的id集合
                for (Map.Entry<String, Map<String, String>> conditionMapEntry : bodyInfo.getConditionValue().entrySet()) {
                    // Every body key must have a head entry, since handleBaseData reads the head's
                    // type. Non-reference types return null and leave the cell untouched; a blank
                    // value returns "" and empties it.
                    DecisionConditionParamInfo conditionInfo = conditionHeadMap.get(conditionMapEntry.getKey());
                    String placeHolderStr = handleBaseData(policyNum, conditionInfo,
                            conditionMapEntry.getValue(), entityNumMap, structNums);
                    if (placeHolderStr != null) {
                        conditionMapEntry.getValue().put("value", placeHolderStr);
                    }
                }
                for (Map.Entry<String, Map<String, String>> resultMapEntry : bodyInfo.getResultValue().entrySet()) {
                    DecisionParamInfo resultInfo = resultHeadMap.get(resultMapEntry.getKey());
                    String placeHolderStr = handleBaseData(policyNum, resultInfo, resultMapEntry.getValue(),
                            entityNumMap, structNums);
                    if (placeHolderStr != null) {
                        resultMapEntry.getValue().put("value", placeHolderStr);
                    }
                }
            }
            // Re-serializes the body so the placeholders written into the cell maps reach the
            // stored tablebody string that setReplace later rewrites.
            decisionTabDy.set("tablebody", SerializationUtils.toJsonString(bodyInfoList));
        }
    }

    /**
     * 处理基础数据和对象参数字段
     */
    private String handleBaseData(String policyNum, DecisionParamInfo headInfo, Map<String, String> fieldMap,
                                  Map<String, Set<Object>> entityNumMap, Set<String> structNums) {
        String opt = fieldMap.get("opt");
        // The operator "is_or_isSub" marks admin-org cells: their values become admin-org
        // placeholders and go to structNums instead of the entity set.
        boolean isAdminOrg = HRStringUtils.equals(opt, "is_or_isSub");
        if (!HRStringUtils.equals(headInfo.getType(), ParamTypeEnum.DYNAMICOBJECT.getValue())
                && !HRStringUtils.equals(headInfo.getType(), ParamTypeEnum.BASEDATA.getValue())) {
            return null;
        }
        RuleExportTransferIdUtil exportUtil = new RuleExportTransferIdUtil();
        String entityNum = exportUtil.getEntityNumForDecisionTab(headInfo.getNumber());
        // A new set is stored only by the putIfAbsent at the end, and only for cells that are not
        // admin-org.
        Set<Object> baseDataSet = entityNumMap.getOrDefault(entityNum, Sets.newHashSetWithExpectedSize(16));

        String numberStr = getIdStr(fieldMap, entityNum);
        String nameStr = fieldMap.get("displayValue");
        if (HRStringUtils.isEmpty(numberStr)) {
            return "";
        }
        // Values and display names are split in parallel. displayValue must be non-null, and on
        // import it must have at least as many comma-separated parts as the value, or names[i]
        // throws.
        String[] numbers = numberStr.split(",");
        String[] names = nameStr.split(",");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < numbers.length; i++) {
            addBaseDataInfoInFieldMap(fieldMap, entityNum, numbers[i]);
            if (!forExport){
                // On import each entity and number gets one record. A repeat encounter overwrites
                // its name and admin-org flag and adds this policy to refDecisionTabs.
                RuleImpCorrectData correctData = filterCorrectData(entityNum, numbers[i]);
                if (correctData == null) {
                    correctData = new RuleImpCorrectData();
                    correctDataSet.add(correctData);
                }
                correctData.setEntityNum(entityNum);
                correctData.setImportName(names[i]);
                correctData.setImportNumber(numbers[i]);
                correctData.setAdminOrg(isAdminOrg);
                Set<String> decisionTabs = correctData.getRefDecisionTabs();
                decisionTabs.add(policyNum);
            }
            if (isAdminOrg) {
                // For example, values "A,B" of entity E give "E|A,E|B"; under is_or_isSub they
                // give "haos_adminorghr|is_or_isSub|A,haos_adminorghr|is_or_isSub|B".
                sb.append(getAdminOrgPlaceHolder(numbers[i])).append(',');
            } else {
                sb.append(getBaseDataPlaceHolder(entityNum, numbers[i])).append(',');
            }
        }
        if (isAdminOrg) {
            structNums.addAll(Arrays.asList(numbers));
        } else {
            baseDataSet.addAll(Arrays.asList(numbers));
            entityNumMap.putIfAbsent(entityNum, baseDataSet);
        }
        // Drops the trailing comma. numbers has at least one element because numberStr is
        // non-empty.
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * 解析基础数据和对象参数
     * @param isExport
     *      是否是导出
     * @param structNums
     *      返回组织的结构化编码
     * @param currHandlePolicyNums
     *      当前处理的策略编码
     * @param currHandleRuleNumMap
     *      当前导入的规则编码, 适用于分步复制时只有部分规则数据
     * @param policyCol
     *      当前导入的策略
     * @param targetCol
     *      当前导入添加的targetCol
     *
     * @return entityNumMap
     *      <key: 实体编号, value: 基础数据或者对象参数的id或编码>
     */
    private Map<String, Set<Object>> parseData(boolean isExport, Set<String> structNums,
            Set<String> currHandlePolicyNums, Map<String, Set<String>> currHandleRuleNumMap,
            DynamicObject[] policyCol, DynamicObject[] targetCol) {
        Map<String, Set<Object>> entityMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject policyDy : policyCol) {
            String policyNum = policyDy.getString("number");
            // 决策表
            boolean isDecisionTab = "decision_table".equals(policyDy.getString("policytype"));
            // Decision-table policies contribute only their policy-level parts here; their table
            // rows are parsed separately by parseDataForDecisionTab.
            boolean handlePolicy = isExport || currHandlePolicyNums.contains(policyNum);
            if (handlePolicy) {
                parsePolicyPartData(policyDy, entityMap);
            }
            // 非决策表
            if (!isDecisionTab) {
                DynamicObjectCollection ruleCol = policyDy.getDynamicObjectCollection("entryrulelist");
                for (DynamicObject ruleDy : ruleCol) {
                    String ruleNum = ruleDy.getString("rulenumber");
                    // On import the rule filter is applied independently of handlePolicy: a rule
                    // listed in currHandleRuleNumMap is parsed even when its policy is not in
                    // currHandlePolicyNums.
                    boolean skipRule = !isExport && (currHandleRuleNumMap.get(policyNum) == null
                            || !currHandleRuleNumMap.get(policyNum).contains(ruleNum));
                    if (skipRule) {
                        continue;
                    }
                    String ruleCondition = ruleDy.getString("filtercondition");
                    String ruleResult = ruleDy.getString("filterresult");
                    // Conditions may contain admin-org references, so structNums is passed;
                    // results are parsed without it.
                    ruleCondition = parseRuleOrTargetCondition(
                            entityMap, structNums, ruleCondition, policyNum, ruleNum, null);
                    ruleResult = parseResult(entityMap, ruleResult, policyNum, ruleNum);
                    ruleDy.set("filtercondition", ruleCondition);
                    ruleDy.set("filterresult", ruleResult);
                }
            }
        }
        // Every condition-group target is parsed, with its own number recorded as the referencing
        // object instead of a policy and rule.
        Arrays.stream(targetCol).filter(targetDy -> "condition".equals(targetDy.getString("targettypegroup")))
                        .forEach(targetDy -> {
            String targetCondition = targetDy.getString("conditions");
            targetCondition = parseRuleOrTargetCondition(entityMap, structNums,
                    targetCondition, null, null, targetDy.getString("number"));
            targetDy.set("conditions", targetCondition);
        });
        return entityMap;
    }

    /**
     * 解析公共部分的数据
     */
    private void parsePolicyPartData(DynamicObject policyDy, Map<String, Set<Object>> entityMap) {
        String policyNum = policyDy.getString("number");
        String rosterCondition = policyDy.getString("rostercondition");
        String rosterResult = policyDy.getString("rosterresult");
        String defaultResult = policyDy.getString("results");
        // Both result strings go through parseResult with no rule number, so their references are
        // logged at policy level only.
        rosterCondition = parseRosterCondition(entityMap, rosterCondition, policyNum);
        rosterResult = parseResult(entityMap, rosterResult, policyNum, null);
        defaultResult = parseResult(entityMap, defaultResult, policyNum, null);
        policyDy.set("rostercondition", rosterCondition);
        policyDy.set("rosterresult", rosterResult);
        policyDy.set("results", defaultResult);
    }

    /**
     * 将json串里的占位字符串给替换为数据库查询出的值
     * @param jsonStr         json串
     * @param idNumberMap     存放占位字符串的基础数据和对象反解析后的编码或id, key占位字符串, value编码|id
     */
    private String replaceAllIdOrNum(String jsonStr, Map<String, String> idNumberMap,
                                     Map<String, String> structNumToNumberMap) {
        for (Map.Entry<String, String> entry : idNumberMap.entrySet()) {
            String placeHolder = entry.getKey();
            // Placeholders are replaced by plain substring replacement in map order, which
            // longestFirst made the longest first, so a placeholder that is a prefix of another
            // (e.g. "e|12" and "e|123") is not rewritten inside the longer one.
            jsonStr = jsonStr.replace(placeHolder, entry.getValue());
        }
        // Admin-org placeholders are substituted after all entity placeholders, in their own
        // longest-first order. A null or empty map skips this step.
        if (structNumToNumberMap != null && structNumToNumberMap.size() > 0) {
            for (Map.Entry<String, String> entry : structNumToNumberMap.entrySet()) {
                String placeHolder = entry.getKey();
                jsonStr = jsonStr.replace(placeHolder, entry.getValue());
            }
        }
        return jsonStr;
    }

    /**
     * The placeholder map in the order its keys are replaced: the longest first.
     */
    private Map<String, String> longestFirst(Map<String, String> placeHolderMap) {
        // Length ties keep the source map's iteration order. This does not matter, because
        // distinct keys of equal length cannot contain one another. The merge function never
        // fires, since the keys are already unique.
        return placeHolderMap.entrySet().stream()
                .sorted(Comparator.comparingInt((Map.Entry<String, String> entry) -> entry.getKey().length()).reversed())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (k1, k2) -> k1, LinkedHashMap::new));
    }

    /**
     * 解析策略中的特殊名单
     * @param entityIdMap  <实体编码, id集合> map
     * @param rosterConditionStr 特殊名单json串
     * @param policyNum 策略编码
     */
    private String parseRosterCondition(Map<String, Set<Object>> entityIdMap, String rosterConditionStr, String policyNum) {
        if (HRStringUtils.isEmpty(rosterConditionStr)) {
            return rosterConditionStr;
        }
        JSONObject rosterCondition = JSON.parseObject(rosterConditionStr);
        // "rosterList" must be present, and each entry's "value" must be a JSON string, because it
        // is cast to String below.
        JSONArray rosterList = rosterCondition.getJSONArray("rosterList");
        rosterList.forEach(rosterObj -> {
            JSONObject rosterJ = (JSONObject) rosterObj;
            String rosterName = rosterJ.getString("displayValue");
            Object rosterFlag = rosterJ.get("value");
            Set<Object> flagSet = entityIdMap
                    .getOrDefault(ROSTER_ENTITY, Sets.newHashSetWithExpectedSize(16));
            flagSet.add(rosterFlag);
            entityIdMap.put(ROSTER_ENTITY, flagSet);
            // The raw roster value is collected under brm_special_list and replaced in the JSON by
            // "brm_special_list|value".
            rosterJ.put("value", getBaseDataPlaceHolder(ROSTER_ENTITY, rosterFlag));
            addRosterInfoInJson(rosterJ, (String) rosterFlag);
            // On import handleCorrectData creates or updates the record first, so the lookup below
            // normally finds it. The policy is then registered in refPolicyMap with an empty rule
            // set, marking a policy-level reference.
            handleCorrectData(ROSTER_ENTITY, rosterName, rosterFlag, false);
            if (!forExport){
                RuleImpCorrectData correctData = filterCorrectData(ROSTER_ENTITY, (String) rosterFlag);
                if (correctData == null){
                    correctData = new RuleImpCorrectData();
                    correctDataSet.add(correctData);
                    correctData.setEntityNum(ROSTER_ENTITY);
                    correctData.setImportName(rosterName);
                    correctData.setImportNumber((String) rosterFlag);
                }
                Set<String> ruleNums = correctData.getRefPolicyMap().getOrDefault(
                        policyNum, Sets.newHashSetWithExpectedSize(16));
                correctData.getRefPolicyMap().put(policyNum, ruleNums);
            }
        });
        return rosterCondition.toJSONString();
    }

    /**
     * 解析规则或者目标中定位条件
     *
     * @param entityIdMap               <实体编码, id集合> map
     * @param structNums                返回组织结构化编码
     * @param conditionStr              定位条件、过滤条件json串
     * @param policyNum                 策略编码, 用于记录引用关系
     * @param ruleNum                   规则编码, 用于记录引用关系
     * @param targetNum                 目标编码, 用于记录引用关系
     */
    private String parseRuleOrTargetCondition(Map<String, Set<Object>> entityIdMap, Set<String> structNums,
            String conditionStr, String policyNum, String ruleNum, String targetNum) {
        if (HRStringUtils.isEmpty(conditionStr)) {
            return conditionStr;
        }
        JSONObject condition = JSON.parseObject(conditionStr);
        JSONArray conditionList = condition.getJSONArray("conditionList");
        for (Object conditionObj : conditionList) {
            JSONObject conditionJ = (JSONObject) conditionObj;
            String entityNum = null;
            Object correctValue = null;
            // 左参数若是对象参数
            Set<Object> idSet = entityIdMap
                    .getOrDefault("brm_target", Sets.newHashSetWithExpectedSize(16));
            // Each condition must carry "target", since the Boolean is unboxed here. When it is
            // true the left parameter is a target: its flag is collected and "param" becomes the
            // target placeholder.
            if (conditionJ.getBoolean("target")) {
                String conditionName = conditionJ.getString("displayParam");
                entityNum = "brm_target";
                String targetParamStr = conditionJ.getString("param");
                Object targetFlag = getTargetFlag(targetParamStr);
                idSet.add(targetFlag);
                conditionJ.put("param", getTargetPlaceHolder(targetFlag));
                correctValue = targetFlag;
                addLeftTargetInfoInJson(conditionJ, targetFlag.toString());
                handleCorrectData(entityNum, conditionName, correctValue, false);
            }
            // 右参数若是对象参数
            if (TARGET_TYPE.equals(conditionJ.getString("valueType"))) {
                String conditionName = conditionJ.getString("displayValue");
                entityNum = "brm_target";
                String targetParamStr = conditionJ.getString("value");
                Object targetFlag = getTargetFlag(targetParamStr);
                idSet.add(targetFlag);
                conditionJ.put("value", getTargetPlaceHolder(targetFlag));
                correctValue = targetFlag;
                addRightTargetInfoInJson(conditionJ, targetFlag.toString());
                handleCorrectData(entityNum, conditionName, correctValue, false);
            }
            entityIdMap.put("brm_target", idSet);
            String operates = conditionJ.getString("operators");
            // 右参数若是基础数据类
            if (ParamTypeEnum.DYNAMICOBJECT.getValue().equals(conditionJ.getString("paramType")) &&
                    VAL_TYPE.equals(conditionJ.getString("valueType"))) {
                String conditionName = conditionJ.getString("displayValue");
                Pair<String, String> entityNumAndValue = handleBaseDataField(entityIdMap,
                        structNums, conditionJ);
                entityNum = entityNumAndValue.getLeft();
                correctValue = entityNumAndValue.getRight();
                addBaseDataInfoInJson(conditionJ, entityNum, (String) correctValue);
                handleCorrectData(entityNum, conditionName, correctValue,
                        HRStringUtils.equals(operates, "is_or_isSub"));
            }
            // entityNum and correctValue hold whichever branch ran last, so a condition with both
            // a target side and a base-data value logs only the base-data reference. A condition
            // matching no branch logs nothing because entityNum stays null.
            if (!forExport) {
                if (targetNum == null) {
                    logPolicyNumAndRuleNum(entityNum,
                            (String) correctValue, policyNum, ruleNum);
                } else {
                    logTargetNum(entityNum,
                            (String) correctValue, targetNum);
                }
            }
        }
        return condition.toJSONString();
    }

    /**
     * 解析规则或者策略中的基础数据结果值
     */
    private String parseResult(Map<String, Set<Object>> entityIdMap, String resultStr, String policyNum, String ruleNum) {
        if (HRStringUtils.isEmpty(resultStr)) {
            return resultStr;
        }
        JSONObject result = JSON.parseObject(resultStr);
        JSONArray resultList = result.getJSONArray("resultList");
        for (Object resultObj : resultList) {
            JSONObject resultJ = (JSONObject) resultObj;
            String resultName = resultJ.getString("displayValue");
            String entityNum = null;
            // With correctValue "" and entityNum null, a result of neither kind is ignored by
            // handleCorrectData and by the logging step.
            Object correctValue = "";
            if (TARGET_TYPE.equals(resultJ.getString("valueType"))) {
                entityNum = "brm_target";
                String targetParamStr = resultJ.getString("value");
                Object targetFlag = getTargetFlag(targetParamStr);
                Set<Object> idSet = entityIdMap
                        .getOrDefault(entityNum, Sets.newHashSetWithExpectedSize(16));
                idSet.add(targetFlag);
                entityIdMap.put("brm_target", idSet);
                resultJ.put("value", getTargetPlaceHolder(targetFlag));
                correctValue = targetFlag;
                addBaseDataInfoInJson(resultJ, entityNum, (String) targetFlag);
            }
            if (ParamTypeEnum.DYNAMICOBJECT.getValue().equals(resultJ.getString("paramType")) &&
                    VAL_TYPE.equals(resultJ.getString("valueType"))) {
                // Results pass no structNums, so is_or_isSub values here become ordinary entity
                // placeholders.
                Pair<String, String> entityNumAndValue = handleBaseDataField(entityIdMap, null, resultJ);
                entityNum = entityNumAndValue.getLeft();
                correctValue = entityNumAndValue.getRight();
                addBaseDataInfoInJson(resultJ, entityNum, (String) correctValue);
            }
            handleCorrectData(entityNum, resultName, correctValue, false);
            if (!forExport){
                logPolicyNumAndRuleNum(entityNum, (String) correctValue, policyNum, ruleNum);
            }
        }
        return result.toJSONString();
    }

    /**
     * 处理值为基础类型的字段
     *
     * @param entityIdMap
     *      用于存储需要查询出id或编码的<实体编号, id集合>
     * @param structNums
     *      用于存储需要查询出结构化编码的组织
     *
     * @return <基础数据实体编码, 原始值>
     */
    private Pair<String, String> handleBaseDataField(Map<String, Set<Object>> entityIdMap,
                                                     Set<String> structNums, JSONObject jsonObj) {
        String valueStr = jsonObj.getString("value");
        // A missing value yields a pair of nulls, which the callers' annotation, bookkeeping and
        // logging steps all ignore.
        if (valueStr == null) {
            return  Pair.of(null, null);
        }
        String[] values = valueStr.split(",");
        String param = jsonObj.getString("param");
        // The param segments pick the entity. Four segments resolve field segment 2 of entity
        // segment 1 through metadata; six segments name the entity directly at segment 3; any
        // other length uses segment 1. So "a.b.c" gives "b" and "a.b.c.d.e.f" gives "d".
        String[] paramSp = param.split("\\.");
        String parentEntity = paramSp[1];
        List<String> idOrNums = Arrays.asList(values);
        String entityNum;
        if (paramSp.length == 4) {
            String parentField = paramSp[2];
            entityNum = getBaseDataFiledEntityNum(parentEntity, parentField);
        } else if (paramSp.length == 6){
            entityNum = paramSp[3];
        } else {
            entityNum = parentEntity;
        }
        // With is_or_isSub and a non-null structNums, the raw values go to structNums rather than
        // the entity map and become admin-org placeholders.
        if (HRStringUtils.equals(jsonObj.getString("operators"), RuleOperatorEnum.IS_OR_IS_SUB.getValue()) && structNums != null) {
            structNums.addAll(idOrNums);
            StringBuilder placeHolderStr = new StringBuilder();
            Arrays.stream(values).forEach(value ->
                    placeHolderStr.append(getAdminOrgPlaceHolder(value)).append(',')
            );
            jsonObj.put("value", placeHolderStr.deleteCharAt(placeHolderStr.length() - 1).toString());
            return Pair.of(entityNum, valueStr);
        }
        // getOrDefault returns an unattached new set for a first-seen entity; putIfAbsent stores
        // it, and an existing set was already filled in place.
        Set<Object> entityIdSet = entityIdMap.getOrDefault(entityNum, Sets.newHashSetWithExpectedSize(16));
        entityIdSet.addAll(idOrNums);
        entityIdMap.putIfAbsent(entityNum, entityIdSet);
        StringBuilder placeHolderStr = new StringBuilder();
        Arrays.stream(values).forEach(value ->
                placeHolderStr.append(getBaseDataPlaceHolder(entityNum, value)).append(',')
        );
        if (placeHolderStr.length() > 0) {
            jsonObj.put("value", placeHolderStr.deleteCharAt(placeHolderStr.length() - 1).toString());
        }
        // 返回反解析出的基础数据实体编码
        return Pair.of(entityNum, valueStr);
    }

    /**
     * 维护导入时规则冲突解决弹窗表格中的数据
     */
    private void handleCorrectData(String entityNum, String importName, Object importNum, boolean isAdminOrg){
        if (forExport || HRStringUtils.isEmpty(entityNum) || importNum == null){
            return;
        }
        // Names and numbers are split in parallel, so importName must be non-null with at least as
        // many parts as importNum. Each entity and number pair maps to one record, and a later
        // encounter overwrites its name and admin-org flag.
        String[] names = importName.split(",");
        String[] numbers = importNum.toString().split(",");
        for (int i = 0; i < numbers.length; i++) {
            RuleImpCorrectData correctData = filterCorrectData(entityNum, numbers[i]);
            if (correctData == null) {
                correctData = new RuleImpCorrectData();
                correctDataSet.add(correctData);
            }
            correctData.setEntityNum(entityNum);
            correctData.setImportName(names[i]);
            correctData.setImportNumber(numbers[i]);
            correctData.setAdminOrg(isAdminOrg);
        }
    }

    /**
     * 维护目标编码与基础数据的引用关系
     */
    private void logTargetNum(String entityNum, String dataNumStr, String targetNum){
        if (entityNum == null || dataNumStr == null || targetNum == null){
            return;
        }
        // Each comma-separated number gets a record, created without a name if none exists, and
        // the target number is added to that record's refTargets.
        String[] dataNums = dataNumStr.split(",");
        for (String dataNum : dataNums) {
            RuleImpCorrectData correctData = filterCorrectData(entityNum, dataNum);
            if (correctData == null) {
                correctData = new RuleImpCorrectData();
                correctData.setEntityNum(entityNum);
                correctData.setImportNumber(dataNum);
                correctDataSet.add(correctData);
            }
            Set<String> targets = correctData.getRefTargets();
            targets.add(targetNum);
        }
    }

    /**
     * 用于维护策略编码、规则编码跟基础数据或对象参数的引用关系
     * @param dataNumStr 基础数据或对象参数编码，多个编码用","分隔
     */
    private void logPolicyNumAndRuleNum(String entityNum, String dataNumStr, String policyNum, String ruleNum){
        if (entityNum == null || dataNumStr == null){
            return;
        }
        String[] dataNums = dataNumStr.split(",");
        for (String dataNum : dataNums) {
            RuleImpCorrectData correctData = filterCorrectData(entityNum, dataNum);
            if (correctData == null){
                correctData = new RuleImpCorrectData();
                correctData.setEntityNum(entityNum);
                correctData.setImportNumber(dataNum);
                correctDataSet.add(correctData);
            }
            Map<String, Set<String>> policyMap = correctData.getRefPolicyMap();
            // The policy key is created even without a rule number, so a policy-level reference
            // such as a default result appears as an empty rule set.
            if (!policyMap.containsKey(policyNum)) {
                policyMap.put(policyNum, Sets.newHashSetWithExpectedSize(16));
            }
            if (ruleNum != null){
                Set<String> ruleNums = policyMap.get(policyNum);
                ruleNums.add(ruleNum);
                policyMap.put(policyNum, ruleNums);
            }
        }
    }

    /**
     * 导入时在特殊名单json中记录特殊名单编码
     */
    private void addRosterInfoInJson(JSONObject rosterJson, String rosterNum){
        if (forExport){
            return;
        }
        rosterJson.put("refRosterNum", rosterNum);
    }

    /**
     * 导入时在字段map中记录引用的实体编码和基础数据编码
     */
    private void addBaseDataInfoInFieldMap(Map<String, String> fieldMap, String entityNum, String dataNum){
        if (forExport){
            return;
        }
        // The first entity recorded is kept through putIfAbsent, while numbers accumulate: calls
        // with "A" and then "B" leave refBasedataNum as "A,B".
        fieldMap.putIfAbsent("refEntityNum", entityNum);
        String refBasedataNum = fieldMap.get("refBasedataNum");
        if(HRStringUtils.isNotEmpty(refBasedataNum)){
            fieldMap.put("refBasedataNum", refBasedataNum + "," + dataNum);
        } else {
            fieldMap.put("refBasedataNum", dataNum);
        }
    }

    /**
     * 导入时在json中记录引用的实体编码和基础数据编码
     */
    private void addBaseDataInfoInJson(JSONObject jsonObj, String entityNum, String dataNum){
        if (forExport || entityNum == null || dataNum == null){
            return;
        }
        // Same accumulation as the field-map version, but on a JSON node; skipped when the entity
        // or number is null, which happens for results of neither kind.
        jsonObj.putIfAbsent("refEntityNum", entityNum);
        String refBasedataNum = jsonObj.getString("refBasedataNum");
        if(HRStringUtils.isNotEmpty(refBasedataNum)){
            jsonObj.put("refBasedataNum", refBasedataNum + "," + dataNum);
        } else {
            jsonObj.put("refBasedataNum", dataNum);
        }
    }

    /**
     * 导入时在条件json中记录左参数的目标编码
     */
    private void addLeftTargetInfoInJson(JSONObject conditionJson, String leftTargetNum){
        if (forExport){
            return;
        }
        conditionJson.put("leftTargetNum", leftTargetNum);
    }

    /**
     * 导入时在条件json中记录右参数的目标编码
     */
    private void addRightTargetInfoInJson(JSONObject conditionJson, String rightTargetNum){
        if (forExport){
            return;
        }
        conditionJson.put("rightTargetNum", rightTargetNum);
    }

    /**
     * 获取基础数据占位符，格式：实体编码|数据
     */
    private String getBaseDataPlaceHolder(String entityNum, Object baseData){
        return entityNum + SPLIT + baseData;
    }

    /**
     * 获取行政组织占位符
     */
    private String getAdminOrgPlaceHolder(Object baseData){
        return "haos_adminorghr" + SPLIT + "is_or_isSub" +  SPLIT + baseData;
    }

    /**
     * 获取目标占位符
     */
    private String getTargetPlaceHolder(Object baseData){
        String targetPlaceHolder = getBaseDataPlaceHolder("brm_target", baseData);
        // On export the placeholder "brm_target|<id>" is later replaced by the target number. On
        // import it is prefixed "<tenantId>_<accountId>_", so replacing "brm_target|T01" with id 9
        // leaves "<tenantId>_<accountId>_9".
        return forExport ? targetPlaceHolder :
                RequestContext.get().getTenantId() + "_" + RequestContext.get().getAccountId() + "_" + targetPlaceHolder;
    }
    /**
     * 获取目标标识id
     */
    private Object getTargetFlag(String targetIdStr){
        if (forExport){
            // Export keeps the text after the last underscore, so "x_y_123" gives "123"; a string
            // without an underscore is returned whole. Import uses the value unchanged as the
            // flag.
            return targetIdStr.substring(targetIdStr.lastIndexOf('_') + 1);
        } else {
            return targetIdStr;
        }
    }

    /**
     * 获取实体id的类型
     */
    private String getIdRealType(String entityNum){
        // Entities whose primary key property is a LongProp need Long values in id filters; all
        // others are queried with the string values as collected.
        Object primaryKey = EntityMetadataCache.getDataEntityType(entityNum).getPrimaryKey();
        if (primaryKey instanceof LongProp){
            return ID_TYPE_LONG;
        }
        return ID_TYPE_STRING;
    }

    /**
     * 根据基础数据字段编号，获取基础数据实体编号
     */
    private String getBaseDataFiledEntityNum(String entityNum, String fieldNum) {
        // Returns null when the field is missing from the entity or is neither single nor multi
        // base data.
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entityNum)
                .getFields().get(fieldNum);
        if (property instanceof BasedataProp) {
            return ((BasedataProp) property).getBaseEntityId();
        } else if (property instanceof MulBasedataProp) {
            return ((MulBasedataProp) property).getBaseEntityId();
        }
        return null;
    }

    /**
     * 查找已记录的纠正数据
     */
    private RuleImpCorrectData filterCorrectData(String entityNum, String dataNum){
        // Linear scan of the whole set on every lookup. Each caller in this class adds a record
        // only when this lookup finds none, which keeps one record per entity and imported number
        // among the records it adds.
        return correctDataSet.stream()
                .filter(data -> HRStringUtils.equals(data.getEntityNum(), entityNum))
                .filter(data -> HRStringUtils.equals(data.getImportNumber(), dataNum))
                .findAny().orElse(null);
    }
}
