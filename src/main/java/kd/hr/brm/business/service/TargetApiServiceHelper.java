/*
 * Builds, validates, queries and deletes rule-engine targets stored in brm_target, along with the
 * runtime rule records in brm_ruleruntime that are linked to them through ruledesignid. Typically
 * a request map is checked by validateTargetRequestMap, converted by
 * generateTargetDy/fillTargetValue, and stored by saveTarget. For function-type targets, the
 * display formula is checked and rewritten against the scene's input parameters before it is
 * stored as conditions. generateRuntimeTargetDy derives the runtime record from a design target
 * and collects it, grouped by knowledge-base key, in a map the caller owns; it does not save
 * anything itself.
 */
package kd.hr.brm.business.service;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.business.util.TargetExpressionUtil;
import kd.hr.brm.business.web.RuleTransferService;
import kd.hr.brm.business.web.TargetHelper;
import kd.hr.brm.common.tools.RuleNamesTool;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class TargetApiServiceHelper {
  private static final Log LOGGER = LogFactory.getLog(TargetApiServiceHelper.class);

  /**
   * 保存指标到 brm_target
   * @param targetDy
   */
  public static void saveTarget(DynamicObject targetDy) {

     HRBaseServiceHelper targetHelper = new HRBaseServiceHelper("brm_target");
     targetHelper.saveOne(targetDy);
  }

  /**
   * Rule content is rendered from the normalTarget template. A null runtimeTarget yields a new
   * record with app, scene, package, key, creator and the design id filled in. An existing record
   * only has its name, content, modifier and modify time refreshed, so its key and package stay as
   * they were.
   */
  public static DynamicObject generateRuntimeTargetDy(DynamicObject targetDy,
                                                      DynamicObject runtimeTarget,
                                                      Map<String, DynamicObjectCollection> needValidRuntimeTargets, String appNum, String sceneNum) throws Exception {
    String template = "/template/normalTarget";
    String ruleContent = RuleTransferService.getTargetRuleRuntimeContent(targetDy, template, sceneNum, appNum);
    HRBaseServiceHelper runtimeHelper = new HRBaseServiceHelper("brm_ruleruntime");
    // The same appNum and sceneNum always produce the same key, and that key groups the records in
    // needValidRuntimeTargets.
    String kbaseKey = RuleNamesTool.getSimpleKey(appNum, sceneNum);
    if (runtimeTarget == null) {
      runtimeTarget = runtimeHelper.generateEmptyDynamicObject();
      runtimeTarget.set("rulename", targetDy.getString("name"));
      runtimeTarget.set("rulecontent", ruleContent);
      runtimeTarget.set("bizApp", appNum);
      runtimeTarget.set("packagename", RuleNamesTool.getPackageDefaultName(kbaseKey));
      runtimeTarget.set("scene", sceneNum);
      runtimeTarget.set("kbaseKey", kbaseKey);
      runtimeTarget.set("modifier", RequestContext.get().getCurrUserId());
      runtimeTarget.set("modifytime", new Date());
      runtimeTarget.set("ruledesignid", targetDy.getPkValue());
      runtimeTarget.set("creator", RequestContext.get().getCurrUserId());
      runtimeTarget.set("createtime", new Date());
    } else {
      runtimeTarget.set("rulename", targetDy.getString("name"));
      runtimeTarget.set("rulecontent", ruleContent);
      runtimeTarget.set("modifier", RequestContext.get().getCurrUserId());
      runtimeTarget.set("modifytime", new Date());
    }
    // getOrDefault does not store the new collection, so the put below is required. For example,
    // with an empty map the first call stores a one-element collection under the key, and a second
    // call with the same key appends to that same collection.
    DynamicObjectCollection runtimeTargetCol = needValidRuntimeTargets.getOrDefault(kbaseKey, new DynamicObjectCollection());
    runtimeTargetCol.add(runtimeTarget);
    needValidRuntimeTargets.put(kbaseKey, runtimeTargetCol);
    return runtimeTarget;
  }

  public static DynamicObject generateTargetDy(Map<String, Object> targetMap) {
    HRBaseServiceHelper targetHelper = new HRBaseServiceHelper("brm_target");
    DynamicObject targetDy = targetHelper.generateEmptyDynamicObject();
    fillTargetValue(targetMap, targetDy);
    return targetDy;
  }

  /**
   * Fills targetDy in place from the request map. When keys are absent, bu defaults to the current
   * org, applicationscope to "share" and enable to "0". Function targets get conditions from the
   * translated formula. Every other type copies conditions, results and elses as given.
   */
  public static void fillTargetValue(Map<String, Object> targetMap, DynamicObject targetDy) {

    StringBuilder errorMsg = new StringBuilder();
    // A scene value that is not a Long causes a ClassCastException here, before any field is set.
    Long sceneId = (Long) targetMap.get("scene");
    targetDy.set("bu", targetMap.getOrDefault("bu",RequestContext.get().getOrgId()));
    targetDy.set("number", targetMap.get("number"));
    targetDy.set("name", targetMap.get("name"));
    targetDy.set("applicationscope", targetMap.getOrDefault("applicationscope", "share"));
    targetDy.set("returntype", targetMap.get("returntype"));
    targetDy.set("description", targetMap.get("description"));
    targetDy.set("modifier", RequestContext.get().getCurrUserId());
    targetDy.set("enable", targetMap.getOrDefault("enable", "0"));

    String targetType = (String) targetMap.get("targettypegroup");
    targetDy.set("targettypegroup", targetType);
    if(HRStringUtils.equals(targetType, "function")) {
      String functionText = (String) targetMap.get("displayfunctiontext");
      targetDy.set("displayfunctiontext", functionText);
      //0.验证数据是否合法
      MultiLangEnumBridge validateResult = TargetExpressionUtil.validateExpression(functionText);
      // A non-null result means the formula is invalid, and its description becomes the exception
      // message.
      if (null != validateResult) {
        errorMsg.append(validateResult.getDescription());
        throw new KDBizException(errorMsg.toString());
      }

      //1.转换表达式
      try {
        String expr = transferFunctionTarget(functionText, sceneId, errorMsg);
        targetDy.set("conditions", expr);
      } catch (Exception ex) {
        errorMsg.append(ex.getMessage());
        LOGGER.error("function_target_interface_error:", ex);
        throw new KDBizException(new ErrorCode("500", errorMsg.toString()), ex);
      }

    } else {
      targetDy.set("conditions", targetMap.get("conditions"));
      targetDy.set("results", targetMap.get("results"));
      targetDy.set("elses", targetMap.get("elses"));
    }

    // An id of null or 0 marks a new target. Only new targets get bizapp, scene, creator, template
    // and a fresh id.
    Long id = (Long) targetMap.get("id");
    if(id == null || id == 0) {
      targetDy.set("bizapp", targetMap.get("bizapp"));
      targetDy.set("scene", sceneId);
      targetDy.set("creator", RequestContext.get().getCurrUserId());
      targetDy.set("templatenumber", "normalTarget");
      targetDy.set("status", targetMap.getOrDefault("status", "C"));
      // The generated id is also used as masterid, so a new target is its own master.
      long targetId = ORM.create().genLongId("brm_target");
      targetDy.set("id", targetId);
      targetDy.set("masterid", targetId);
    } else {
      // On update, status is overwritten only when a non-empty one is supplied. Otherwise the
      // existing value is kept.
      String status = (String) targetMap.get("status");
      if(HRStringUtils.isNotEmpty(status)) {
        targetDy.set("status", status);
      }
    }
  }

  /**
   * Maps each of the scene's input parameters from its name (or from text when the name is null)
   * to its number. If two parameters share a name, the later one wins. TargetExpressionUtil then
   * rewrites the formula using this map. On failure the localized message naming the undefined
   * value is appended to errorMsg before the exception is thrown.
   */
  private static String transferFunctionTarget(String functionText, Long sceneId, StringBuilder errorMsg) {
    //1.获取输入参数
    Map< String, String> variableMap = Maps.newHashMapWithExpectedSize(16);
    List<Map<String, String>> inputParamList = ParamsUtil.getInputParamData(sceneId);
    inputParamList.forEach(paramMap -> {
      String paramName = paramMap.get("name");
      String paramNumber = paramMap.get("number");
      if(paramName == null) {
        String paramText = paramMap.get("text");
        variableMap.put(paramText, paramNumber);
      } else {
        variableMap.put(paramName, paramNumber);
      }
    });

    //2.解析公式
    Map< String, String> resultMap = Maps.newHashMapWithExpectedSize(16);
    if (TargetExpressionUtil.transferExpression(functionText, variableMap, resultMap)) {
      return resultMap.get("successExpr");
    } else {
      errorMsg.append(
          String.format(
              Locale.ROOT,
              ResManager.loadKDString(
                  "表达式中出现了未定义的变量或符号：“%s”，请检查。", "TargetApiServiceHelper_0", "hrmp-brm-business"),
              resultMap.get("undefinedVal")));
      throw new KDBizException("expression is error.");
    }
  }

  /**
   * Stops at the first failed check and appends exactly one localized message to errorMsg. The
   * checks run in this order: common required fields, type-specific required fields, number
   * format, uniqueness (only when isSingle), then status. Any field of the wrong type causes a
   * ClassCastException in the casts below.
   */
  public static boolean validateTargetRequestMap(Map<String, Object> targetMap, StringBuilder errorMsg, boolean isSingle) {
    Long buId = (Long) targetMap.get("bu");
    Long targetId = (Long) targetMap.get("id");
    String name = (String) targetMap.get("name");
    String number = (String) targetMap.get("number");
    String bizAppId = (String) targetMap.get("bizapp");
    Long sceneId = (Long) targetMap.get("scene");
    String returnType = (String) targetMap.get("returntype");
    String targetType = (String) targetMap.get("targettypegroup");
    String conditions = (String) targetMap.get("conditions");
    String results = (String) targetMap.get("results");
    String elses = (String) targetMap.get("elses");
    String functionText = (String) targetMap.get("displayfunctiontext");
    if (null == buId
        || HRStringUtils.isEmpty(number)
        || null == bizAppId
        || HRStringUtils.isEmpty(name)
        || null == sceneId
        || HRStringUtils.isEmpty(returnType)
        || HRStringUtils.isEmpty(targetType)) {
      errorMsg.append(
          ResManager.loadKDString("指标参数错误，必填项为空。", "TargetApiServiceHelper_1", "hrmp-brm-business"));
      return false;
    } else {
      // Condition targets need all of conditions, results and elses. Function targets need only
      // the display formula. Any other type is rejected.
      if(HRStringUtils.equals(targetType, "condition")) {
        if (HRStringUtils.isEmpty(conditions) || HRStringUtils.isEmpty(results) || HRStringUtils.isEmpty(elses)) {
          errorMsg.append(ResManager.loadKDString("指标参数错误，必填项为空。", "TargetApiServiceHelper_1", "hrmp-brm-business"));
          return false;
        }
      } else if (HRStringUtils.equals(targetType, "function")) {
        if (HRStringUtils.isEmpty(functionText)) {
          errorMsg.append(ResManager.loadKDString("指标参数错误，必填项为空。", "TargetApiServiceHelper_1", "hrmp-brm-business"));
          return false;
        }
      } else {
        errorMsg.append(
            ResManager.loadKDString("指标类型不合法，请修改。", "TargetApiServiceHelper_2", "hrmp-brm-business"));
        return false;
      }
    }

      // The number may contain only letters, digits and the characters _-@#$%^&*[]. For example,
      // "T_01" passes, while "T 01" fails because of the space.
      if (!Pattern.matches("^[a-zA-Z0-9_\\-@#$%^&*\\[\\]]+$", number)) {
      errorMsg.append(
          ResManager.loadKDString("指标编码不合法，请修改。", "TargetApiServiceHelper_3", "hrmp-brm-business"));
      return false;
    }

    // The number is checked before the name, so when both clash only the number message is
    // reported. Batch callers pass isSingle false and skip both lookups.
    if(isSingle) {
      TargetHelper helper = new TargetHelper();
      if(helper.existTargetNumber(targetId, number)) {
        errorMsg.append(ResManager.loadKDString("指标编码已存在。", "TargetApiServiceHelper_4", "hrmp-brm-business"));
        return false;
      }

      if(helper.existTargetName(targetId, name)) {
        errorMsg.append(ResManager.loadKDString("指标名称已存在。", "TargetApiServiceHelper_5", "hrmp-brm-business"));
        return false;
      }
    }
    // Status is validated last, so a map with an invalid status still undergoes the number and
    // name lookups first.
    String status = (String) targetMap.get("status");
    if(!BrmService.checkStatus(status)) {
      errorMsg.append(
          ResManager.loadKDString("审核状态必填，且必须合法。", "TargetApiServiceHelper_6", "hrmp-brm-business"));
      return false;
    }

    return true;
  }

  /**
   * Returns true when at least one brm_targetref row points at the given target.
   */
  public static boolean isExistTargetRef(Long targetId){
    HRBaseServiceHelper targetRefHelper = new HRBaseServiceHelper("brm_targetref");
    QFilter idFilter = new QFilter("target", "=", targetId);
    return targetRefHelper.isExists(idFilter);
  }

  /**
   * Only id, enable and name are loaded, so other fields are unavailable on the returned objects.
   */
  public static DynamicObject[] queryTargetListById(List<Long> targetIds){
    HRBaseServiceHelper targetHelper = new HRBaseServiceHelper("brm_target");
    QFilter qFilter = new QFilter("id", "in", targetIds);
    return targetHelper.query("id,enable,name", new QFilter[]{qFilter});
  }

  /**
   * Returns the count reported by deleteByFilter for brm_target rows whose id is in the list.
   * Linked runtime records are removed separately by deleteRuntimeTargetByDesignId.
   */
  public static int deleteTargetListById(List<Long> designTargetIds){
    HRBaseServiceHelper targetHelper = new HRBaseServiceHelper("brm_target");
    QFilter qFilter = new QFilter("id", "in", designTargetIds);
    return targetHelper.deleteByFilter(new QFilter[]{qFilter});
  }

  /**
   * Looks up the runtime record by its design target id and loads only the listed fields.
   */
  public static DynamicObject queryRuntimeTargetByDesignId(Long designTargetId){
    HRBaseServiceHelper runtimeRuleHelper = new HRBaseServiceHelper("brm_ruleruntime");
    QFilter qFilter = new QFilter("ruledesignid", "=", designTargetId);
    return runtimeRuleHelper.queryOne("kbasekey, bizapp,scene,packagename,rulename, rulecontent, modifier, modifytime", new QFilter[]{qFilter});
  }
  /**
   * Removes every runtime record whose ruledesignid is in the list, covering each given design
   * target at once.
   */
  public static int deleteRuntimeTargetByDesignId(List<Long> designTargetIds){
    HRBaseServiceHelper runtimeRuleHelper = new HRBaseServiceHelper("brm_ruleruntime");
    return runtimeRuleHelper.deleteByFilter(new QFilter[]{new QFilter("ruledesignid", "in", designTargetIds)});
  }
}
