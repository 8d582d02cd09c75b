/*
 * Validates imported decision-table rows and logs each problem against its row number through the
 * ImportLogger, so one pass reports every error it finds. Public entry points return true only
 * when nothing was logged. The policy path first checks required fields, the policy, org-priority
 * flags, app and scene, and the header columns against the scene's parameters, then checks each
 * body row. The body check runs each cell through a type-specific judge method and rewrites enum
 * display names into stored values. Private helpers take the running result and only ever lower it
 * to false, while the judge methods return true to mean "a problem was logged".
 */
package kd.hr.brm.business.service.impt.validator;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.infos.DecisionConditionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.hr.brm.business.service.export.RuleExportTransferIdUtil;
import kd.hr.brm.business.service.impt.DecisionTabImportUtil;
import kd.hr.brm.business.service.impt.PolicyImportUtil;
import kd.hr.brm.common.enums.ParamTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

public class DecisionTabImportValidator {

    /**
     * 校验明细
     */
    public boolean validateBody(int rowNum, DecisionTableHeadInfo headInfo,
                                DecisionTableBodyInfo bodyInfo, Map<String, Set<String>> notFoundIdNumberMap,
                                Map<String, Object> preData, ImportLogger importLogger) {
        // Starts the running result at true and disables policy mode, so org values must use the
        // code|name form and per-entity missing-number sets are used. preData must hold both
        // "inputParamList" and "outputParamList", because every cell is matched against them for
        // enum mapping.
        return validateBodyInfo(true, rowNum, false,
                headInfo, bodyInfo, notFoundIdNumberMap, preData, importLogger);
    }


    /**
     * 对于策略表，校验单据头，然后逐个明细进行校验
     */
    public boolean validateForPolicy(int rowNum, JSONObject rowData,
                                     ImportLogger importLogger, Map<String, Object> allPreData) {
        // Stays true until a check fails; every later step receives it and can only set it to
        // false, so the method reports all problems rather than stopping at the first.
        boolean result = true;
        String policyNum = rowData.getString("policy_number");
        String sceneNum = rowData.getString("scene_number");
        String appNum = rowData.getString("app_number");
        String head = rowData.getString("head");
        String body = rowData.getString("body");
        if (HRStringUtils.isEmpty(policyNum)
                || HRStringUtils.isEmpty(sceneNum) || HRStringUtils.isEmpty(appNum)
                || HRStringUtils.isEmpty(head)) {
            // All four required fields are reported with one message; body is optional and only
            // its rows are validated when present.
            importLogger.log(rowNum, ResManager.loadKDString(
                    "必填项为空。", "DecisionTabImportValidator_0", "hrmp-brm-business"));
            result = false;
        }
        // allPreData is looked up by fixed keys: "policy" (by policy code), "app", "scene",
        // "sceneInputParams" and "sceneOutputParams". The "policy" entry must be present, because
        // it is read without a default.
        Map<String, DynamicObject> policyMap = (Map<String, DynamicObject>) allPreData.get("policy");
        DynamicObject policyDy = policyMap.get(policyNum);
        // Missing required fields are only logged, but an unknown policy or an empty head ends
        // the check here, because enableminfirst and the columns are read from them.
        if (policyDy == null) {
            importLogger.log(rowNum, ResManager.loadKDString(
                    "策略编码不存在。", "DecisionTabImportValidator_1", "hrmp-brm-business"));
            return false;
        }
        if (HRStringUtils.isEmpty(head)) {
            return false;
        }
        // The head must deserialize into a DecisionTableHeadInfo whose condition and result
        // parameter lists are non-null, as each is iterated below.
        DecisionTableHeadInfo headInfo = SerializationUtils.fromJsonString(head, DecisionTableHeadInfo.class);
        // The policy's enableminfirst flag picks which org-priority rule applies to the head's
        // condition columns.
        boolean enableMinFirst = policyDy.getBoolean("enableminfirst");
        if (enableMinFirst) {
            result = validateMinFirstOrg(result, rowNum, rowData, importLogger, headInfo);
        } else {
            result = validateNotMinFirstOrg(result, rowNum, rowData, importLogger, headInfo);
        }
        // Rewrites app_number and scene_number in rowData to ids; sceneNum was read earlier, so
        // the scene lookups below still use the scene code.
        result = validateBaseData(result, rowNum, rowData, importLogger, allPreData);
        Map<String, DynamicObjectCollection> sceneInputParamMap =
                (Map<String, DynamicObjectCollection>) allPreData.getOrDefault("sceneInputParams",
                        Maps.newHashMapWithExpectedSize(16));
        // Flattens the scene's input parameter rows into maps holding at least "number" and, where
        // set, "enumList" and "children", which are used for header matching and enum conversion.
        List<Map<String, String>> inputParamList = ParamsUtil.getParamNumberList
                (sceneInputParamMap.get(sceneNum),
                        "inputparamstype", "inputobject", "inputname",
                        "inputnumber",
                        "inputcombo",
                        "inputmultiple", "inputdateformat", "inputdynprop");

        // Children are collected apart and appended afterwards, because adding to inputParamList
        // while forEach walks it would disturb the iteration. Only one level is flattened:
        // children of appended children are not expanded.
        List<Map<String, String>> paramsChildren = Lists.newArrayListWithCapacity(16);
        inputParamList.forEach(inputParam -> {
            if (inputParam.get("children") != null) {
                String children = inputParam.get("children");
                // "children" holds a JSON array of parameter maps in the same shape as the parent
                // entries.
                List<Map<String, String>> childrenList = SerializationUtils.fromJsonStringToList(children, Map.class);
                paramsChildren.addAll(childrenList);
            }
        });
        inputParamList.addAll(paramsChildren);
        Map<String, DynamicObjectCollection> sceneOutputParamMap =
                (Map<String, DynamicObjectCollection>) allPreData.getOrDefault("sceneOutputParams",
                        Maps.newHashMapWithExpectedSize(16));
        List<Map<String, String>> outputParamList = ParamsUtil.getParamNumberList(
                sceneOutputParamMap.get(sceneNum),
                "outputparamstype", "outputobject", "outputname", "outputnumber",
                "outputcombo",
                "outputmultiple", "outputdateformat", "outputdynprop");
        // Header columns are checked even when earlier steps already failed, so all problems of
        // the row are logged together.
        result = validateHeadInfo(result, rowNum, headInfo, inputParamList, outputParamList, importLogger);
        // Built once per import row and shared by every body row, so the parameter lists are not
        // rebuilt for each row.
        Map<String, Object> preData = Maps.newHashMapWithExpectedSize(16);
        preData.put("inputParamList", inputParamList);
        preData.put("outputParamList", outputParamList);

        if (HRStringUtils.isEmpty(body)) {
            return result;
        }

        List<DecisionTableBodyInfo> bodyInfoList = SerializationUtils.fromJsonStringToList(body,
                DecisionTableBodyInfo.class);
        // Every body row is checked against the same head; the running result carries across rows,
        // so one bad row makes the whole import row fail.
        for (DecisionTableBodyInfo bodyInfo : bodyInfoList) {
            result = validateBodyInfo(result, rowNum, true, headInfo, bodyInfo,
                    null, preData, importLogger);
        }
        return result;
    }

    /**
     * With minimum-org-first off on the policy, no condition column may carry isMinOrgFirst; each
     * offending column logs its own message.
     */
    private boolean validateNotMinFirstOrg(boolean result, int rowNum, JSONObject rowData, ImportLogger importLogger,
                                           DecisionTableHeadInfo headInfo) {
        List<DecisionConditionParamInfo> conditionParams = headInfo.getConditionParams();
        if (conditionParams.isEmpty()) {
            return result;
        }
        for (DecisionConditionParamInfo decisionConditionParamInfo : conditionParams) {
            boolean minOrgFirst = decisionConditionParamInfo.isMinOrgFirst();
            if (minOrgFirst) {
                importLogger.log(rowNum, ResManager.loadKDString(
                        "策略没有开启明细优先，决策表参数里的MinOrgFirst不能为True。",
                        "DecisionTabImportValidator_15", "hrmp-brm-business"));
                result = false;
            }
        }
        return result;
    }


    /**
     * With minimum-org-first on, only the first condition column is checked, and it must have
     * isMinOrgFirst set; the other columns are not inspected.
     */
    private boolean validateMinFirstOrg(boolean result, int rowNum, JSONObject rowData, ImportLogger importLogger,
                                        DecisionTableHeadInfo headInfo) {
        List<DecisionConditionParamInfo> conditionParams = headInfo.getConditionParams();
        if (conditionParams.isEmpty()) {
            return result;
        }
        DecisionConditionParamInfo decisionConditionParamInfo = conditionParams.get(0);
        boolean minOrgFirst = decisionConditionParamInfo.isMinOrgFirst();
        if (!minOrgFirst) {
            importLogger.log(rowNum, ResManager.loadKDString(
                    "策略已开启明细优先，请填写“行政组织”。",
                    "DecisionTabImportValidator_13", "hrmp-brm-business"));
            result = false;
        }
        return result;
    }

    private boolean validateBaseData(boolean result, int rowNum,
                                     JSONObject rowData, ImportLogger importLogger, Map<String, Object> allPreData) {
        // The "app" entry maps an app code to its id; an empty lookup means the code is unknown.
        Map<String, String> appMap = (Map<String, String>) allPreData.get("app");
        String appId = appMap.get(rowData.getString("app_number"));
        if (HRStringUtils.isEmpty(appId)) {
            importLogger.log(rowNum, ResManager.loadKDString(
                    "应用编码不存在。", "DecisionTabImportValidator_2", "hrmp-brm-business"));
            result = false;
        }
        // Written even when the lookup failed, so app_number then holds null instead of the
        // original code.
        rowData.put("app_number", appId);
        Map<String, DynamicObject> sceneMap = (Map<String, DynamicObject>) allPreData.get(
                "scene");
        DynamicObject sceneDy = sceneMap.get(rowData.getString("scene_number"));
        if (sceneDy == null) {
            importLogger.log(rowNum, ResManager.loadKDString(
                    "场景编码不存在。", "DecisionTabImportValidator_3", "hrmp-brm-business"));
            result = false;
        } else {
            // The scene code is replaced only when found, so on failure rowData keeps the code.
            rowData.put("scene_number", sceneDy.getLong("id"));
        }
        return result;
    }

    /**
     * 校验头里面的参数在场景里是否存在
     */
    private boolean validateHeadInfo(boolean result, int rowNum, DecisionTableHeadInfo headInfo,
                                     List<Map<String, String>> inputParamList,
                                     List<Map<String, String>> outputParamList, ImportLogger importLogger) {
        // A condition column must match an input parameter "number" exactly, including child
        // parameters appended by validateForPolicy.
        for (DecisionConditionParamInfo conditionParam : headInfo.getConditionParams()) {
            String number = conditionParam.getNumber();
            if (inputParamList.stream()
                    .noneMatch(param -> HRStringUtils.equals(param.get("number"),
                            number))) {
                String tipNum = number;
                // Only the part before the first dot is shown, e.g. "emp.name" is reported as
                // "emp".
                if (number.contains(".")) {
                    tipNum = number.substring(0, number.indexOf('.'));
                }
                importLogger.log(rowNum, String.format(Locale.ROOT, ResManager.loadKDString(
                        "输入参数%s不存在。", "DecisionTabImportValidator_4", "hrmp-brm-business"), tipNum));
                result = false;
            }
        }
        // Result columns are matched in the same way against the scene's output parameters.
        for (DecisionParamInfo resultParam : headInfo.getResultParams()) {
            String number = resultParam.getNumber();
            if (outputParamList.stream()
                    .noneMatch(param -> HRStringUtils.equals(param.get("number"),
                            number))) {
                String tipNum = number;
                if (number.contains(".")) {
                    tipNum = number.substring(0, number.indexOf('.'));
                }
                importLogger.log(rowNum, String.format(
                        Locale.ROOT, ResManager.loadKDString(
                                "输出参数%s不存在。", "DecisionTabImportValidator_5", "hrmp-brm-business"), tipNum));
                result = false;
            }
        }
        return result;
    }

    /**
     * 校验一行一个明细
     */
    private boolean validateBodyInfo(boolean result, int rowNum, boolean forPolicy, DecisionTableHeadInfo headInfo,
                                     DecisionTableBodyInfo bodyInfo, Map<String, Set<String>> notFoundIdNumberMap,
                                     Map<String, Object> preData, ImportLogger importLogger) {
        // transferHeadMapData fills both maps from headInfo, and they are then looked up by the
        // body's column keys.
        Map<String, DecisionConditionParamInfo> conditionHeadMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, DecisionParamInfo> resultHeadMap = Maps.newHashMapWithExpectedSize(16);
        DecisionTabImportUtil.transferHeadMapData(headInfo, conditionHeadMap, resultHeadMap);
        List<Map<String, String>> inputParamList = (List<Map<String, String>>) preData.get("inputParamList");
        List<Map<String, String>> outputParamList = (List<Map<String, String>>) preData.get("outputParamList");
        Map<String, String> conditionMap = Maps.newHashMapWithExpectedSize(16);
        // conditionMap is reused for every column, so "op", "type" and "number" are overwritten on
        // each pass. A key of the body that the head does not declare is logged and skipped.
        for (Map.Entry<String, Map<String, String>> conditionMapEntry :
                bodyInfo.getConditionValue().entrySet()) {
            String headId = conditionMapEntry.getKey();
            DecisionConditionParamInfo conditionHeadInfo = conditionHeadMap.get(headId);
            if (conditionHeadInfo == null) {
                logUndeclaredColumn(rowNum, headId, importLogger);
                result = false;
                continue;
            }
            // The header's operator applies to every body cell of that column; only condition
            // columns carry one.
            String op = conditionHeadInfo.getOpt().get("value");
            conditionMap.put("op", op);
            conditionMap.put("type", conditionHeadInfo.getType());
            conditionMap.put("number", conditionHeadInfo.getNumber());
            // judgeType returns true when it logged a problem, hence the inverted result.
            if (judgeType(rowNum, forPolicy, importLogger, conditionMap,
                    conditionMapEntry.getValue(), notFoundIdNumberMap)) {
                result = false;
            }
            // Runs after validation, so the judge methods see the text as imported; the mapped
            // value is written back into the body's own cell map.
            replaceEnumFieldValue(conditionHeadInfo.getNumber(), op,
                    conditionMapEntry.getValue(), inputParamList);
        }
        boolean resultIsNull = true;
        // No "op" is ever put here, so judgeType gets a null operator for result columns and the
        // operator rules for strings, dates and objects do not apply.
        Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(16);
        for (Map.Entry<String, Map<String, String>> resultMapEntry : bodyInfo.getResultValue().entrySet()) {
            String headId = resultMapEntry.getKey();
            DecisionParamInfo resultHeadInfo = resultHeadMap.get(headId);
            if (resultHeadInfo == null) {
                logUndeclaredColumn(rowNum, headId, importLogger);
                result = false;
                continue;
            }
            resultMap.put("type", resultHeadInfo.getType());
            resultMap.put("number", resultHeadInfo.getNumber());
            if (judgeType(rowNum, forPolicy, importLogger, resultMap,
                    resultMapEntry.getValue(), notFoundIdNumberMap)) {
                result = false;
            }
            // A row counts as having a result only when at least one declared result cell has a
            // non-empty value; undeclared columns never count.
            if (resultMapEntry.getValue() != null && resultMapEntry.getValue().get("value") != null
                    && !Objects.equals(resultMapEntry.getValue().get("value"), "")) {
                resultIsNull = false;
            }
            replaceEnumFieldValue(resultHeadInfo.getNumber(),
                    null, resultMapEntry.getValue(), outputParamList);
        }
        if (resultIsNull) {
            importLogger.log(rowNum, String.format(Locale.ROOT, ResManager.loadKDString(
                    "请配置规则的结果。", "DecisionTabImportValidator_16", "hrmp-brm-business"),
                    rowNum + 1));
            result = false;
        }
        return result;
    }

    /**
     * 将枚举型字段的中文转换为英文
     */
    private void replaceEnumFieldValue(String headNum, String op,
                                       Map<String, String> fieldInfo, List<Map<String, String>> paramList) {
        // Only the first parameter whose number equals the column number is used; with no match
        // the cell is left unchanged.
        paramList.stream()
                .filter(inputParam -> HRStringUtils.equals(headNum,
                        inputParam.get("number")))
                .findAny().ifPresent(inputParam -> {
                    String enumListStr = inputParam.get("enumList");
                    String fieldVal = fieldInfo.get("value");
                    // The type is read from the cell map itself, not from the column header.
                    String fieldType = fieldInfo.get("type");
                    if (!HRStringUtils.equals(ParamTypeEnum.BOOLEAN.getValue(), fieldType)
                            && HRStringUtils.isEmpty(enumListStr)) {
                        return;
                    }
                    if (HRStringUtils.isNotEmpty(enumListStr)) {
                        List<String> values = Lists.newArrayListWithCapacity(16);
                        // For IN and NOT_IN a cell holds several comma-separated names, and each
                        // is converted on its own.
                        if (fieldVal != null && (RuleOperatorEnum.IN.getValue().equals(op)
                                || RuleOperatorEnum.NOT_IN.getValue().equals(op))) {
                            String[] valueSP = fieldVal.split(",");
                            values.addAll(Arrays.asList(valueSP));
                        } else {
                            values.add(fieldVal);
                        }
                        // enumList is a JSON array of entries, each with a "value" and a "name"
                        // map of localized labels; a cell text matches an entry when it equals any
                        // of those labels.
                        List<Map<String, Object>> enumMapList = SerializationUtils
                                .fromJsonStringToList(enumListStr, Map.class);
                        StringBuilder sb = new StringBuilder();
                        int lengthFlag = 0;
                        for (String value : values) {
                            for (Map<String, Object> enumMap : enumMapList) {
                                Map<String, String> nameMap = (Map<String, String>) enumMap.get("name");
                                nameMap.values().stream()
                                        .filter(name -> HRStringUtils.equals(value, name))
                                        .findAny().ifPresent(name -> sb
                                                .append((String) enumMap
                                                        .get("value"))
                                                .append(','));
                                // lengthFlag records the builder length after the last match, so
                                // this breaks out once the current entry added a value and only
                                // the first matching entry is used. For example, cell "A,B" with
                                // entries A→a and B→b builds "a,b,".
                                if (sb.length() > lengthFlag) {
                                    lengthFlag = sb.length();
                                    break;
                                }
                            }
                        }
                        // Unmatched names add nothing, so they are dropped from the result; when
                        // nothing matched, the cell keeps its original text. The trailing comma is
                        // cut off here.
                        if (sb.length() > 0) {
                            fieldInfo.put("value", sb.substring(0, sb.length() - 1));
                        }
                    } else {
                        // A boolean cell with no enumList has its value replaced by the lookup
                        // result for the boolean field.
                        String trueVal = PolicyImportUtil.getEnumFieldValue("brm_sceneinput",
                                "booleanfield", fieldVal);
                        fieldInfo.put("value", trueVal);
                    }
                });
    }


    private void logUndeclaredColumn(int rowNum, String headId, ImportLogger importLogger) {
        importLogger.log(rowNum, String.format(Locale.ROOT, ResManager.loadKDString(
                "决策表明细的列%s不在表头中。", "DecisionTabImportValidator_18", "hrmp-brm-business"), headId));
    }

    /**
     * 逐条校验值的合规性
     */
    private boolean judgeType(int rowNum, boolean forPolicy, ImportLogger importLogger, Map<String, String> headMap,
                              Map<String, String> paramData, Map<String, Set<String>> notFoundIdNumberMap) {
        // The type must resolve to a ParamTypeEnum, because switching on a null enum throws
        // NullPointerException.
        ParamTypeEnum typeEnum = ParamTypeEnum.getEnum(headMap.get("type"));
        RuleOperatorEnum operatorEnum = headMap.get("op") == null ? null
                : RuleOperatorEnum.getEnum(headMap.get("op"));
        // Only needed by the object and base-data branch, to map a column number to its entity
        // number.
        RuleExportTransferIdUtil util = new RuleExportTransferIdUtil();
        boolean result;
        switch (typeEnum) {
            case STRING:
                result = judgeStringParam(rowNum, importLogger, operatorEnum, paramData);
                break;
            case BOOLEAN:
                result = judgeBoolean(rowNum, importLogger,
                        headMap.get("number"), paramData);
                break;
            case NUMBER:
                result = judgeNumber(rowNum, importLogger, paramData);
                break;
            case DATE:
                result = judgeDate(rowNum, importLogger, operatorEnum, paramData);
                break;
            case DYNAMICOBJECT:
            case BASEDATA:
                String entityNum = util.getEntityNumForDecisionTab(headMap.get("number"));
                // A null map, as on the policy path, skips the check for missing referenced
                // numbers.
                Set<String> notFoundIdNums = notFoundIdNumberMap == null ? null : notFoundIdNumberMap.get(entityNum);
                result = judgeDynamicObj(rowNum, importLogger, operatorEnum, paramData, notFoundIdNums, entityNum);
                // The admin-org check receives the object check's flag and keeps it unless it
                // finds a problem of its own.
                result = judgeAdminOrg(result, rowNum, forPolicy, importLogger, operatorEnum, paramData);
                break;
            default:
                // An unrecognized type is logged and true is returned, so the caller marks the row
                // as failed.
                result = true;
                importLogger.log(rowNum, ResManager.loadKDString(
                        "参数类型不存在。", "DecisionTabImportValidator_6", "hrmp-brm-business"));
                break;
        }
        return result;
    }

    /**
     * 校验字符串类型
     */
    private boolean judgeStringParam(int rowNum, ImportLogger importLogger, RuleOperatorEnum operatorEnum,
                                     Map<String, String> paramData) {
        // Only IS_NULL and IS_NOT_NULL are checked, and they must come with an empty value; any
        // other string passes.
        if (operatorEnum != null) {
            String value = paramData.get("value");
            // 值为空  不需要值
            if (RuleOperatorEnum.IS_NULL == operatorEnum
                    || RuleOperatorEnum.IS_NOT_NULL == operatorEnum) {
                if (HRStringUtils.isNotEmpty(value)) {
                    importLogger.log(rowNum, String.format(
                            Locale.ROOT, ResManager.loadKDString(
                                    "比较符%s不需要值。", "DecisionTabImportValidator_7", "hrmp-brm-business"), operatorEnum.getName()));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 校验布尔
     */
    private boolean judgeBoolean(int rowNum, ImportLogger importLogger, String headNum,
                                 Map<String, String> paramData) {
        String value = paramData.get("value");
        // Only dotted column numbers are checked. The number is split on dots and parts 1 and 2
        // are used as lookup keys, so it needs at least three parts. The value passes only when
        // the lookup returns "true" or "false".
        if (headNum.contains(".")) {
            if (!HRStringUtils.isEmpty(value)) {
                String[] headNumSp = headNum.split("\\.");
                String valueStr = PolicyImportUtil.getEnumFieldValue(headNumSp[1],
                        headNumSp[2], value);
                if (!HRStringUtils.equals(valueStr, "true")
                        && !HRStringUtils.equals(valueStr, "false")) {
                    importLogger.log(rowNum, ResManager.loadKDString(
                            "布尔值只能取是或否值。", "DecisionTabImportValidator_8", "hrmp-brm-business"));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 校验数值
     */
    private boolean judgeNumber(int rowNum, ImportLogger importLogger, Map<String, String> paramData) {
        String numberStr = paramData.get("value");
        if (HRStringUtils.isEmpty(numberStr)) {
            return false;
        }
        // Non-numeric text fails before BigDecimal parses it, so the constructor is not handed bad
        // input.
        if (!RuleValidateUtil.isNumeric(numberStr)) {
            importLogger.log(rowNum, ResManager.loadKDString(
                    "数值类型的参数值必须是数字。", "DecisionTabImportValidator_9", "hrmp-brm-business"));
            return true;
        }
        BigDecimal num = new BigDecimal(numberStr);
        // Rounds to ten decimals, e.g. "12.3" becomes 12.3000000000. Both bounds are compared
        // strictly, so only values strictly between Long.MIN_VALUE and Long.MAX_VALUE pass.
        num = num.setScale(10, BigDecimal.ROUND_HALF_UP);
        if (num.compareTo(new BigDecimal(Long.MIN_VALUE)) > 0
                && num.compareTo(new BigDecimal(Long.MAX_VALUE)) < 0) {
            return false;
        }
        importLogger.log(rowNum, ResManager.loadKDString(
                "请输入-9223372036854775808 ~ 9223372036854775807之间的数值。",
                "DecisionTabImportValidator_10", "hrmp-brm-business"));
        return true;
    }

    /**
     * 校验日期
     */
    private boolean judgeDate(int rowNum, ImportLogger importLogger, RuleOperatorEnum operatorEnum,
                              Map<String, String> paramData) {
        String value = paramData.get("value");
        // 只有比较类的比较符才需要填写值
        if (operatorEnum != null && HRStringUtils.isNotEmpty(value)
                && RuleOperatorEnum.EQUAL != operatorEnum
                && RuleOperatorEnum.NOT_EQUAL != operatorEnum
                && RuleOperatorEnum.LESS_THAN != operatorEnum
                && RuleOperatorEnum.LESS_OR_EQUAL != operatorEnum
                && RuleOperatorEnum.GREATER_THAN != operatorEnum
                && RuleOperatorEnum.GREATER_OR_EQUAL != operatorEnum) {
            importLogger.log(rowNum, String.format(Locale.ROOT,
                    ResManager.loadKDString(
                            "比较符%s不需要值。", "DecisionTabImportValidator_7", "hrmp-brm-business"),
                    operatorEnum.getName()));
            return true;
        }
        if (HRStringUtils.isNotEmpty(value)) {
            // The pattern comes from the cell's "dateFormat" and defaults to yyyy-MM-dd when
            // absent.
            String dateFormat = paramData.get("dateFormat");
            if (HRStringUtils.isEmpty(dateFormat)) {
                dateFormat = "yyyy-MM-dd";
            }
            // A length check runs before parsing: with yyyy-MM-dd (10 characters) an unpadded
            // 8-character value fails here, though a lenient parse might accept it.
            if (HRStringUtils.isNotEmpty(value)
                    && value.length() != dateFormat.length()) {
                importLogger.log(rowNum, String.format(
                        Locale.ROOT, ResManager.loadKDString("日期类型的值必须是%s格式。",
                                "DecisionTabImportValidator_11",
                                "hrmp-brm-business"), dateFormat));
                return true;
            }
            SimpleDateFormat format = new SimpleDateFormat(dateFormat);
            // Strict parsing also rejects out-of-range fields, such as month 13, that a lenient
            // parser would roll over.
            format.setLenient(false);
            try {
                format.parse(value);
            } catch (ParseException e) {
                importLogger.log(rowNum, String.format(
                        Locale.ROOT, ResManager.loadKDString("日期类型的值必须是%s格式。",
                                "DecisionTabImportValidator_11",
                                "hrmp-brm-business"), dateFormat));
                return true;
            }
        }
        return false;
    }

    /**
     * 校验行政组织类型
     *
     * @param paramData         规则行的具体参数完善信息
     */
    private boolean judgeAdminOrg(boolean result, int rowNum, boolean forPolicy, ImportLogger importLogger,
                                  RuleOperatorEnum operatorEnum, Map<String, String> paramData) {
        // Applies only when the cell's "isMinOrgFirst" is exactly the string "true"; other cells
        // keep the incoming flag.
        if (!Objects.equals(paramData.get("isMinOrgFirst"), "true")) {
            return result;
        }
        if (HRStringUtils.isEmpty(paramData.get("value"))) {
            importLogger.log(rowNum, ResManager.loadKDString(
                    "行政组织参数不允许为空。", "DecisionTabImportValidator_17", "hrmp-brm-business"));
            return true;
        }
        if (!forPolicy) {
            // 非策略导入时，组织需按 编码|名称 填写
            String value = paramData.get("value");
            // Each comma-separated org must split into exactly two parts around one "|":
            // "A01|Head" passes, while "A01", "A|B|C" and "A01|" fail, the last because split
            // drops the trailing empty part.
            String[] orgNums = value.split(",");
            for (String orgNum : orgNums) {
                // 格式不正确，返回
                if (!orgNum.contains("|") || orgNum.split("\\|").length != 2) {
                    importLogger.log(rowNum, ResManager.loadKDString(
                            "行政组织参数格式不正确，请按要求填写：编码|名称。",
                            "DecisionTabImportValidator_14", "hrmp-brm-business"));
                    return true;
                }
            }
        }
        return result;
    }

    private boolean judgeDynamicObj(int rowNum, ImportLogger importLogger,
                                    RuleOperatorEnum operatorEnum, Map<String, String> paramData,
                                    Set<String> notFoundIdNums, String entityNum) {
        String value = paramData.get("value");

        // 值为空  不需要值
        if (RuleOperatorEnum.IS_NULL == operatorEnum
                || RuleOperatorEnum.IS_NOT_NULL == operatorEnum) {
            if (HRStringUtils.isNotEmpty(value)) {
                importLogger.log(rowNum, String.format(
                        Locale.ROOT, ResManager.loadKDString(
                                "比较符%s不需要值。", "DecisionTabImportValidator_7", "hrmp-brm-business"), operatorEnum.getName()));
                return true;
            }
            return false;
        }
        // 校验是否引用到了无效数据
        if (HRStringUtils.isEmpty(value)) {
            return false;
        }
        // Without a set of unknown numbers for this entity, existence cannot be checked and the
        // value passes.
        if (notFoundIdNums == null) {
            return false;
        }
        List<String> numList = Lists.newArrayListWithCapacity(16);
        // Only IN and NOT_IN allow several comma-separated numbers; any other operator treats the
        // whole value as one number.
        if (RuleOperatorEnum.IN == operatorEnum
                || RuleOperatorEnum.NOT_IN == operatorEnum) {
            String[] nums = value.split(",");
            numList.addAll(Arrays.asList(nums));
        } else {
            numList.add(value);
        }
        StringBuilder sb = new StringBuilder();
        // All unknown numbers are gathered into one message, e.g. value "A,B,C" with unknown {B,C}
        // is reported as "B,C".
        numList.stream().filter(notFoundIdNums::contains)
                .forEach(num -> sb.append(num).append(','));
        if (sb.length() > 0) {
            String msg = ResManager.loadKDString(
                    "%1$s实体的编码为%2$s的数据不存在。",
                    "DecisionTabImportValidator_12", "hrmp-brm-business");
            importLogger.log(rowNum, String.format(msg,
                    entityNum, sb.substring(0, sb.length() - 1)));
            return true;
        }
        return false;
    }
}
