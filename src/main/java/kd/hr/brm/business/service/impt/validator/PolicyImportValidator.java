/*
 * Checks parsed import rows for policies, their rules and their bu rows against lookup maps
 * prepared earlier in allPreData, logging each problem against the row number through ImportLogger
 * and returning false when a row fails. On the policy path, required-field and ID checks run first
 * and stop the row on failure; then status, name and number, roster and default result, org
 * parameter, edit permission and base data checks run. Each of these later checks takes the
 * running result and can only turn it false, so one row can log several messages. Some steps
 * rewrite rowData in place, turning enum display values into stored values and codes into ids, so
 * later steps and callers see the converted values. Rule and bu rows rely on the "policy" map
 * keyed by policy number and on the "policyFailedCol" set of policy numbers whose import failed.
 */
package kd.hr.brm.business.service.impt.validator;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.brm.business.service.impt.PolicyImportUtil;
import kd.hr.brm.common.constants.PolicyImportConstants;
import kd.hr.hbp.common.util.HRStringUtils;

public class PolicyImportValidator implements PolicyImportConstants {
    /**
     * Anchored with ^ and $, so find() succeeds only when the whole code is letters, digits,
     * underscore, hyphen or the listed symbols: "POL_01" passes, "POL 01" fails on the space, and
     * an empty string fails because + needs at least one character.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^[a-zA-Z0-9_\\-@#$%^&*\\[\\]]+$");
    /**
     * Set through setImportOption and read only by validateStatus under "policyAudit", where it is
     * unboxed to boolean, so that key must hold a Boolean before an override row matching a stored
     * policy is validated.
     */
    Map<String, Object> importOption;

    public void setImportOption(Map<String, Object> option) {
        this.importOption = option;
    }

    /**
     * validatePolicyMustFill must run first, because it writes the normalised enum values
     * ("true"/"false" and the stored policy type, mode and enable values) back into rowData, and
     * later steps compare against those values.
     */
    public boolean validatePolicy(int rowNum, String importType, JSONObject rowData, ImportLogger importLogger,
                                  Map<String, Object> allPreData) {
        boolean result = validatePolicyMustFill(rowNum, rowData, importLogger);
        result = checkIDImportForPolicy(result, rowNum, importType, rowData, importLogger, allPreData);
        // When required fields or the ID check fail, the remaining steps are skipped, so only
        // those messages are logged for the row.
        if (!result) {
            return false;
        }
        result = validateStatus(result, rowNum, importType, rowData, importLogger, allPreData);
        result = validatePolicyNameAndNum(result, rowNum, rowData, importLogger, allPreData);
        result = validateRosterAndDefaultResult(result, rowNum, rowData, importLogger);
        result = validateOrgParam(result, rowNum, rowData, importLogger, allPreData);
        result = validateEditRule(result, rowNum, rowData, importLogger, allPreData);
        // Runs last because it replaces scene_number, createbu and bizappid_number with ids, while
        // validateOrgParam and validateEditRule above still look up the scene maps by the scene
        // code.
        result = validatePolicyBaseData(result, rowNum, rowData, importLogger, allPreData);
        return result;
    }

    /**
     * Rows without an id pass through unchanged. "policyIdNumKey" maps stored policy ids to
     * numbers. For "new", the id must not exist yet. For "override", the id must exist and its
     * stored number must equal the row's number. For "overridenew", a known id must keep its
     * number, and a number already stored must carry the same id. Other import types are not
     * checked here.
     */
    private boolean checkIDImportForPolicy(boolean result, int rowNum, String importType, JSONObject rowData,
                                           ImportLogger importLogger, Map<String, Object> allPreData) {
        String policyRowId = rowData.getString("id");
        if (StringUtils.isEmpty(policyRowId)) {
            return result;
        }
        if (HRStringUtils.equals(importType, "new")) {
            Map<String, String> policyIdNumMap = (Map<String, String>) allPreData.get("policyIdNumKey");
            // An empty map means no stored policy exists, so no id can be a duplicate.
            if (!policyIdNumMap.isEmpty() && policyIdNumMap.containsKey(policyRowId)) {
                importLogger.log(rowNum, ResManager.loadKDString("策略ID重复。",
                        "PolicyImportValidator_22", "hrmp-brm-business"));
                result = false;
            }
        } else if (HRStringUtils.equals(importType, "override")) {
            Map<String, String> policyIdNumMap = (Map<String, String>) allPreData.get("policyIdNumKey");
            if (policyIdNumMap.isEmpty() || !policyIdNumMap.containsKey(policyRowId)) {
                importLogger.log(rowNum, ResManager.loadKDString("策略ID对应的策略不存在。",
                        "PolicyImportValidator_23", "hrmp-brm-business"));
                result = false;
            }
            // When the id is unknown, policyPreNumber is null, so a row with a number also fails
            // the comparison below and both messages are logged.
            String policyPreNumber = policyIdNumMap.get(policyRowId);
            String policyRowNum = rowData.getString("number");
            if (!StringUtils.equals(policyRowNum, policyPreNumber)) {
                importLogger.log(rowNum, ResManager.loadKDString("策略ID对应的策略与导入策略编码不一致。",
                        "PolicyImportValidator_24", "hrmp-brm-business"));
                result = false;
            }
        } else if (HRStringUtils.equals(importType, "overridenew")) {
            Map<String, String> policyIdNumMap = (Map<String, String>) allPreData.get("policyIdNumKey");
            String policyRowNum = rowData.getString("number");
            if (policyIdNumMap.containsKey(policyRowId) &&
                    !StringUtils.equals(policyRowNum, policyIdNumMap.get(policyRowId))) {
                importLogger.log(rowNum, ResManager.loadKDString("策略ID对应的策略与导入策略编码不一致。",
                        "PolicyImportValidator_24", "hrmp-brm-business"));
                result = false;
            }
            // The "policy" map is keyed by policy number. Example: row id "100" with number "P1"
            // while stored P1 has id "200" logs PolicyImportValidator_25.
            Map<String, DynamicObject> policyMap = (Map<String, DynamicObject>) allPreData.get("policy");
            DynamicObject policyDy = policyMap.get(policyRowNum);
            if (policyDy != null) {
                if (!HRStringUtils.equals(policyRowId, policyDy.getString("id"))) {
                    importLogger.log(rowNum, ResManager.loadKDString("导入策略的编码对应的策略ID与同编码存储的ID不一致。",
                            "PolicyImportValidator_25", "hrmp-brm-business"));
                    result = false;
                }
            }

        }
        return result;
    }

    /**
     * Validates one rule row against its parent policy, looked up by policy_number. If the policy
     * is absent, the method returns false without logging. Whether org-detail-first is on comes
     * from the stored policy, not from the row, and decides whether filtercondition is required,
     * whether adminorg_number must be filled or empty, and how the condition grammar is checked.
     */
    public boolean validateRule(int rowNum, JSONObject rowData, ImportLogger importLogger,
                                Map<String, Object> allPreData) {
        Map<String, DynamicObject> policyMap = (Map<String, DynamicObject>) allPreData.get("policy");
        String policyNum = rowData.getString("policy_number");
        DynamicObject policyDy = policyMap.get(policyNum);
        if (policyDy == null) {
            return false;
        }
        // Example: a policy stored with enableminfirst true makes a rule row with empty
        // adminorg_number fail with PolicyImportValidator_18, even when filtercondition is filled.
        boolean enableMinFirst = policyDy.getBoolean("enableminfirst");
        // 规则必填项
        boolean result = validateRuleMustFill(rowNum, rowData, enableMinFirst, importLogger);

        // 启用组织明细优先策略，行政组织字段必填；禁用时，行政组织字段必须为空
        if (enableMinFirst) {
            String orgNumber = rowData.getString("adminorg_number");
            if (HRStringUtils.isEmpty(orgNumber)) {
                importLogger.log(rowNum, ResManager.loadKDString("组织明细优先已开启，行政组织不得为空。",
                        "PolicyImportValidator_18", "hrmp-brm-business"));
                return false;
            } else {
                // adminorg_number may hold several comma-separated codes, matched against current
                // versions only; the check fails only when none is found, so "A01,XX" passes if
                // A01 exists.
                List<String> numbers = Arrays.asList(orgNumber.split(","));
                DynamicObject[] bds = BusinessDataServiceHelper.load(
                        "haos_adminorghr", "id,number.name",
                        new QFilter[]{
                                new QFilter("number", "in", numbers),
                                new QFilter("iscurrentversion", "=", "1")
                        });
                if (bds.length == 0) {
                    importLogger.log(rowNum, ResManager.loadKDString("开启了组织明细优先，行政组织编码有误。",
                            "PolicyImportValidator_19", "hrmp-brm-business"));
                    return false;
                }
            }
        } else {
            // With org-detail-first disabled, any org value, even one that exists, rejects the
            // row.
            String orgNumber = rowData.getString("adminorg_number");
            if (!HRStringUtils.isEmpty(orgNumber)) {
                importLogger.log(rowNum, ResManager.loadKDString("没有开启组织明细优先，行政组织不能有值。",
                        "PolicyImportValidator_20", "hrmp-brm-business"));
                return false;
            }
        }

        // 规则编码合法性、名称重复校验
        result = validateRuleNameAndNumber(result, rowNum, rowData, importLogger, allPreData);

        // 规则Json语法校验
        result = validateRuleGrammar(result, rowNum, rowData, enableMinFirst, importLogger);

        // 基础数据校验
        result = validateRuleBaseData(result, rowNum, rowData, importLogger, allPreData);
        return result;
    }

    /**
     * Validates one bu row; each check runs regardless of earlier failures, so every applicable
     * message is logged. containssub is mapped through the booleanfield enum and stored back as a
     * real Boolean; an unmapped or empty value is stored as false and also reported as a missing
     * required field.
     */
    public boolean validateBu(int rowNum, JSONObject rowData, ImportLogger importLogger, Map<String, Object> allPreData) {
        boolean result = true;
        String policyNum = rowData.getString("policy_number");
        String buNum = rowData.getString("number");
        String containsSubStr = rowData.getString("containssub");
        containsSubStr = PolicyImportUtil.getEnumFieldValue("brm_sceneinput", "booleanfield", containsSubStr);
        rowData.put("containssub", Boolean.parseBoolean(containsSubStr));
        if (HRStringUtils.isEmpty(policyNum) || HRStringUtils.isEmpty(buNum)
                || containsSubStr == null) {
            importLogger.log(rowNum, ResManager.loadKDString("必填项为空。",
                    "PolicyImportValidator_0", "hrmp-brm-business"));
            result = false;
        }

        // "createBu" maps bu numbers to ids; a missing entry means the bu does not exist.
        Map<String, Long> buIdMap = (Map<String, Long>) allPreData.get("createBu");
        if (buIdMap.get(buNum) == null) {
            importLogger.log(rowNum, ResManager.loadKDString("HR管理组织不存在。",
                    "PolicyImportValidator_1", "hrmp-brm-business"));
            result = false;
        }

        Map<String, DynamicObject> policyMap = (Map<String, DynamicObject>) allPreData.get("policy");
        if (policyMap == null || policyMap.get(policyNum) == null) {
            importLogger.log(rowNum, ResManager.loadKDString("策略不存在。",
                    "PolicyImportValidator_2", "hrmp-brm-business"));
            result = false;
        }
        // When no policy has failed yet, the key may be absent, and the empty default means
        // nothing is blocked.
        Set<String> policyFailedSet = (Set<String>) allPreData.getOrDefault("policyFailedCol", Sets.newHashSetWithExpectedSize(16));
        if (policyFailedSet.contains(policyNum)) {
            importLogger.log(rowNum, ResManager.loadKDString("策略导入失败。",
                    "PolicyImportValidator_3", "hrmp-brm-business"));
            result = false;
        }
        return result;
    }

    /**
     * Besides checking required fields, this converts the policytype, policymode, enable,
     * enablelist, retrundefault and enableminfirst display values through
     * PolicyImportUtil.getEnumFieldValue and writes them back into rowData, where every later step
     * reads them.
     */
    private boolean validatePolicyMustFill(int rowNum, JSONObject rowData, ImportLogger importLogger) {
        boolean result = true;
        String policyNum = rowData.getString("number");
        JSONArray nameMulti = rowData.getJSONArray("name");
        String createBu = rowData.getString("createbu");
        String appNum = rowData.getString("bizappid_number");
        String sceneNum = rowData.getString("scene_number");
        String policyType = rowData.getString("policytype");
        policyType = PolicyImportUtil.getEnumFieldValue("brm_policy_edit", "policytype", policyType);
        rowData.put("policytype", policyType);
        String policyMode = rowData.getString("policymode");
        policyMode = PolicyImportUtil.getEnumFieldValue("brm_policy_edit", "policymode", policyMode);
        rowData.put("policymode", policyMode);
        String enable = rowData.getString("enable");
        enable = PolicyImportUtil.getEnumFieldValue("brm_policy_edit", "enable", enable);
        rowData.put("enable", enable);
        String enableList = rowData.getString("enablelist");
        enableList = PolicyImportUtil.getEnumFieldValue("brm_sceneinput", "booleanfield", enableList);
        rowData.put("enablelist", enableList);
        String rosterCondition = rowData.getString("rostercondition");
        String rosterResult = rowData.getString("rosterresult");
        String returnDefault = rowData.getString("retrundefault");
        returnDefault = PolicyImportUtil.getEnumFieldValue("brm_sceneinput", "booleanfield", returnDefault);
        rowData.put("retrundefault", returnDefault);
        String defaultResult = rowData.getString("results");
        String enableMinFirst = rowData.getString("enableminfirst");
        enableMinFirst = PolicyImportUtil.getEnumFieldValue("brm_sceneinput", "booleanfield", enableMinFirst);
        rowData.put("enableminfirst", enableMinFirst);
        String orgParam = rowData.getString("orgparam");
        // A name counts as filled only when the multilingual array has at least one entry; the
        // enum fields are checked after conversion.
        if (HRStringUtils.isEmpty(policyNum) || nameMulti == null || nameMulti.isEmpty()
                || HRStringUtils.isEmpty(createBu) || HRStringUtils.isEmpty(appNum)
                || HRStringUtils.isEmpty(sceneNum) || HRStringUtils.isEmpty(policyType)
                || HRStringUtils.isEmpty(policyMode) || HRStringUtils.isEmpty(enable)) {
            importLogger.log(rowNum, ResManager.loadKDString("必填项为空。",
                    "PolicyImportValidator_0", "hrmp-brm-business"));
            result = false;
        }
        // The flags add conditional requirements. enablelist "true" needs both a roster condition
        // and a roster result. retrundefault "true" needs results. enableminfirst "true" needs
        // orgparam, and "false" forbids it. An unconverted null enableminfirst triggers neither of
        // the last two rules.
        boolean rosterIncomplete = HRStringUtils.equals(enableList, "true") && (HRStringUtils.isEmpty(rosterCondition)
                || HRStringUtils.isEmpty(rosterResult));
        if (rosterIncomplete) {
            importLogger.log(rowNum, ResManager.loadKDString("启用特殊名单规则名单时，至少需配置一条规则条件和结果。",
                    "PolicyImportValidator_4", "hrmp-brm-business"));
            result = false;
        }
        if (HRStringUtils.equals(returnDefault, "true") && HRStringUtils.isEmpty(defaultResult)) {
            importLogger.log(rowNum, ResManager.loadKDString("启用默认返回结果时必须填写默认返回结果。",
                    "PolicyImportValidator_5", "hrmp-brm-business"));
            result = false;
        }
        if (HRStringUtils.equals(enableMinFirst, "true") && HRStringUtils.isEmpty(orgParam)) {
            importLogger.log(rowNum, ResManager.loadKDString("启用组织明细优先时，需填写组织参数。",
                    "PolicyImportValidator_6", "hrmp-brm-business"));
            result = false;
        }
        if (HRStringUtils.equals(enableMinFirst, "false") && !HRStringUtils.isEmpty(orgParam)) {
            importLogger.log(rowNum, ResManager.loadKDString("关闭组织明细优先时组织参数必须为空。",
                    "PolicyImportValidator_21", "hrmp-brm-business"));
            result = false;
        }
        return result;
    }

    /**
     * Applies only to "override" and "overridenew" rows whose number already exists. With the
     * policyAudit option on, the stored policy must be in status "A", the draft state per the
     * comment below, or the row is rejected; with the option off, any status may be overwritten.
     */
    private boolean validateStatus(boolean result, int rowNum, String importType, JSONObject rowData,
                                   ImportLogger importLogger, Map<String, Object> allPreData) {
        String policyNum = rowData.getString("number");
        Map<String, DynamicObject> policyMap = (Map<String, DynamicObject>) allPreData.get("policy");
        DynamicObject policyDy = policyMap.get(policyNum);
        if (policyDy != null && (HRStringUtils.equals(importType, "override") || HRStringUtils.equals(importType, "overridenew"))) {
            boolean audit = (Boolean) importOption.get("policyAudit");
            if (audit && !HRStringUtils.equals(policyDy.getString("status"), "A")) {
                // 非暂存状态不允许修改
                importLogger.log(rowNum, ResManager.loadKDString("非暂存状态的策略不允许修改。",
                        "PolicyImportValidator_17", "hrmp-brm-business"));
                result = false;
            }
        }
        return result;
    }

    /**
     * The code is checked only when present, since a missing code was already reported. The name
     * is compared with every stored policy name except the policy with the same number, so
     * re-importing a policy under its own name is not a duplicate.
     */
    private boolean validatePolicyNameAndNum(boolean result, int rowNum, JSONObject rowData, ImportLogger importLogger,
                                             Map<String, Object> allPreData) {
        // 编码合法性
        String number = rowData.getString("number");
        JSONArray nameMulti = rowData.getJSONArray("name");
        if (number != null && !NUMBER_PATTERN.matcher(number).find()) {
            importLogger.log(rowNum, ResManager.loadKDString("策略编码不合法。",
                    "PolicyImportValidator_7", "hrmp-brm-business"));
            result = false;
        }
        // 名称去重
        List<DynamicObject> policyNameCol = (List<DynamicObject>) allPreData.get("policyNames");
        List<ILocaleString> policyNames = policyNameCol.stream()
                .filter(policyNameDy -> !HRStringUtils.equals(policyNameDy.getString("number"), number))
                .map(inputDy -> inputDy.getLocaleString("name"))
                .collect(Collectors.toList());
        if (!(PolicyImportUtil.validateNameRepeat(nameMulti, policyNames))) {
            importLogger.log(rowNum, ResManager.loadKDString("策略名称重复。",
                    "PolicyImportValidator_8", "hrmp-brm-business"));
            result = false;
        }
        return result;
    }

    /**
     * Resolves codes to ids and writes them into rowData: createbu becomes the bu id (null if
     * unknown), bizappid_number the app id, and scene_number the scene id. An unknown scene ends
     * the check at once, because the app-scene check below needs the scene record.
     */
    private boolean validatePolicyBaseData(boolean result, int rowNum, JSONObject rowData, ImportLogger importLogger,
                                           Map<String, Object> allPreData) {
        Map<String, Long> buMap = (Map<String, Long>) allPreData.get("createBu");
        Long buId = buMap.get(rowData.getString("createbu"));
        if (buId == null) {
            importLogger.log(rowNum, ResManager.loadKDString("创建组织不存在。",
                    "PolicyImportValidator_9", "hrmp-brm-business"));
            result = false;
        }
        rowData.put("createbu", buId);

        Map<String, String> appMap = (Map<String, String>) allPreData.get("app");
        String appNum = rowData.getString("bizappid_number");
        String appId = appMap.get(appNum);
        if (HRStringUtils.isEmpty(appId)) {
            importLogger.log(rowNum, ResManager.loadKDString("应用编码不存在。",
                    "PolicyImportValidator_10", "hrmp-brm-business"));
            result = false;
        }
        rowData.put("bizappid_number", appId);

        Map<String, DynamicObject> sceneMap = (Map<String, DynamicObject>) allPreData.get("scene");
        DynamicObject sceneDy = sceneMap.get(rowData.getString("scene_number"));
        if (sceneDy == null) {
            importLogger.log(rowNum, ResManager.loadKDString("场景编码不存在。",
                    "PolicyImportValidator_11", "hrmp-brm-business"));
            return false;
        }
        rowData.put("scene_number", sceneDy.getLong("id"));
        // 应用与场景相关性校验
        if (!(HRStringUtils.equals(appNum, sceneDy.getDynamicObject("bizappid").getString("number")))) {
            // Example: row app "hr01" with a scene whose bizappid number is "hr02" logs this
            // message with the scene's number filled in.
            importLogger.log(rowNum, String.format(Locale.ROOT,
                    ResManager.loadKDString("应用下不存在编码为%s的场景。",
                            "PolicyImportValidator_16", "hrmp-brm-business"), sceneDy.getString("number")));
            return false;
        }

        return result;
    }

    /**
     * Runs when orgparam is filled and enableminfirst is not "false"; that combination was already
     * reported by validatePolicyMustFill. The scene's input parameters are flattened one level
     * through their "children" JSON, and a parameter whose number equals orgparam must exist with
     * category "adminOrg".
     */
    private boolean validateOrgParam(boolean result, int rowNum, JSONObject rowData, ImportLogger importLogger,
                                     Map<String, Object> allPreData) {
        String enableMinFirst = rowData.getString("enableminfirst");
        String orgParam = rowData.getString("orgparam");
        if (!HRStringUtils.isEmpty(orgParam) && !HRStringUtils.equals(enableMinFirst, "false")) {
            Map<String, DynamicObjectCollection> sceneInputParamMap =
                    (Map<String, DynamicObjectCollection>) allPreData.get("sceneInputParams");
            List<Map<String, String>> inputParamList = ParamsUtil.getParamNumberList(
                    sceneInputParamMap.get(rowData.getString("scene_number")),
                    "inputparamstype", "inputobject", "inputname", "inputnumber",
                    "inputcombo", "inputmultiple", "inputdateformat",
                    "inputdynprop");
            // Children are gathered in a separate list and appended after the loop, so
            // inputParamList is not extended while it is iterated. Grandchildren are therefore not
            // expanded.
            List<Map<String, String>> thirdInputParamList = Lists.newArrayListWithExpectedSize(16);
            for (Map<String, String> inputParam : inputParamList) {
                String children = inputParam.get("children");
                if (StringUtils.isEmpty(children)) {
                    continue;
                }
                List<Map<String, String>> childParams = SerializationUtils.fromJsonStringToList(children, Map.class);
                thirdInputParamList.addAll(childParams);
            }
            inputParamList.addAll(thirdInputParamList);
            // Example: orgparam "org" matching a child with category "adminOrg" returns the
            // running result; a match with any other category falls through to the error.
            Optional<Map<String, String>> paramOp = inputParamList.stream().filter(map -> HRStringUtils.equals(orgParam, map.get("number"))).findAny();
            if (paramOp.isPresent()) {
                String category = paramOp.get().get("category");
                if (HRStringUtils.equals(category, "adminOrg")) {
                    return result;
                }
            }
            importLogger.log(rowNum, ResManager.loadKDString("组织参数不存在或类型错误。",
                    "PolicyImportValidator_12", "hrmp-brm-business"));
            return false;
        }

        return result;
    }

    /**
     * Roster grammar is checked only when both condition and result are filled; missing halves are
     * reported by validatePolicyMustFill. The default results are checked whenever present,
     * whatever the retrundefault flag says.
     */
    private boolean validateRosterAndDefaultResult(boolean result,
                                                   int rowNum,
                                                   JSONObject rowData,
                                                   ImportLogger importLogger) {
        String rosterCondition = rowData.getString("rostercondition");
        String rosterResult = rowData.getString("rosterresult");
        if (HRStringUtils.isNotEmpty(rosterCondition) && HRStringUtils.isNotEmpty(rosterResult)) {
            RuleValidateInfo rosterConditionInfo = RuleValidateUtil.validRosterCondition(rosterCondition);
            if (!validateJson(rowNum, rosterConditionInfo, importLogger)) {
                result = false;
            }
            RuleValidateInfo rosterResultInfo = RuleValidateUtil.validRosterResult(rosterResult);
            if (!validateJson(rowNum, rosterResultInfo, importLogger)) {
                result = false;
            }
        }

        String defaultResults = rowData.getString("results");
        if (HRStringUtils.isNotEmpty(defaultResults)) {
            RuleValidateInfo defaultResultInfo = RuleValidateUtil.validDefaultResult(rowData.getString("results"));
            if (!validateJson(rowNum, defaultResultInfo, importLogger)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns a fresh result rather than chaining one. filtercondition may be empty only when the
     * parent policy enables org-detail-first.
     */
    private boolean validateRuleMustFill(int rowNum, JSONObject rowData, boolean enableMinFirst, ImportLogger importLogger) {
        String ruleNum = rowData.getString("rulenumber");
        JSONArray ruleNameMulti = rowData.getJSONArray("rulename");
        String policyNum = rowData.getString("policy_number");
        String sceneNum = rowData.getString("rulescene_number");
        String appNum = rowData.getString("rulebizapp_number");
        Integer ruleOrder = rowData.getInteger("ruleorder");
        String enable = rowData.getString("enable");
        String conditions = rowData.getString("filtercondition");
        String results = rowData.getString("filterresult");
        if (HRStringUtils.isEmpty(ruleNum) || ruleNameMulti == null || ruleNameMulti.isEmpty()
                || HRStringUtils.isEmpty(policyNum) || HRStringUtils.isEmpty(sceneNum)
                || HRStringUtils.isEmpty(appNum) || ruleOrder == null || HRStringUtils.isEmpty(enable)
                || HRStringUtils.isEmpty(results) || (!enableMinFirst && HRStringUtils.isEmpty(conditions))) {
            importLogger.log(rowNum, ResManager.loadKDString("必填项为空。",
                    "PolicyImportValidator_0", "hrmp-brm-business"));
            return false;
        }
        return true;
    }

    /**
     * The name is compared only with rules already stored on the parent policy, excluding the rule
     * with the same rulenumber, so an overwritten rule keeps its own name. A missing policy skips
     * the name check, because validateRuleBaseData reports it.
     */
    private boolean validateRuleNameAndNumber(boolean result, int rowNum, JSONObject rowData,
                                              ImportLogger importLogger, Map<String, Object> allPreData) {
        String number = rowData.getString("rulenumber");
        JSONArray nameMulti = rowData.getJSONArray("rulename");
        if (number != null && !NUMBER_PATTERN.matcher(number).find()) {
            importLogger.log(rowNum, ResManager.loadKDString("规则编码不合法，请修改。",
                    "PolicyImportValidator_13", "hrmp-brm-business"));
            result = false;
        }
        Map<String, DynamicObject> policyMap = (Map<String, DynamicObject>) allPreData.get("policy");
        DynamicObject policy = policyMap.get(rowData.getString("policy_number"));
        if (policy == null) {
            return result;
        }
        DynamicObjectCollection ruleCol = policy.getDynamicObjectCollection("entryrulelist");
        List<ILocaleString> ruleNames = ruleCol.stream()
                .filter(ruleNameDy -> !HRStringUtils.equals(ruleNameDy.getString("rulenumber"), number))
                .map(inputDy -> inputDy.getLocaleString("rulename"))
                .collect(Collectors.toList());
        if (!(PolicyImportUtil.validateNameRepeat(nameMulti, ruleNames))) {
            importLogger.log(rowNum, ResManager.loadKDString("规则名称重复。",
                    "PolicyImportValidator_14", "hrmp-brm-business"));
            result = false;
        }
        return result;
    }

    /**
     * Both validations always run, so condition and result errors are logged separately.
     * isMinFirst comes from the stored policy and changes how RuleValidateUtil judges the
     * condition.
     */
    private boolean validateRuleGrammar(boolean result, int rowNum, JSONObject rowData, boolean isMinFirst,
                                        ImportLogger importLogger) {
        RuleValidateInfo conditionInfo = RuleValidateUtil.validCondition(rowData.getString("filtercondition"), isMinFirst);
        if (!validateJson(rowNum, conditionInfo, importLogger)) {
            result = false;
        }
        RuleValidateInfo resultInfo = RuleValidateUtil.validRuleResult(rowData.getString("filterresult"));
        if (!validateJson(rowNum, resultInfo, importLogger)) {
            result = false;
        }
        return result;
    }

    /**
     * The rule's app code is always replaced, with null when unknown, but the scene code is
     * replaced by its id only when found, so an unknown scene keeps its code in rowData. Rules
     * under a policy listed in "policyFailedCol" are rejected even when the policy is stored.
     */
    private boolean validateRuleBaseData(boolean result, int rowNum, JSONObject rowData, ImportLogger importLogger,
                                         Map<String, Object> allPreData) {
        Map<String, String> appMap = (Map<String, String>) allPreData.get("app");
        Map<String, DynamicObject> sceneMap = (Map<String, DynamicObject>) allPreData.get("scene");
        Map<String, DynamicObject> policyMap = (Map<String, DynamicObject>) allPreData.get("policy");
        String appId = appMap.get(rowData.getString("rulebizapp_number"));
        if (appId == null) {
            importLogger.log(rowNum, ResManager.loadKDString("应用编码不存在。",
                    "PolicyImportValidator_10", "hrmp-brm-business"));
            result = false;
        }
        rowData.put("rulebizapp_number", appId);

        DynamicObject scene = sceneMap.get(rowData.getString("rulescene_number"));
        if (scene == null) {
            importLogger.log(rowNum, ResManager.loadKDString("场景编码不存在。",
                    "PolicyImportValidator_11", "hrmp-brm-business"));
            result = false;
        } else {
            rowData.put("rulescene_number", scene.getLong("id"));
        }

        DynamicObject policy = policyMap.get(rowData.getString("policy_number"));
        if (policy == null) {
            importLogger.log(rowNum, ResManager.loadKDString("策略编码不存在。",
                    "PolicyImportValidator_15", "hrmp-brm-business"));
            result = false;
        }
        Set<String> policyFailedSet = (Set<String>) allPreData.getOrDefault("policyFailedCol", Sets.newHashSetWithExpectedSize(16));
        if (policyFailedSet.contains(rowData.getString("policy_number"))) {
            importLogger.log(rowNum, ResManager.loadKDString("策略导入失败。",
                    "PolicyImportValidator_3", "hrmp-brm-business"));
            result = false;
        }
        return result;
    }

    /**
     * Collects every message into one log entry, each followed by ';'; for example, messages "a"
     * and "b" log "a;b;".
     */
    private boolean validateJson(int rowNum, RuleValidateInfo validateInfo, ImportLogger importLogger) {
        if (!validateInfo.isSuccess()) {
            StringBuilder errorSb = new StringBuilder();
            validateInfo.getMsgList().forEach(msg -> errorSb.append(msg).append(';'));
            importLogger.log(rowNum, errorSb.toString());
            return false;
        }
        return true;
    }

    /**
     * 校验是否可编辑业务规则
     */
    private boolean validateEditRule(boolean result, int rowNum, JSONObject rowData, ImportLogger importLogger, Map<String, Object> allPreData) {
        // A scene unknown here passes, because validatePolicyBaseData reports it. A known scene
        // must allow both rule editing and scene editing; otherwise the row is rejected with a
        // message naming the scene, loaded from the "hrmp-brm-opplugin" resources.
        Map<String, DynamicObject> sceneMap = (Map<String, DynamicObject>) allPreData.get("scene");
        DynamicObject scene = sceneMap.get(rowData.getString("scene_number"));
        if (scene != null) {
            if (!scene.getBoolean("iseditrule") || !scene.getBoolean("iseditscene")) {
                // 场景“%s”在业务规则管理应用下仅支持查看，如需变更请到对应业务应用页面中操作。
                String errMsg = ResManager.loadKDString("场景“%s”在业务规则管理应用下仅支持查看，如需变更请到对应业务应用页面中操作。",
                        "SceneValidator_3", "hrmp-brm-opplugin", scene.getString("name"));
                importLogger.log(rowNum, errMsg);
                return false;
            }

        }
        return result;
    }

}
