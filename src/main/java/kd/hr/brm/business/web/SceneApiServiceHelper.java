/*
 * Validates scene requests and turns them into scene records for an API layer. validatorBasicInfo
 * checks the basic fields and returns null on success, or "params error: " followed by the first
 * failing message. generateSceneDy then loads an existing scene or builds a new one from the same
 * map. fillParams (new scene) and fillParamsForModify (existing scene) fill the parameter entry
 * rows described by a SceneParams key set, and both pass each row through setParamsEntry.
 * setParamsEntry shares name and number maps across one call to reject duplicates. The delete
 * checks and the modify path consult SceneParamRefTool before removing parameters that may be
 * referenced.
 */
package kd.hr.brm.business.web;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.ruleengine.enums.DateFormatEnum;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.business.model.SceneParams;
import kd.hr.brm.business.util.SceneParamRefTool;
import kd.hr.brm.common.enums.ParamTypeEnum;
import kd.hr.hbp.business.service.ruleengine.RuleEngineValidatorService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 场景模块 - API服务
 */
public class SceneApiServiceHelper {

    /**
     * Shared helper bound to the brm_scene entity, used for existence checks, loading, and
     * generating empty scene and entry objects.
     */
    private final HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("brm_scene");

    /**
     * A non-null, non-zero sceneId excludes that record, so a scene being edited does not clash
     * with its own name. For example, scene 5 named "Pay" checking "Pay" is false unless another
     * scene has it. With a null or 0 id, any match counts.
     */
    public boolean existSceneName(Long sceneId, String sceneName) {
        QFilter qFilter;
        if (sceneId != null && sceneId != 0L) {
            qFilter = new QFilter("name", "=", sceneName).and("id", "!=",
                sceneId);
        } else {
            qFilter = new QFilter("name", "=", sceneName);
        }
        return sceneHelper.isExists(new QFilter[]{qFilter});
    }

    /**
     * Same rule as existSceneName, applied to the number field.
     */
    public boolean existSceneNumber(Long sceneId, String sceneNumber) {
        QFilter qFilter;
        if (sceneId != null && sceneId != 0L) {
            qFilter = new QFilter("number", "=", sceneNumber).and("id", "!=",
                sceneId);
        } else {
            qFilter = new QFilter("number", "=", sceneNumber);
        }
        return sceneHelper.isExists(new QFilter[]{qFilter});
    }

    /**
     * Only the three status codes "A", "B" and "C" pass; null or any other value gives false.
     */
    public boolean validStatus(String status) {
        return "A".equals(status) || "B".equals(status) || "C".equals(status);
    }

    /**
     * Checks run in a fixed order and stop at the first failure: empty map, name, enable, status,
     * then the id (modify) or the number and bizappid (add). Returns null when all pass. The casts
     * require id to be a Long and the other values Strings, otherwise a ClassCastException is
     * thrown.
     */
    public String validatorBasicInfo(Map<String, Object> sceneMap, boolean isAddScene) {
        StringBuilder errorMsg = new StringBuilder("params error: ");
        //入参非空判断
        if (sceneMap == null || sceneMap.isEmpty()) {
            errorMsg.append(ResManager.loadKDString("输入参数为空", "SceneApiServiceHelper_1",
                "hrmp-brm-business"));
            return errorMsg.toString();
        }
        // On add this is usually null or 0, so the name and number checks consider every stored
        // scene.
        Long sceneId = (Long) sceneMap.get("id");
        // 校验场景名称
        String name = (String) sceneMap.get("name");
        String number = (String) sceneMap.get("number");
        String bizAppId = (String) sceneMap.get("bizappid");
        // The name is required and must be unique in both modes.
        if (HRStringUtils.isEmpty(name) || existSceneName(sceneId, name)) {
            errorMsg.append(
                ResManager.loadKDString("场景名称为空或已存在。", "SceneApiServiceHelper_2",
                    "hrmp-brm-business"));
            return errorMsg.toString();
        }

        String isEnable = (String) sceneMap.get("enable");
        // enable is optional, but when present it must be exactly "1", "0" or "10".
        if (HRStringUtils.isNotEmpty(isEnable) && !HRStringUtils.equals(isEnable, "1")
            && !HRStringUtils.equals(isEnable, "0") && !HRStringUtils.equals(isEnable, "10")) {
            errorMsg.append(
                ResManager.loadKDString("请输入正确的启用状态值。", "SceneApiServiceHelper_3",
                    "hrmp-brm-business"));
            return errorMsg.toString();
        }
        // 校验审核状态status
        String status = (String) sceneMap.get("status");
        if (HRStringUtils.isEmpty(status)) {
            errorMsg.append(
                ResManager.loadKDString("请按要求填写“审核状态”。", "SceneApiServiceHelper_4",
                    "hrmp-brm-business"));
            return errorMsg.toString();
        }
        if (!this.validStatus(status)) {
            errorMsg.append(
                ResManager.loadKDString("审核状态值不正确。", "SceneApiServiceHelper_5",
                    "hrmp-brm-business"));
            return errorMsg.toString();
        }
        // 如果是修改场景，校验ID；如果是新增场景，校验编码和应用
        if (!isAddScene) {
            if (sceneId == null || sceneId == 0L) {
                errorMsg.append(
                    ResManager.loadKDString("场景ID为空", "SceneApiServiceHelper_0",
                        "hrmp-brm-business"));
                return errorMsg.toString();
            }
        } else {
            // 校验编码合法性，存在性
            if (StringUtils.isEmpty(number)
                || !RuleEngineValidatorService.validateSceneNumber(number)) {
                errorMsg.append(ResManager.loadKDString(
                    "场景编码不合法，建议由字母开头，并与下划线、数字组合。",
                    "SceneApiServiceHelper_6", "hrmp-brm-business"));
                return errorMsg.toString();
            }
            boolean isExist = this.existSceneNumber(sceneId, number);
            if (isExist) {
                errorMsg.append(
                    ResManager.loadKDString("场景编码已存在。", "SceneApiServiceHelper_7",
                        "hrmp-brm-business"));
                return errorMsg.toString();
            }
            // 校验应用
            if (HRStringUtils.isEmpty(bizAppId)) {
                errorMsg.append(
                    ResManager.loadKDString("应用不允许为空。", "SceneApiServiceHelper_8",
                        "hrmp-brm-business"));
                return errorMsg.toString();
            }
        }
        return null;
    }

    /**
     * Reads only id, number and name of the business app whose primary key is the given string.
     */
    private DynamicObject getBizApp(String appIdPK) {
        HRBaseServiceHelper bizAppHelper = new HRBaseServiceHelper("hbp_devportal_bizapp");
        return bizAppHelper.queryOne("id,number,name", appIdPK);
    }

    /**
     * 根据非空判断处理场景Dy
     *
     * @param sceneMap 场景信息Map
     * @return 场景Dy
     */
    public DynamicObject generateSceneDy(Map<String, Object> sceneMap) {
        DynamicObject sceneDy;
        Long sceneId = (Long) sceneMap.get("id");
        // A non-zero id means an edit. The stored scene is loaded, and only enable, status, name,
        // description and modifier can change. Number, bizapp and creator keep their stored
        // values.
        if (sceneId != null && sceneId != 0L) {
            sceneDy = sceneHelper.loadSingle(sceneId);
            String isEnable = (String) sceneMap.get("enable");
            if (HRStringUtils.isNotEmpty(isEnable)) {
                sceneDy.set("enable", isEnable);
            }
        } else {
            sceneDy = sceneHelper.generateEmptyDynamicObject();
            sceneDy.set("number", sceneMap.get("number"));
            DynamicObject bizApp = getBizApp((String) sceneMap.get("bizappid"));
            sceneDy.set("bizappid", bizApp);
            sceneDy.set("creator", RequestContext.get().getCurrUserId());
            // The id is allocated before saving so that the same value can serve as both id and
            // masterid of the new scene.
            sceneId = ORM.create().genLongId("brm_scene");
            sceneDy.set("id", sceneId);
            sceneDy.set("masterid", sceneId);
            // enable defaults to "1" when absent or empty. The other defaults apply only when the
            // key is absent; a key present with a null value stores null.
            String isEnable = (String) sceneMap.get("enable");
            sceneDy.set("enable", HRStringUtils.isEmpty(isEnable) ? "1" : isEnable);
            sceneDy.set("iseditscene", sceneMap.getOrDefault("iseditscene",
                Boolean.TRUE.toString()));
            sceneDy.set("iseditrule", sceneMap.getOrDefault("iseditrule",
                Boolean.TRUE.toString()));
        }
        // status and description overwrite only when non-empty, so a request may omit them. name
        // is set unconditionally, even to null.
        String status = (String) sceneMap.get("status");
        if (HRStringUtils.isNotEmpty(status)) {
            sceneDy.set("status", status);
        }
        sceneDy.set("name", sceneMap.get("name"));

        String description = (String) sceneMap.get("description");
        if (HRStringUtils.isNotEmpty(description)) {
            sceneDy.set("description", description);
        }
        // The modifier is set on both the new and the edit path.
        sceneDy.set("modifier", RequestContext.get().getCurrUserId());
        return sceneDy;
    }

    /**
     * Returns false when the value is empty or already taken. checkMap maps each value to the id
     * of the row holding it, and currentId 0 marks a new row. Example: with map {"age": 12}, row
     * 12 sending "age" passes, row 13 fails, and a new row (0) fails. On success the field is set
     * and the value is recorded against currentId. Because every new row records 0, a second new
     * row with the same value is rejected.
     */
    private boolean processReqNameOrNumber(Map<String, Object> reqParamMap, String paramKey,
        Map<String, Long> checkMap, DynamicObject sceneEntryDy, long currentId) {
        String reqParamValue = (String) reqParamMap.get(paramKey);
        if (HRStringUtils.isEmpty(reqParamValue)) {
            return false;
        }
        if (checkMap.containsKey(reqParamValue)) {
            if (currentId == 0L) {
                return false;
            }
            // 记录的id已经不是当前待更新的了，说明重复了
            long storageId = checkMap.get(reqParamValue);
            if (currentId != storageId) {
                return false;
            }
        }
        //场景标识/参数名称校验通过
        sceneEntryDy.set(paramKey, reqParamValue);
        checkMap.put(reqParamValue, currentId);
        return true;
    }

    /**
     * Rejects an empty type or one that ParamTypeEnum maps to OTHER, that is, an unrecognised type
     * string.
     */
    private boolean processParamType(Map<String, Object> reqParamMap, String paramKey,
        DynamicObject sceneEntryDy) {
        String paramTypeValue = (String) reqParamMap.get(paramKey);
        if (HRStringUtils.isEmpty(paramTypeValue) || ParamTypeEnum.OTHER == ParamTypeEnum.getEnum(
            paramTypeValue)) {
            return false;
        }
        //参数类型校验通过
        sceneEntryDy.set(paramKey, paramTypeValue);
        return true;
    }

    /**
     * Rejects an empty mask or one that DateFormatEnum maps to OTHER.
     */
    private boolean processDateFormat(Map<String, Object> reqParamMap, String paramKey,
        DynamicObject sceneEntryDy) {
        String dateFormat = (String) reqParamMap.get(paramKey);
        if (HRStringUtils.isEmpty(dateFormat) || DateFormatEnum.OTHER.equals(
            DateFormatEnum.getEnum(dateFormat))) {
            return false;
        }
        //日期掩码校验通过
        sceneEntryDy.set(paramKey, dateFormat);
        return true;
    }

    /**
     * The only accepted modify statuses are new, modify and delete.
     */
    private boolean processModifyStatus(String modifyStatus) {
        return "new".equals(modifyStatus)
            || "modify".equals(modifyStatus)
            || "delete".equals(modifyStatus);
    }

    /**
     * Returns null for a null or empty list, or when every row is valid. Otherwise it returns the
     * error text prefixed with the entry parameter type. Each row is added to the collection
     * before it is validated, so a failure leaves the rows processed so far in place.
     */
    public String fillParams(DynamicObject sceneObj, List<Map<String, Object>> paramsList,
        SceneParams sceneParamsKey) {
        if (paramsList == null || paramsList.isEmpty()) {
            return null;
        }
        StringBuilder errorMsg = new StringBuilder(sceneParamsKey.getEntryParamsType()).append(" params error: ");

        DynamicObjectCollection paramsCol =
            sceneHelper.generateEmptyEntryCollection(sceneObj, sceneParamsKey.getEntryKey());
        // The maps start empty, so uniqueness is checked only among the rows of this request.
        // Every row uses currentId 0.
        Map<String, Long> nameMap = new HashMap<>(16);
        Map<String, Long> numberMap = new HashMap<>(16);
        for (Map<String, Object> reqParamMap : paramsList) {
            DynamicObject sceneEntryParamsDY =
                sceneHelper.generateEmptyEntryDynamicObject(sceneParamsKey.getEntryKey());
            paramsCol.add(sceneEntryParamsDY);
            boolean setFlag = this.setParamsEntry(sceneEntryParamsDY, reqParamMap, errorMsg, sceneParamsKey, nameMap, numberMap, 0L);
            if (!setFlag) {
                return errorMsg.toString();
            }
        }
        return null;
    }

    /**
     * 修改场景时填充候选参数和输出参数
     */
    public String fillParamsForModify(DynamicObject sceneObj,
        List<Map<String, Object>> paramsList, SceneParams sceneParamsKey) {
        if (paramsList == null || paramsList.isEmpty()) {
            return null;
        }
        StringBuilder errorMsg = new StringBuilder();
        // Edits the scene's existing entry collection in place instead of building a new one.
        DynamicObjectCollection originParamsCol =
            sceneObj.getDynamicObjectCollection(sceneParamsKey.getEntryKey());
        Map<String, Long> nameDbMap = new HashMap<>(16);
        Map<String, Long> numberDbMap = new HashMap<>(16);
        Map<Long, DynamicObject> originDbMap = new HashMap<>(16);
        // The maps are seeded from the stored rows, so new or changed values are checked against
        // existing ones. Each stored value maps to its own row id, which lets a modified row keep
        // its current name and number.
        originParamsCol.forEach(dyObj -> {
            Long id = dyObj.getLong("id");
            nameDbMap.put(dyObj.getString(sceneParamsKey.getNameKey()), id);
            numberDbMap.put(dyObj.getString(sceneParamsKey.getNumberKey()), id);
            originDbMap.put(id, dyObj);
        });
        //校验删除时，是否有被引用
        Set<String> reqNumberSet =
            paramsList
                .stream()
                .filter(paramsMap-> {
                        String modifyStatus = (String) paramsMap.get("modifystatus");
                        return "modify".equals(modifyStatus)
                            || "delete".equals(modifyStatus);
                    }
                )
                .map(paramsMap->(String) paramsMap.get(sceneParamsKey.getNumberKey()))
                .collect(Collectors.toSet());
        boolean isRef =
            checkParamsRef((Long) sceneObj.getPkValue(), errorMsg,
                sceneParamsKey.getEntryParamsType(), reqNumberSet);
        if (isRef) {
            return errorMsg.toString();
        }
        Set<Long> delIdSet = new HashSet<>(16);
        //遍历参数，挨个去生成候选参数DY
        for (Map<String, Object> reqParamMap : paramsList) {
            DynamicObject sceneEntryParamsDY = null;
            // For modify, this id must match a stored row. If it does not, originDbMap yields null
            // and the row is skipped without an error.
            Long paramId = (Long) reqParamMap.get("id");
            String modifyStatus = (String) reqParamMap.get("modifystatus");
            // Rows without a modifystatus are ignored entirely.
            if (HRStringUtils.isEmpty(modifyStatus)) {
                continue;
            }
            if (!this.processModifyStatus(modifyStatus)) {
                errorMsg
                    .append(String.format(Locale.ROOT,
                        ResManager.loadKDString("参数 %s 修改状态取值不符合要求。", "SceneApiServiceHelper_9",
                            "hrmp-brm-business"), paramId));
                return errorMsg.toString();
            }
            switch (modifyStatus) {
                case "new":
                    sceneEntryParamsDY =
                        sceneHelper.generateEmptyEntryDynamicObject(sceneParamsKey.getEntryKey());
                    //新增参数
                    originParamsCol.add(sceneEntryParamsDY);
                    // 新增的ID置为0，方便校验逻辑
                    paramId = 0L;
                    break;
                case "modify":
                    //获取参数行
                    sceneEntryParamsDY = originDbMap.get(paramId);
                    break;
                case "delete":
                    // Deleted rows are only removed after the loop, so an earlier error return
                    // leaves them in place. Their names and numbers stay in the maps throughout,
                    // so a new row in the same request cannot reuse them.
                    delIdSet.add(paramId);
                    break;
                default:
                    //无法进入该default
                    break;
            }
            if(sceneEntryParamsDY != null) {
                //修改或新增候选元素
                boolean setFlag = this.setParamsEntry(sceneEntryParamsDY, reqParamMap, errorMsg, sceneParamsKey,
                    nameDbMap, numberDbMap, paramId);
                if (!setFlag) {
                    return errorMsg.toString();
                }
            }
        }
        // 删除集合中删除数据
        originParamsCol.removeIf(paramDy-> delIdSet.contains(paramDy.getLong("id")));
        return null;
    }

    /**
     * Delegates to SceneParamRefTool.isParamReferred with fresh result sets. Returns true when the
     * tool puts anything into the referenced set, and any message it writes goes into errorMsg.
     */
    private boolean checkParamsRef(Long sceneId, StringBuilder errorMsg, String ioType,
        Set<String> paramsNumber) {
        Set<String> isRefSet = new HashSet<>(16);
        Set<String> isNotRefList = new HashSet<>(16);
        SceneParamRefTool.isParamReferred(sceneId, paramsNumber,
            ioType, errorMsg, isRefSet, isNotRefList);
        return !isRefSet.isEmpty();
    }

    /**
     * Returns true only when the stored enable value is exactly "0".
     */
    public boolean checkSceneEnableForDel(DynamicObject sceneObj) {
        String isEnable = sceneObj.getString("enable");
        return "0".equals(isEnable);
    }

    /**
     * Input parameter numbers are checked first, then output numbers. It returns true as soon as
     * the shared referenced set is non-empty, so the output check runs only when no input is
     * referenced.
     */
    public boolean checkSceneForDel(DynamicObject sceneObj, StringBuilder errorMsg) {
        DynamicObjectCollection inputObjs = sceneObj.getDynamicObjectCollection("sceneinputparams");
        Set<String> inputNumSet =
            inputObjs
                .stream()
                .map(inputObj->inputObj.getString("inputnumber"))
                .collect(Collectors.toSet());
        Set<String> isRefSet = new HashSet<>(16);
        Set<String> isNotRefList = new HashSet<>(16);
        SceneParamRefTool.isParamReferred(sceneObj.getLong("id"), inputNumSet,
            "input", errorMsg, isRefSet, isNotRefList);
        if (!isRefSet.isEmpty()) {
            return true;
        }
        DynamicObjectCollection outputObjs = sceneObj.getDynamicObjectCollection("sceneoutputparams");
        Set<String> outputNumSet =
            outputObjs
                .stream()
                .map(obj->obj.getString("outputnumber"))
                .collect(Collectors.toSet());
        SceneParamRefTool.isParamReferred(sceneObj.getLong("id"), outputNumSet,
            "output", errorMsg, isRefSet, isNotRefList);
        if (!isRefSet.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Validation runs in this order: number, name, type, then date mask (DATE), combo (ENUM),
     * bound object (BASEDATA or DYNAMICOBJECT), dynamic properties (DYNAMICOBJECT) and multiple
     * (ENUM or BASEDATA). The number is checked first so later messages can quote it. Fields set
     * before a failure remain on the entry. paramType is the raw request string compared against
     * enum values.
     */
    private boolean setParamsEntry(DynamicObject sceneEntryParamsDY, Map<String, Object> reqParamMap,
                                   StringBuilder errorMsg, SceneParams sceneParams, Map<String, Long> nameMap,
                                   Map<String, Long> numberMap, long currentId) {
        String number = (String) reqParamMap.get(sceneParams.getNumberKey());
        String paramType = (String) reqParamMap.get(sceneParams.getParamsTypeKey());
        if (!this.processReqNameOrNumber(reqParamMap, sceneParams.getNumberKey(), numberMap,
            sceneEntryParamsDY, currentId)) {
            errorMsg.append(ResManager.loadKDString("参数标识为空或者重复。",
                "SceneApiServiceHelper_10", "hrmp-brm-business"));
            return false;
        }
        if (!this.processReqNameOrNumber(reqParamMap, sceneParams.getNameKey(), nameMap,
            sceneEntryParamsDY, currentId)) {
            errorMsg.append(String.format(Locale.ROOT,
                ResManager.loadKDString("参数 %s 名称为空或者重复。", "SceneApiServiceHelper_11",
                    "hrmp-brm-business"), number));
            return false;
        }

        if (!this.processParamType(reqParamMap, sceneParams.getParamsTypeKey(), sceneEntryParamsDY)) {
            errorMsg.append(String.format(Locale.ROOT,
                ResManager.loadKDString("参数 %s 类型为空或者类型不规范。", "SceneApiServiceHelper_12",
                    "hrmp-brm-business"), number));
            return false;
        }

        if (ParamTypeEnum.DATE.getValue().equals(paramType)
            && !this.processDateFormat(reqParamMap, sceneParams.getDateFormatKey(),
            sceneEntryParamsDY)) {
            errorMsg.append(String.format(Locale.ROOT,
                ResManager.loadKDString("参数 %s 掩码为空或者格式错误。", "SceneApiServiceHelper_13",
                    "hrmp-brm-business"), number));
            return false;
        }

        // The combo value is copied as given, including null, without validation.
        if (ParamTypeEnum.ENUM.getValue().equals(paramType)) {
            sceneEntryParamsDY.set(sceneParams.getComboKey(),
                reqParamMap.get(sceneParams.getComboKey()));
        }

        if (ParamTypeEnum.BASEDATA.getValue().equals(paramType)
            || ParamTypeEnum.DYNAMICOBJECT.getValue().equals(paramType)) {
            // A bound object is mandatory for BASEDATA and DYNAMICOBJECT types, and an empty value
            // fails the row.
            String paramObj = (String) reqParamMap.get(sceneParams.getObjectKey());
            if (StringUtils.isEmpty(paramObj)) {
                errorMsg.append(String.format(Locale.ROOT,
                    ResManager.loadKDString("参数 %s 绑定对象为空。", "SceneApiServiceHelper_14",
                        "hrmp-brm-business"), number));
                return false;
            }
            sceneEntryParamsDY.set(sceneParams.getObjectKey(), paramObj);
        }
        if (ParamTypeEnum.DYNAMICOBJECT.getValue().equals(paramType)) {
            // Dynamic properties are optional, and an empty value leaves the existing field
            // untouched.
            String dynProps = (String) reqParamMap.get(sceneParams.getDynPropKey());
            if (StringUtils.isNotEmpty(dynProps)) {
                sceneEntryParamsDY.set(sceneParams.getDynPropKey(), dynProps);
            }
        }
        if (ParamTypeEnum.ENUM.getValue().equals(paramType)
            || ParamTypeEnum.BASEDATA.getValue().equals(paramType)) {
            String multiple = (String) reqParamMap.get(sceneParams.getMultipleKey());
            // Only an empty value (written as "0"), "1" or "0" is written. Any other value leaves
            // the field unchanged without an error.
            if (StringUtils.isEmpty(multiple) || "1".equals(multiple) || "0".equals(multiple)) {
                sceneEntryParamsDY.set(sceneParams.getMultipleKey(),
                    StringUtils.isEmpty(multiple) ? "0" : multiple);
            }
        }
        return true;
    }
}
