/*
 * Checks one imported target row and reports each problem through the ImportLogger, returning
 * whether the row passed. validate runs every check in a fixed order and passes the running result
 * from one to the next. Several checks also rewrite the row: enum fields are converted, a display
 * text is added for function targets, and the organization, app and scene numbers are replaced
 * with ids. The checks read lookups prepared beforehand in allPreData under the keys target,
 * targetNames, createBu, app, scene, sceneInputParams and refTargetReturnTypeMap. setImportOption
 * must be called before validate.
 */
package kd.hr.brm.business.service.impt.validator;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.ext.hr.ruleengine.enums.DateFormatEnum;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.hr.brm.business.service.impt.PolicyImportUtil;
import kd.hr.brm.business.util.TargetExpressionUtil;
import kd.hr.brm.common.enums.ReturnTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

public class TargetImportValidator {

    //指标编码正则校验
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^[a-zA-Z0-9_\\-@#$%^&*\\[\\]]+$");

    /**
     * validateStatus reads the targetAudit entry from this map and casts it to a primitive boolean
     * when the row's number matches an existing target. For such rows the map must be set and must
     * hold a Boolean under that key.
     */
    private Map<String, Object> importOption;

    /**
     * 设置导入选项
     * 导入选项：是否审核通过
     *
     * @param importOption 导入选项
     */
    public void setImportOption(Map<String, Object> importOption) {
        this.importOption = importOption;
    }

    /**
     * 指标导入校验
     *
     * @param rowNum      校验行
     * @param rowData     每行的数据集合
     * @param importLogger 错误日志收集器
     * @param allPreData  预加载的所有数据
     * @return 是否校验通过
     */
    public boolean validate(int rowNum, JSONObject rowData, ImportLogger importLogger, Map<String, Object> allPreData) {
        //基础数据校验
        boolean result = baseValidate(rowNum, rowData, importLogger);
        //数据状态校验
        result = validateStatus(result, rowNum, rowData, importLogger, allPreData);
        //校验名称编码合法性和是否重复
        result = validateNameAndNumber(result, rowNum, rowData, importLogger, allPreData);
        //校验指标表达式语法正确性--（非函数指标为 校验条件是否有效）
        result = validateGrammar(result, rowNum, rowData, importLogger, allPreData);
        //校验指标依赖的基础数据是否存在
        result = validateBaseDataExist(result, rowNum, rowData, importLogger, allPreData);
        //校验导入的指标是否被引用，若被引用，修改返回值类型时，报错
        result = validateTargetRef(result, rowNum, rowData, importLogger, allPreData);
        // Each check takes the earlier result and can only turn it false, so every check still
        // runs after a failure and all of the row's errors are logged together.
        return result;

    }

    /**
     * 基础数据校验
     * 确保数值正确
     */
    private boolean baseValidate(int rowNum, JSONObject rowData, ImportLogger importLogger) {
        boolean result = true;

        String buNumber = rowData.getString("bu_number");
        String number = rowData.getString("number");
        JSONArray nameMulti = rowData.getJSONArray("name");
        String sceneNum = rowData.getString("scene_number");
        String appNum = rowData.getString("bizapp_number");
        String returnType = rowData.getString("returntype");
        // The converted value is written back into the row, so later checks such as
        // validateConditionTarget and validateTargetRef compare the converted returntype and not
        // the raw imported text.
        returnType = PolicyImportUtil.getEnumFieldValue("brm_target", "returntype", returnType);
        rowData.put("returntype", returnType);
        String enableStr = rowData.getString("enable");
        enableStr = PolicyImportUtil.getEnumFieldValue("brm_target", "enable", enableStr);
        rowData.put("enable", enableStr);
        String scopeStr = rowData.getString("applicationscope");
        scopeStr = PolicyImportUtil.getEnumFieldValue("brm_target", "applicationscope", scopeStr);
        rowData.put("applicationscope", scopeStr);
        String targetType = rowData.getString("targettypegroup");
        targetType = PolicyImportUtil.getEnumFieldValue("brm_target", "targettypegroup", targetType);
        rowData.put("targettypegroup", targetType);
        String dateFormat = rowData.getString("dateformat");
        String conditions = rowData.getString("conditions");
        String results = rowData.getString("results");
        String elses = rowData.getString("elses");

        // applicationscope, dateformat, results and elses are not part of this general required
        // check; results and elses are checked separately for condition targets below.
        if (HRStringUtils.isEmpty(buNumber) || HRStringUtils.isEmpty(number)
                || nameMulti == null || nameMulti.size() == 0
                || HRStringUtils.isEmpty(sceneNum)
                || HRStringUtils.isEmpty(appNum)
                || HRStringUtils.isEmpty(returnType)
                || HRStringUtils.isEmpty(enableStr)
                || HRStringUtils.isEmpty(targetType)
                || HRStringUtils.isEmpty(conditions)) {
            importLogger.log(rowNum, ResManager.loadKDString("必填项为空。", "TargetImportValidator_0", "hrmp-brm-business"));
            result = false;

        }
        // Condition targets also need both results and elses. The same message is logged as for
        // the general check, so a row that fails both checks gets it twice.
        boolean resultOrElseMissing = HRStringUtils.equals(targetType, "condition")
                && (HRStringUtils.isEmpty(results) || HRStringUtils.isEmpty(elses));
        if (resultOrElseMissing) {
            importLogger.log(rowNum, ResManager.loadKDString("必填项为空。", "TargetImportValidator_0", "hrmp-brm-business"));
            result = false;

        }
        // A date mask may only be given when the return type is the DATE enum value, and it must
        // resolve to a DateFormatEnum other than OTHER. A blank mask is accepted for any return
        // type.
        if (HRStringUtils.isNotEmpty(dateFormat)) {
            if (HRStringUtils.equals(returnType, ReturnTypeEnum.DATE.getValue())) {
                if (DateFormatEnum.getEnum(dateFormat).equals(DateFormatEnum.OTHER)) {
                    importLogger.log(rowNum, ResManager.loadKDString("日期掩码不符合规范，请检查。", "TargetImportValidator_8", "hrmp-brm-business"));
                    result = false;

                }
            } else {
                importLogger.log(rowNum, ResManager.loadKDString("指标返回类型为“日期”类型时，才需填写掩码。", "TargetImportValidator_9", "hrmp-brm-business"));
                result = false;

            }

        }
        return result;
    }

    /**
     * 数据状态校验
     * 已存在的指标在要求审核时，须为暂存状态
     */
    private boolean validateStatus(boolean result, int rowNum, JSONObject rowData, ImportLogger importLogger,
                                   Map<String, Object> allPreData) {
        // The map is keyed by target number. A number with no entry is a new target, so the status
        // rule does not apply to it.
        Map<String, DynamicObject> targetMap = (Map<String, DynamicObject>) allPreData.get("target");
        String targetNum = rowData.getString("number");
        DynamicObject targetDy = targetMap.get(targetNum);
        if (targetDy != null) {
            boolean audit = (boolean) importOption.get("targetAudit");
            // When audit is requested, an existing target passes only if its status is "A"; any
            // other status marks the row as failed.
            if (audit && !HRStringUtils.equals(targetDy.getString("status"), "A")) {
                result = false;
            }
        }
        return result;
    }

    /**
     * 校验名称编码合法性和是否重复
     */
    private boolean validateNameAndNumber(boolean result, int rowNum, JSONObject rowData, ImportLogger importLogger,
                                          Map<String, Object> allPreData) {
        String number = rowData.getString("number");
        JSONArray nameMulti = rowData.getJSONArray("name");
        //校验编码合法性
        if (number == null || !NUMBER_PATTERN.matcher(number).find()) {
            importLogger.log(rowNum, ResManager.loadKDString("指标编码不合法，请修改。", "TargetImportValidator_1", "hrmp-brm-business"));
            result = false;
        }

        //校验导入名称是否与已有数据重复
        List<DynamicObject> targetNameCol = (List<DynamicObject>) allPreData.get("targetNames");
        //过滤加载的编码本身的名称
        List<ILocaleString> targetNames = targetNameCol.stream()
                .filter(targetNameDy -> !HRStringUtils.equals(targetNameDy.getString("number"), number))
                .map(inputDy -> inputDy.getLocaleString("name"))
                .collect(Collectors.toList());
        // Names stored under this row's own number were filtered out above, so re-importing an
        // existing target with its unchanged name is not counted as a duplicate.
        if (!PolicyImportUtil.validateNameRepeat(nameMulti, targetNames)) {
            importLogger.log(rowNum, ResManager.loadKDString("指标名称重复。", "TargetImportValidator_2", "hrmp-brm-business"));
            result = false;
        }

        return result;
    }

    /**
     * 校验指标依赖的基础数据是否存在
     */
    private boolean validateBaseDataExist(boolean result, int rowNum, JSONObject rowData, ImportLogger importLogger,
                                          Map<String, Object> allPreData) {
        //校验创建组织是否存在
        Map<String, Long> buMap = (Map<String, Long>) allPreData.get("createBu");
        Long buId = buMap.get(rowData.getString("bu_number"));
        if (buId == null) {
            importLogger.log(rowNum, ResManager.loadKDString("创建组织不存在。", "TargetImportValidator_3", "hrmp-brm-business"));
            result = false;
        }
        // The number is replaced by the looked-up id, which is null when the organization was not
        // found, so after this step bu_number holds an id.
        rowData.put("bu_number", buId);
        //校验应用是否存在
        Map<String, String> appMap = (Map<String, String>) allPreData.get("app");
        String appId = appMap.get(rowData.getString("bizapp_number"));
        if (HRStringUtils.isEmpty(appId)) {
            importLogger.log(rowNum, ResManager.loadKDString("应用编码不存在。", "TargetImportValidator_4", "hrmp-brm-business"));
            result = false;
        }
        // The app number is likewise replaced by the looked-up app id, which may be null.
        rowData.put("bizapp_number", appId);
        //校验场景是否存在
        Map<String, DynamicObject> sceneMap = (Map<String, DynamicObject>) allPreData.get("scene");
        DynamicObject sceneDy = sceneMap.get(rowData.getString("scene_number"));
        if (sceneDy == null) {
            importLogger.log(rowNum, ResManager.loadKDString("场景编码不存在。", "TargetImportValidator_5", "hrmp-brm-business"));
            result = false;
        } else {
            // The scene number is replaced by the id only when the scene is found; otherwise the
            // original number stays in the row.
            rowData.put("scene_number", sceneDy.getLong("id"));
        }
        return result;
    }

    /**
     * 校验指标表达式语法正确性--（非函数指标为 校验条件是否有效）
     */
    private boolean validateGrammar(boolean result, int rowNum, JSONObject rowData, ImportLogger importLogger,
                                    Map<String, Object> allPreData) {

        String targetType = rowData.getString("targettypegroup");
        String conditions = rowData.getString("conditions");
        // This lookup uses scene_number while it still holds the scene number, because validate
        // calls validateGrammar before validateBaseDataExist replaces it with the id. A missing
        // sceneInputParams entry falls back to an empty map, so the lookup returns null instead of
        // failing on the map itself.
        Map<String, DynamicObjectCollection> sceneInputParamMap = (Map<String, DynamicObjectCollection>) allPreData.getOrDefault("sceneInputParams", Maps.newHashMapWithExpectedSize(16));
        List<Map<String, String>> inputParamList = ParamsUtil.getParamNumberList(sceneInputParamMap.get(rowData.getString("scene_number")), "inputparamstype", "inputobject", "inputname", "inputnumber", "inputcombo", "inputmultiple", "inputdateformat", "inputdynprop");
        List<Map<String, String>> paramsChildren = Lists.newArrayListWithCapacity(16);
        // A parameter's children are stored as a JSON string. They are parsed into a separate list
        // and appended only after the loop ends, so nested parameters take part in type lookup and
        // display replacement just like top-level ones, going one level deep.
        inputParamList.forEach(inputParam -> {
            if (inputParam.get("children") != null) {
                String children = inputParam.get("children");
                List<Map<String, String>> childrenList = SerializationUtils.fromJsonStringToList(children, Map.class);
                paramsChildren.addAll(childrenList);
            }
        });
        inputParamList.addAll(paramsChildren);
        //函数指标的表达式语法校验
        if (HRStringUtils.equals(targetType, "function")) {
            //预编译表达式
            if (!preExecuteFunctionTarget(rowNum, conditions, inputParamList, importLogger)) {
                result = false;
            }
            //生成函数表达式显示值
            if (conditions != null) {
                rowData.put("displayfunctext", generateDisplayFunction(conditions, inputParamList));
            }
        }
        //条件指标的条件有效性校验
        if (HRStringUtils.equals(targetType, "condition")) {
            if (!validateConditionTarget(rowNum, rowData.getString("returntype"),
                    conditions, rowData.getString("results"),
                    rowData.getString("elses"),
                    importLogger)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * 条件指标有效性校验
     */
    private boolean validateConditionTarget(int rowNum, String returnType, String conditionsText, String results,
                                            String elses,
                                            ImportLogger importLogger) {
        // On success the row is added to the logger's delRows as the one-row range {rowNum,
        // rowNum}. On failure the message list is logged as a single string.
        RuleValidateInfo validateInfo = RuleValidateUtil.validTarget(conditionsText, returnType, results, elses);
        if (validateInfo.isSuccess()) {
            importLogger.getDelRows().add(new int[]{rowNum, rowNum});
        } else {
            importLogger.log(rowNum, validateInfo.getMsgList().toString());
        }
        return validateInfo.isSuccess();
    }

    /**
     * 预编译函数指标表达式
     */
    private boolean preExecuteFunctionTarget(int rowNum, String expr, List<Map<String, String>> inputParamList, ImportLogger importLogger) {
        Map<String, String> paramTypeMap = Maps.newHashMapWithExpectedSize(16);
        //入参（封装求值需要的对应输入参数）
        inputParamList.forEach(paramMap -> paramTypeMap.put(paramMap.get("number"), paramMap.get("type")));
        Map<String, Object> resultMap = TargetExpressionUtil.preCompileExpression(expr, paramTypeMap);
        // The compiler result is read from the isSuccess and errorMsg entries. On failure the
        // error text is logged; on success the same one-row delRows range is added as for
        // condition targets.
        boolean isSuccess = (boolean) resultMap.get("isSuccess");
        if (!isSuccess) {
            String errorMsg = (String) resultMap.get("errorMsg");
            importLogger.log(rowNum, errorMsg);
        } else {
            importLogger.getDelRows().add(new int[]{rowNum, rowNum});
        }
        return isSuccess;
    }

    /**
     * 生成函数表达式显示值
     */
    private String generateDisplayFunction(String conditions, List<Map<String, String>> inputParamList) {
        // Parameters are replaced in list order, so top-level names are substituted before
        // children's names.
        for (Map<String, String> inputParam : inputParamList) {
            // Each $number$ placeholder is replaced with the parameter name as plain text. For
            // example, with number "age" and name "Age", "$age$ > 18" becomes "Age > 18".
            conditions = conditions.replace("$" + inputParam.get("number") + "$", inputParam.get("name"));
        }
        return conditions;
    }

    /**
     * 校验导入的指标是否被引用，若被引用，修改返回值类型时，报错
     */
    private boolean validateTargetRef(boolean result, int rowNum, JSONObject rowData, ImportLogger importLogger,
                                      Map<String, Object> allPreData) {
        Map<String, String> refTargetReturnTypeMap = (Map<String, String>) allPreData.get("refTargetReturnTypeMap");
        // Without reference data no target counts as referenced, so the row keeps its current
        // result.
        if (refTargetReturnTypeMap == null) {
            return result;
        }
        //被引用的指标的返回类型，若修改了，则报错
        String number = rowData.getString("number");
        String originReturnType = refTargetReturnTypeMap.get(number);
        String returnType = rowData.getString("returntype");
        // Only numbers present in the map, meaning referenced targets, are compared. The stored
        // return type is compared with the converted returntype from baseValidate. A referenced
        // target imported with a different return type fails, while a new return type on an
        // unreferenced target is allowed.
        if (originReturnType != null && !HRStringUtils.equals(originReturnType, returnType)) {
            importLogger.log(rowNum, ResManager.loadKDString("被引用的指标不允许修改返回值类型。", "TargetImportValidator_6", "hrmp-brm-business"));
            result = false;
        }
        return result;
    }
}
