/*
 * Checks one imported row that adds or updates an input or output parameter on a scene, and logs
 * each problem against the row number without throwing. validate runs the field-level checks and
 * the scene lookup first, and runs the entity and identifier/name checks only when both of those
 * pass. Every check reads preloaded data from allPreData: a "scene" map keyed by scene number and
 * a "paramsObject" set of entity numbers. baseValidate also rewrites the row's "paramstype" into
 * its stored enum value, so every later step, and the caller, sees the converted value.
 */
package kd.hr.brm.business.service.impt.validator;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.ext.hr.ruleengine.enums.DateFormatEnum;
import kd.hr.brm.business.service.impt.PolicyImportUtil;
import kd.hr.brm.common.enums.ParamTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

public class SceneParamImportValidator {
    /**
     * The identifier must start with a letter or underscore, followed only by letters, digits or
     * underscores. For example, "rate_1" and "_x" match, while "1rate" and "a-b" fail. Because of
     * the ^ and $ anchors, find() behaves like a full match here.
     */
    private static final Pattern PARAMCODE_PATTERN = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_]*$");
    /**
     * Only the "sceneAudit" entry is read, and only by validateSceneStatus, so this must be set
     * before that method is called.
     */
    private Map<String, Object> importOption;

    public void setImportOption(Map<String, Object> importOption) {
        this.importOption = importOption;
    }

    public boolean validate(int rowNum, JSONObject rowData, ImportLogger importLogger, Map<String, Object> allPreData) {
        // Every base error is logged, not just the first one. The scene-existence result is then
        // combined with that outcome.
        boolean result = baseValidate(rowNum, rowData, importLogger);
        result = validateSceneExist(result, rowNum, rowData, importLogger, allPreData);
        // Rows that fail the base checks or reference an unknown scene never reach the entity or
        // name checks. The entity check's result is carried into validateNameAndNumber through its
        // result argument.
        if(result) {
            result = validateBaseDataField(rowNum, rowData, importLogger, allPreData);
            result = validateNameAndNumber(result, rowNum, rowData, importLogger, allPreData);
        }
        return result;
    }


    private boolean baseValidate(int rowNum, JSONObject rowData, ImportLogger importLogger) {
        boolean result = true;
        String sceneNumber = rowData.getString("number");
        String inputOrOutput = rowData.getString("input/output");
        String paramNum = rowData.getString("paramnumber");
        JSONArray paramNameMulti = rowData.getJSONArray("paramname");
        String paramsType = rowData.getString("paramstype");
        String paramsObject = rowData.getString("paramobject");
        String multiple = rowData.getString("multiple");
        String combo = rowData.getString("combo");
        String dateFormat = rowData.getString("dateFormat");

        // Scene number, input/output, parameter number, parameter type and a non-empty
        // multilingual name array are all required.
        if (HRStringUtils.isEmpty(sceneNumber) || HRStringUtils.isEmpty(inputOrOutput)
                || HRStringUtils.isEmpty(paramNum) || paramNameMulti == null || paramNameMulti.size() == 0
                || HRStringUtils.isEmpty(paramsType)) {
            importLogger.log(rowNum, ResManager.loadKDString("必填项为空。", "SceneParamImportValidator_0", "hrmp-brm-business"));
            result = false;
        }

        // Any value other than "input", including an empty one, is treated as an output parameter.
        // The type must be converted before the comparisons below, because they compare against
        // ParamTypeEnum values.
        if("input".equals(inputOrOutput)){
            paramsType = PolicyImportUtil.getEnumFieldValue("brm_scene", "sceneinputparams", "inputparamstype", paramsType);
        } else {
            paramsType = PolicyImportUtil.getEnumFieldValue("brm_scene", "sceneoutputparams", "outputparamstype", paramsType);
        }
        rowData.put("paramstype", paramsType);

        // A dynamic-object or base-data type needs an entity in "paramobject".
        if (HRStringUtils.isEmpty(paramsObject)
                && (HRStringUtils.equals(paramsType, ParamTypeEnum.DYNAMICOBJECT.getValue())
                || HRStringUtils.equals(paramsType, ParamTypeEnum.BASEDATA.getValue()))) {
            importLogger.log(rowNum, ResManager.loadKDString("基础资料/业务对象为空。", "SceneParamImportValidator_1", "hrmp-brm-business"));
            result = false;
        }
        // The multiple-selection column may be filled only for base-data or enum types.
        if (HRStringUtils.isNotEmpty(multiple)
                && !HRStringUtils.equals(paramsType, ParamTypeEnum.BASEDATA.getValue())
                && !HRStringUtils.equals(paramsType, ParamTypeEnum.ENUM.getValue())) {
            importLogger.log(rowNum, ResManager.loadKDString("参数类型非枚举和基础资料时，不能填写允许多选。",
                    "SceneParamImportValidator_7", "hrmp-brm-business"));
            result = false;
        }
        if (HRStringUtils.equals(paramsType, ParamTypeEnum.ENUM.getValue())) {
            if (HRStringUtils.isEmpty(combo)) {
                importLogger.log(rowNum, ResManager.loadKDString("参数类型为枚举，下拉项不能为空。"
                        , "SceneParamImportValidator_8", "hrmp-brm-business"));
                result = false;
            } else {
                try {
                    // The parsed list is discarded. Only whether the combo text parses as a JSON
                    // list matters.
                    SerializationUtils.fromJsonString(combo, List.class);
                } catch (Exception ex) {
                    importLogger.log(rowNum, ResManager.loadKDString("下拉项格式填写不正确，请检查。"
                            , "SceneParamImportValidator_9", "hrmp-brm-business"));
                    result = false;
                }
            }
        }
        // A date mask is allowed only on date-type parameters, and it must map to a known
        // DateFormatEnum value rather than OTHER.
        if(HRStringUtils.isNotEmpty(dateFormat)){
            if(HRStringUtils.equals(paramsType, ParamTypeEnum.DATE.getValue())){
                if(DateFormatEnum.getEnum(dateFormat).equals(DateFormatEnum.OTHER)){
                    importLogger.log(rowNum, ResManager.loadKDString("日期掩码不符合规范，请检查。"
                            , "SceneParamImportValidator_11", "hrmp-brm-business"));
                    result = false;
                }
            } else {
                importLogger.log(rowNum, ResManager.loadKDString("非日期类型的参数不能填写掩码。"
                        , "SceneParamImportValidator_12", "hrmp-brm-business"));
                result = false;
            }
        }
        return result;
    }

    /**
     * Logs and returns false when the row's scene number is not in the preloaded scene map.
     * Otherwise it passes the incoming result through unchanged, so an earlier failure is kept.
     */
    public boolean validateSceneExist(boolean result, int rowNum, JSONObject rowData, ImportLogger importLogger,
                                      Map<String, Object> allPreData) {
        Map<String, DynamicObject> sceneMap = (Map<String, DynamicObject>) allPreData.get("scene");
        DynamicObject scene = sceneMap.get(rowData.getString("number"));
        if (scene == null) {
            importLogger.log(rowNum, ResManager.loadKDString("场景编码不存在。", "SceneParamImportValidator_2", "hrmp-brm-business"));
            return false;
        }
        return result;
    }

    /**
     * Not called from validate. Imports of type "new" always pass. Any other import type reads the
     * scene's status, so that scene must already have passed validateSceneExist.
     */
    public boolean validateSceneStatus(String importType, int rowNum, JSONObject rowData, ImportLogger importLogger,
                                       Map<String, Object> allPreData) {
        Map<String, DynamicObject> sceneMap = (Map<String, DynamicObject>) allPreData.get("scene");
        DynamicObject scene = sceneMap.get(rowData.getString("number"));
        if (HRStringUtils.equals(importType, "new")) {
            return true;
        }
        String sceneStatus = scene.getString("status");
        boolean audit = (boolean) importOption.get("sceneAudit");
        // When the sceneAudit option is on, only scenes in status "A" may be changed. With the
        // option off, any status passes.
        if(audit && !HRStringUtils.equals(sceneStatus, "A")) {
            importLogger.log(rowNum, ResManager.loadKDString("非暂存状态的场景不允许修改。",
                    "SceneParamImportValidator_10", "hrmp-brm-business"));
            return false;
        }
        return true;
    }

    /**
     * An empty "paramobject" passes. A non-empty one must appear in the preloaded set of entity
     * numbers.
     */
    private boolean validateBaseDataField(int rowNum, JSONObject rowData, ImportLogger importLogger,
                                          Map<String, Object> allPreData) {
        Set<String> entityNums = (Set<String>) allPreData.get("paramsObject");
        String paramsObject = rowData.getString("paramobject");
        if (HRStringUtils.isNotEmpty(paramsObject) && !entityNums.contains(paramsObject)) {
            importLogger.log(rowNum, ResManager.loadKDString("实体编码不存在。", "SceneParamImportValidator_3", "hrmp-brm-business"));
            return false;
        }
        return true;
    }

    private boolean validateNameAndNumber(boolean result, int rowNum, JSONObject rowData, ImportLogger importLogger,
                                          Map<String, Object> allPreData) {
        Map<String, DynamicObject> sceneMap = (Map<String, DynamicObject>) allPreData.get("scene");
        DynamicObject scene = sceneMap.get(rowData.getString("number"));
        // When the scene is missing, the incoming result is returned, leaving that error to
        // validateSceneExist.
        if (scene == null) {
            return result;
        }
        String paramNum = rowData.getString("paramnumber");
        String inputOrOutput = rowData.getString("input/output");
        DynamicObjectCollection inputDyCol = scene.getDynamicObjectCollection("sceneinputparams");
        DynamicObjectCollection outputDyCol = scene.getDynamicObjectCollection("sceneoutputparams");
        // Parameter already exists on the scene: skip identifier and name checks
        boolean paramExists = HRStringUtils.equals(inputOrOutput, "input") && inputDyCol.stream().anyMatch(inputDy ->
                HRStringUtils.equals(inputDy.getString("inputnumber"), paramNum)) ||
                (HRStringUtils.equals(inputOrOutput, "output") && outputDyCol.stream().anyMatch(outputDy ->
                        HRStringUtils.equals(outputDy.getString("outputnumber"), paramNum)));
        // Rows for parameters that already exist keep whatever result they arrived with.
        if (paramExists) {
            return result;
        }
        // An invalid identifier is logged, but the method continues, so a single row can report
        // both an identifier error and a name error.
        if (!PARAMCODE_PATTERN.matcher(paramNum).find()) {
            importLogger.log(rowNum, ResManager.loadKDString("参数标识不合法，请使用字母、数字、下划线组成，且不能以数字开头。",
                    "SceneParamImportValidator_4", "hrmp-brm-business"));
            result = false;
        }
        JSONArray paramNameMulti = rowData.getJSONArray("paramname");
        List<ILocaleString> paramNames;
        // Existing names are collected only from the same direction's collection. An input
        // parameter is compared with input names, and anything else is compared with output names.
        if(HRStringUtils.equals(inputOrOutput, "input")){
            paramNames = inputDyCol.stream().filter(inputDy -> !HRStringUtils.equals(inputDy.getString("inputnumber"), paramNum)
                    ).map(inputDy -> inputDy.getLocaleString("inputname")).collect(Collectors.toList());
        } else {
            paramNames = outputDyCol.stream().filter(outputDy -> !HRStringUtils.equals(outputDy.getString("outputnumber"), paramNum)
                    ).map(outputDy -> outputDy.getLocaleString("outputname")).collect(Collectors.toList());
        }

        // A false result from PolicyImportUtil.validateNameRepeat, given the row's names and the
        // existing ones, marks the row as failed with a duplicate-name message.
        if (!PolicyImportUtil.validateNameRepeat(paramNameMulti, paramNames)) {
            importLogger.log(rowNum, ResManager.loadKDString("参数名称重复。", "SceneParamImportValidator_5", "hrmp-brm-business"));
            result = false;
        }
        return result;
    }
}
