/*
 * Turns scene-parameter import rows into new input or output parameter entries on rule scenes, and
 * stages each accepted row as a brm_sceneparam_tmp record. For each row, build validates it, looks
 * the scene up by number in the shared allPreData map and hands it to the input or output handler.
 * That handler skips parameter numbers the scene already has, appends the new entry to the scene
 * in memory and queues a temp record under sceneColForSave. saveTmp later writes that queue, and
 * fromTempleToScene replays a stored temp record onto a scene looked up by id. Both handlers read
 * the logId that build sets, so they depend on build running first.
 */
package kd.hr.brm.business.service.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.ext.hr.ruleengine.enums.DateFormatEnum;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.hr.brm.business.service.impt.validator.SceneParamImportValidator;
import kd.hr.brm.common.constants.PolicyImportConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class SceneParamsImportService implements PolicyImportConstants {
    /**
     * helper works on the scene and builds its entry rows, entityHelper only creates empty
     * object-type references for the paramobject column, and tmpHelper creates and saves the
     * staging records.
     */
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_scene");
    private final HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_objecttype");
    private final HRBaseServiceHelper tmpHelper = new HRBaseServiceHelper("brm_sceneparam_tmp");

    private final SceneParamImportValidator validator = new SceneParamImportValidator();
    /**
     * Set on each build call whose row passes validation, then copied into every temp record. One
     * service instance therefore carries the log id of the last such row.
     */
    private Long logId;

    public void setImportOption(Map<String, Object> importOption) {
        validator.setImportOption(importOption);
    }

    public void save(DynamicObjectCollection sceneCol) {
        helper.save(sceneCol);
    }

    /**
     * Writes every temp record queued by the handlers since the last call. A missing or empty
     * queue makes this a no-op.
     */
    public void saveTmp(Map<String, Object> allPreData) {
        DynamicObjectCollection tmpSceneParams = (DynamicObjectCollection)allPreData.get("sceneColForSave");
        if (tmpSceneParams == null || tmpSceneParams.isEmpty()) {
            return;
        }
        tmpHelper.save(tmpSceneParams);
        // Dropping the key makes the next buildTempleObject start a new collection, so records
        // already written here are not saved again by a later call.
        allPreData.remove("sceneColForSave");
    }

    /**
     * Rows that fail validate are left alone. Rows that pass are always added to the logger's
     * delete-row list. This happens even when the handler returns early because the parameter
     * number is already on the scene or the scene-status check fails.
     */
    public void build(String importType, int rowNum, JSONObject rowData, ImportLogger importLogger, Map<String, Object> allPreData, Long logId, int batchId) {
        if (!validator.validate(rowNum, rowData, importLogger, allPreData)) {
            return;
        }
        this.logId = logId;
        String sceneNumber = rowData.getString("number");
        String inputOrOutput = rowData.getString("input/output");
        Map<String, DynamicObject> sceneMap = (Map)allPreData.get("scene");
        // The handlers dereference scene without a null check, so the row's number must already be
        // a key of the scene map.
        DynamicObject scene = sceneMap.get(sceneNumber);
        DynamicObject tmpSceneParam = tmpHelper.generateEmptyDynamicObject();
        tmpSceneParam.set("batchnumber", batchId);
        // Only the exact value input takes the input path. output, any other text and a missing
        // column all go to the output handler.
        if (HRStringUtils.equals(inputOrOutput, "input")) {
            handleInputParams(importType, rowNum, tmpSceneParam, scene, rowData, allPreData, importLogger);
        } else {
            handleOutputParams(importType, rowNum, tmpSceneParam, scene, rowData, allPreData, importLogger);
        }
        // The handlers change the scene object in place, so this stores back the same instance
        // that was read above.
        sceneMap.put(sceneNumber, scene);
        allPreData.put("scene", sceneMap);
        importLogger.getDelRows().add(new int[] {rowNum, rowNum});
    }

    private void handleInputParams(String importType, int rowNum, DynamicObject tmpSceneParam, DynamicObject scene, JSONObject rowData, Map<String, Object> allPreData, ImportLogger importLogger) {
        DynamicObjectCollection inputCol = scene.getDynamicObjectCollection("sceneinputparams");
        String inputParamNum = rowData.getString("paramnumber");
        // Duplicates are matched on the entry's inputnumber. New entries are added to this same
        // collection below, so a later row in the import with the same parameter number is skipped
        // too, with nothing logged.
        boolean isPresent = inputCol.stream().anyMatch(input -> HRStringUtils.equals(input.getString("inputnumber"), inputParamNum));
        if (isPresent) {
            return;
        }
        // The scene-status check runs only for parameters that are not yet on the scene.
        boolean result = this.validator.validateSceneStatus(importType, rowNum, rowData, importLogger, allPreData);
        if (!result) {
            return;
        }
        JSONArray paramNameMulti = rowData.getJSONArray("paramname");
        LocaleString inputNameLocale = PolicyImportUtil.transMultiField(paramNameMulti);
        String inputType = rowData.getString("paramstype");
        String inputObject = rowData.getString("paramobject");
        DynamicObject inputObjDy = null;
        // The paramobject text becomes both the id and the number of an otherwise empty
        // object-type reference. With no text the reference stays null.
        if (HRStringUtils.isNotEmpty(inputObject)) {
            inputObjDy = this.entityHelper.generateEmptyDynamicObject();
            inputObjDy.set("id", inputObject);
            inputObjDy.set("number", inputObject);
        }
        tmpSceneParam.set("scene", scene.getLong("id"));
        tmpSceneParam.set("number", inputParamNum);
        tmpSceneParam.set("name", inputNameLocale);
        tmpSceneParam.set("paramstype", inputType);
        tmpSceneParam.set("paramsobject", inputObjDy);
        tmpSceneParam.set("logid", this.logId);
        tmpSceneParam.set("inorout", "input");
        // A non-empty multiple value is mapped through the enum lookup for the temp entity's
        // multiple field before it is stored. Empty or missing values are stored as read.
        String multipleStr = (String)rowData.get("multiple");
        if (HRStringUtils.isNotEmpty(multipleStr)) {
            multipleStr = PolicyImportUtil.getEnumFieldValue("brm_sceneparam_tmp", "multiple", multipleStr);
        }
        tmpSceneParam.set("multiple", multipleStr);
        String combo = rowData.getString("combo");
        tmpSceneParam.set("combo", combo);
        String dateFormat = rowData.getString("dateFormat");
        // Only date parameters get a dateFormat on the temp record, defaulting to the YYYY_MM_DD
        // enum value when the row leaves it blank.
        if (HRStringUtils.equals(inputType, ParamTypeEnum.DATE.getValue())) {
            if (HRStringUtils.isEmpty(dateFormat)) {
                dateFormat = DateFormatEnum.YYYY_MM_DD.getValue();
            }
            tmpSceneParam.set("dateFormat", dateFormat);
        }
        buildTempleObject(allPreData, tmpSceneParam);
        // sceneInputParams maps each scene number to the input entries added during this import.
        // The map and the per-scene list are created on first use and put back so they persist in
        // allPreData.
        Map<String, DynamicObjectCollection> sceneInputParamMap = (Map)allPreData.getOrDefault("sceneInputParams", Maps.newHashMapWithExpectedSize(16));
        DynamicObjectCollection inputParams = sceneInputParamMap.getOrDefault(scene.getString("number"), new DynamicObjectCollection());
        DynamicObject inputParamDy = this.helper.generateEmptyEntryDynamicObject("sceneinputparams");
        inputParamDy.set("inputnumber", inputParamNum);
        inputParamDy.set("inputname", inputNameLocale);
        inputParamDy.set("inputparamstype", inputType);
        inputParamDy.set("inputobject", inputObjDy);
        inputParamDy.set("inputmultiple", multipleStr);
        inputParamDy.set("inputcombo", combo);
        // For non-date parameters this still writes whatever dateFormat text the row carries,
        // since the default is applied only inside the date branch.
        inputParamDy.set("inputdateformat", dateFormat);
        inputCol.add(inputParamDy);
        // The same entry object goes into the scene's own collection and into the per-scene list,
        // so a change made through one is seen through the other.
        inputParams.add(inputParamDy);
        sceneInputParamMap.put(scene.getString("number"), inputParams);
        allPreData.put("sceneInputParams", sceneInputParamMap);
    }

    /**
     * Mirrors handleInputParams with the output fields, except that new output entries are not
     * recorded in sceneInputParams.
     */
    private void handleOutputParams(String importType, int rowNum, DynamicObject tmpSceneParam, DynamicObject scene, JSONObject rowData, Map<String, Object> allPreData, ImportLogger importLogger) {
        DynamicObjectCollection outputCol = scene.getDynamicObjectCollection("sceneoutputparams");
        String outputParamNum = rowData.getString("paramnumber");
        boolean isPresent = outputCol.stream().anyMatch(output -> HRStringUtils.equals(output.getString("outputnumber"), outputParamNum));
        if (isPresent) {
            return;
        }
        boolean result = this.validator.validateSceneStatus(importType, rowNum, rowData, importLogger, allPreData);
        if (!result) {
            return;
        }
        JSONArray paramNameMulti = rowData.getJSONArray("paramname");
        LocaleString outputNameLocale = PolicyImportUtil.transMultiField(paramNameMulti);
        String outputType = rowData.getString("paramstype");
        DynamicObject outputObjDy = null;
        String outputObject = rowData.getString("paramobject");
        if (HRStringUtils.isNotEmpty(outputObject)) {
            outputObjDy = this.entityHelper.generateEmptyDynamicObject();
            outputObjDy.set("id", outputObject);
            outputObjDy.set("number", outputObject);
        }
        tmpSceneParam.set("scene", scene.getLong("id"));
        tmpSceneParam.set("number", outputParamNum);
        tmpSceneParam.set("name", outputNameLocale);
        tmpSceneParam.set("paramstype", outputType);
        tmpSceneParam.set("paramsobject", outputObjDy);
        tmpSceneParam.set("logid", this.logId);
        tmpSceneParam.set("inorout", "output");
        String multipleStr = (String)rowData.get("multiple");
        if (HRStringUtils.isNotEmpty(multipleStr)) {
            multipleStr = PolicyImportUtil.getEnumFieldValue("brm_sceneparam_tmp", "multiple", multipleStr);
        }
        tmpSceneParam.set("multiple", multipleStr);
        String dateFormat = rowData.getString("dateFormat");
        if (HRStringUtils.equals(outputType, ParamTypeEnum.DATE.getValue())) {
            if (HRStringUtils.isEmpty(dateFormat)) {
                dateFormat = DateFormatEnum.YYYY_MM_DD.getValue();
            }
            tmpSceneParam.set("dateFormat", dateFormat);
        }
        String combo = rowData.getString("combo");
        tmpSceneParam.set("combo", combo);
        buildTempleObject(allPreData, tmpSceneParam);
        DynamicObject outputParamDy = this.helper.generateEmptyEntryDynamicObject("sceneoutputparams");
        outputParamDy.set("outputnumber", outputParamNum);
        outputParamDy.set("outputname", outputNameLocale);
        outputParamDy.set("outputparamstype", outputType);
        outputParamDy.set("outputobject", outputObjDy);
        outputParamDy.set("outputmultiple", multipleStr);
        outputParamDy.set("outputcombo", combo);
        outputParamDy.set("outputdateformat", dateFormat);
        outputCol.add(outputParamDy);
    }

    /**
     * Appends one temp record to the sceneColForSave queue in allPreData, creating the queue on
     * first use. saveTmp writes this queue and then removes it.
     */
    private void buildTempleObject(Map<String, Object> allPreData, DynamicObject tmpSceneParam) {
        DynamicObjectCollection sceneColForSave = (DynamicObjectCollection)allPreData.getOrDefault("sceneColForSave", new DynamicObjectCollection());
        sceneColForSave.add(tmpSceneParam);
        allPreData.put("sceneColForSave", sceneColForSave);
    }

    /**
     * Rebuilds a scene entry from a stored temp record. The scene is found by the id of the
     * record's scene reference, and that id must be a key of sceneMap. inorout picks the
     * collection, and any value other than input means output. A new row is appended with addNew
     * and no duplicate check.
     */
    public void fromTempleToScene(DynamicObject tmpSceneParam, Map<Long, DynamicObject> sceneMap) {
        long sceneId = tmpSceneParam.getDynamicObject("scene").getLong("id");
        DynamicObject sceneDy = sceneMap.get(sceneId);
        String inOrOut = tmpSceneParam.getString("inorout");
        if (HRStringUtils.equals(inOrOut, "input")) {
            DynamicObjectCollection inputParams = sceneDy.getDynamicObjectCollection("sceneinputparams");
            DynamicObject inputDy = inputParams.addNew();
            inputDy.set("inputnumber", tmpSceneParam.getString("number"));
            inputDy.set("inputname", tmpSceneParam.get("name"));
            inputDy.set("inputparamstype", tmpSceneParam.get("paramstype"));
            inputDy.set("inputobject", tmpSceneParam.get("paramsobject"));
            inputDy.set("inputmultiple", tmpSceneParam.get("multiple"));
            inputDy.set("inputcombo", tmpSceneParam.get("combo"));
            inputDy.set("inputdateformat", tmpSceneParam.get("dateformat"));
        } else {
            DynamicObjectCollection outputParams = sceneDy.getDynamicObjectCollection("sceneoutputparams");
            DynamicObject outputDy = outputParams.addNew();
            outputDy.set("outputnumber", tmpSceneParam.getString("number"));
            outputDy.set("outputname", tmpSceneParam.get("name"));
            outputDy.set("outputparamstype", tmpSceneParam.get("paramstype"));
            outputDy.set("outputobject", tmpSceneParam.get("paramsobject"));
            outputDy.set("outputmultiple", tmpSceneParam.get("multiple"));
            outputDy.set("outputcombo", tmpSceneParam.get("combo"));
            outputDy.set("outputdateformat", tmpSceneParam.get("dateformat"));
        }
    }
}
