/*
 * Imports rule targets from rows and, once they are saved, keeps their runtime rule records in
 * step. build validates a row, creates or updates the target object held by number in allPreData,
 * refreshes its name data, copies it into a new brm_target_tmp record and queues that under
 * targetColForSave. saveTmp writes that queue and clears it. save persists final targets and, when
 * the target entity has no audit configured, sends the condition-type ones through
 * handleRuntimeTarget and refreshes the target cache. setImportOption must be called before build,
 * because new targets read targetAudit from the options.
 */
package kd.hr.brm.business.service.impt;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.enums.DateFormatEnum;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.business.service.RuleEngineCacheService;
import kd.hr.brm.business.service.impt.validator.TargetImportValidator;
import kd.hr.brm.business.web.RuleServiceHelper;
import kd.hr.brm.business.web.RuleTransferService;
import kd.hr.brm.common.constants.PolicyImportConstants;
import kd.hr.brm.common.constants.TargetConfigConstants;
import kd.hr.brm.common.enums.ReturnTypeEnum;
import kd.hr.brm.common.tools.RuleNamesTool;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRStringUtils;

public class TargetImportService implements TargetConfigConstants, PolicyImportConstants {
    private final TargetImportValidator validator = new TargetImportValidator();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_target");

    private final HRBaseServiceHelper tmpHelper = new HRBaseServiceHelper("brm_target_tmp");

    private final HRBaseServiceHelper runtimeHelper = new HRBaseServiceHelper("brm_ruleruntime");

    private static final Log LOGGER = LogFactory.getLog(TargetImportService.class);

    /**
     * Kept for fillTargetDy, which unboxes its targetAudit entry. The same map is also handed to
     * the validator.
     */
    private Map<String, Object> importOption;

    public void setImportOption(Map<String, Object> importOption) {
        this.importOption = importOption;
        this.validator.setImportOption(importOption);
    }

    /**
     * Writes the temp records queued by build since the last call and removes the queue, so the
     * next build starts a new one. A missing or empty queue is a no-op.
     */
    public void saveTmp(Map<String, Object> allPreData) {
        DynamicObjectCollection targetCol = (DynamicObjectCollection)allPreData.get("targetColForSave");
        if (targetCol == null || targetCol.isEmpty()) {
            return;
        }
        tmpHelper.save(targetCol);
        allPreData.remove("targetColForSave");
    }

    /**
     * handleRuntimeTarget fills addTargetMap and disableTargetMap in place, keyed by the
     * app-and-scene rule key. This happens only when the target entity has no audit configured.
     */
    public void save(DynamicObjectCollection targetCol, Map<String, Set<Long>> addTargetMap, Map<String, Set<Long>> disableTargetMap) {
        if (targetCol == null || targetCol.isEmpty()) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_target");
        DynamicObject[] saveTargetCol = helper.save(targetCol);
        // Only targets whose targettypegroup is exactly condition get runtime rules. The filter
        // runs on the saved array that the helper returns.
        List<DynamicObject> conditionTargets = Arrays.stream(saveTargetCol).filter(target -> "condition".equals(target.getString("targettypegroup"))).collect(Collectors.toList());
        boolean audit = HRBaseDataConfigUtil.getAudit("brm_target");
        if (!audit) {
            handleRuntimeTarget(conditionTargets, addTargetMap, disableTargetMap);
            // The cache refresh covers every target in the input collection, not only the
            // condition-type ones. Its ids are read from targetCol rather than from the saved
            // array.
            RuleEngineCacheService.batchUpdateTargetCache(targetCol.stream().map(target -> target.getLong("id")).collect(Collectors.toSet()));
        }
    }

    /**
     * Each row that passes validation yields one temp record, even when several rows share a
     * target number. The shared target object collects all their values, and each temp record
     * copies its fields as they stand after its own row.
     */
    public void build(int rowNum, JSONObject rowData, ImportLogger importLogger, Map<String, Object> allPreData, Long logId, int batchId) {
        if (!this.validator.validate(rowNum, rowData, importLogger, allPreData)) {
            return;
        }
        Map<String, DynamicObject> targetMap = (Map)allPreData.get("target");
        String targetNum = rowData.getString("number");
        DynamicObject targetDy = targetMap.get(targetNum);
        DynamicObject tmpTarget = this.tmpHelper.generateEmptyDynamicObject();
        tmpTarget.set("logid", logId);
        tmpTarget.set("batchnumber", batchId);
        targetDy = fillTargetDy(targetDy, rowData, targetMap);
        // Runs after fillTargetDy so it sees the name just read from the row.
        PolicyImportUtil.updateNameData(targetDy, (List)allPreData.get("targetNames"), this.helper);
        fromTargetDyToTargetDy(tmpTarget, targetDy);
        DynamicObjectCollection targetForSave = (DynamicObjectCollection)allPreData.getOrDefault("targetColForSave", new DynamicObjectCollection());
        targetForSave.add(tmpTarget);
        allPreData.put("targetColForSave", targetForSave);
        // The row is added to the delete-row list only on the path that passed validation.
        importLogger.getDelRows().add(new int[] { rowNum, rowNum });
    }

    /**
     * Returns the existing target for the row's number, or a new one, and overwrites its editable
     * fields from the row. For a new target, a generated id, number, scene, bizapp, creator,
     * createtime and status are set once. The new object is registered in targetMap, so later rows
     * with that number update it instead of creating another.
     */
    private DynamicObject fillTargetDy(DynamicObject targetDy, JSONObject rowData, Map<String, DynamicObject> targetMap) {
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        if (targetDy == null) {
            targetDy = this.helper.generateEmptyDynamicObject();
            targetDy.set("id", ID.genLongId());
            targetDy.set("number", rowData.get("number"));
            targetDy.set("scene", rowData.get("scene_number"));
            targetDy.set("bizapp", rowData.get("bizapp_number"));
            targetDy.set("creator", userId);
            targetDy.set("createtime", now);
            // Unboxed without a null check, so importOption must hold a Boolean under targetAudit.
            // true gives status A and false gives C, and handleRuntimeTarget only turns C targets
            // into runtime rules.
            boolean targetAudit = (Boolean) this.importOption.get("targetAudit");
            if (targetAudit) {
                targetDy.set("status", "A");
            } else {
                targetDy.set("status", "C");
            }
            targetMap.put(rowData.getString("number"), targetDy);
        }
        targetDy.set("bu", rowData.get("bu_number"));
        LocaleString nameLocaleStr = PolicyImportUtil.transMultiField(rowData.getJSONArray("name"));
        targetDy.set("name", nameLocaleStr);
        String returnType = (String)rowData.get("returntype");
        targetDy.set("returntype", returnType);
        // dateformat is set only for the date return type, defaulting to the YYYY_MM_DD enum
        // value. For any other type, an existing target keeps whatever dateformat it already had.
        if (HRStringUtils.equals(returnType, ReturnTypeEnum.DATE.getValue())) {
            String dateFormat = (String)rowData.get("dateformat");
            if (HRStringUtils.isEmpty(dateFormat)) {
                dateFormat = DateFormatEnum.YYYY_MM_DD.getValue();
            }
            targetDy.set("dateformat", dateFormat);
        }
        LocaleString descLocaleStr = PolicyImportUtil.transMultiField(rowData.getJSONArray("description"));
        targetDy.set("description", descLocaleStr);
        targetDy.set("enable", rowData.get("enable"));
        String targetType = rowData.getString("targettypegroup");
        targetDy.set("targettypegroup", targetType);
        // share is used only when the row has no applicationscope entry.
        targetDy.set("applicationscope", rowData.getOrDefault("applicationscope", "share"));
        targetDy.set("conditions", rowData.get("conditions"));
        targetDy.set("modifier", userId);
        targetDy.set("modifytime", now);
        targetDy.set("results", rowData.get("results"));
        targetDy.set("elses", rowData.get("elses"));
        targetDy.set("displayfunctiontext", rowData.get("displayfunctext"));
        return targetDy;
    }

    /**
     * Copies the listed fields one by one, so a field added to the target must also be added here
     * to reach the temp record.
     */
    public void fromTargetDyToTargetDy(DynamicObject to, DynamicObject from) {
        to.set("id", from.get("id"));
        to.set("scene", from.get("scene"));
        to.set("bizapp", from.get("bizapp"));
        to.set("bu", from.get("bu"));
        to.set("name", from.get("name"));
        to.set("number", from.get("number"));
        to.set("returntype", from.get("returntype"));
        to.set("dateformat", from.get("dateformat"));
        to.set("description", from.get("description"));
        to.set("enable", from.get("enable"));
        to.set("status", from.get("status"));
        to.set("targettypegroup", from.get("targettypegroup"));
        to.set("applicationscope", from.get("applicationscope"));
        to.set("creator", from.get("creator"));
        to.set("createtime", from.get("createtime"));
        to.set("modifier", from.get("modifier"));
        to.set("modifytime", from.get("modifytime"));
        to.set("conditions", from.get("conditions"));
        to.set("results", from.get("results"));
        to.set("elses", from.get("elses"));
        to.set("displayfunctiontext", from.get("displayfunctiontext"));
    }

    /**
     * addTargetMap and deleteTargetMap are filled in place and may already hold sets from earlier
     * calls. The runtime records built in the loop are saved before the disabled ones are deleted.
     */
    public void handleRuntimeTarget(Collection<DynamicObject> targets, Map<String, Set<Long>> addTargetMap, Map<String, Set<Long>> deleteTargetMap) {
        if (targets.isEmpty()) {
            return;
        }
        DynamicObjectCollection allRuntimeCol = new DynamicObjectCollection();
        Set<Long> allDisableDesignIds = Sets.newHashSetWithExpectedSize(16);
        // Zero ids are dropped before the two runtime lookups. Both maps are loaded once for the
        // whole batch rather than once per target.
        Set<Long> targetIds = targets.stream().map(target -> target.getLong("id")).filter(targetId -> targetId != 0L).collect(Collectors.toSet());
        Map<Long, DynamicObject> runtimeRuleMap = RuleServiceHelper.queryRuntimeRuleForIdMap(targetIds);
        Map<Long, Long> targetIdToRuntimeIdMap = RuleServiceHelper.queryRuntimeTargets(targetIds);
        String template = "/template/normalTarget";
        try {
            for (DynamicObject targetDy : targets) {
                // A target is processed only when its status is C and its enable value is not 10.
                // All others are left untouched.
                if (!HRStringUtils.equals(targetDy.getString("status"), "C") || HRStringUtils.equals(targetDy.getString("enable"), "10")) {
                    continue;
                }
                // Enable 1 converts the target to rule content with the normalTarget template and
                // upserts its runtime record.
                if (HRStringUtils.equals("1", targetDy.getString("enable"))) {
                    String ruleContent = RuleTransferService.getTargetRuleRuntimeContent(targetDy, template);
                    DynamicObject runtimeTarget = buildRuntimeTarget(ruleContent, targetDy, addTargetMap, runtimeRuleMap, targetIdToRuntimeIdMap);
                    allRuntimeCol.add(runtimeTarget);
                    continue;
                }
                // Every other enable value marks the target as disabled. Its id goes into the
                // delete filter below and into deleteTargetMap under its rule key.
                Long targetId = targetDy.getLong("id");
                allDisableDesignIds.add(targetId);
                String bizApp = targetDy.getDynamicObject("bizapp").getString("number");
                String scene = targetDy.getDynamicObject("scene").getString("number");
                String kbaseKey = RuleNamesTool.getSimpleKey(bizApp, scene);
                // getOrDefault plus putIfAbsent either adds to an existing set in place or stores
                // a new set for the key, so ids from earlier calls for the same key are kept.
                Set<Long> deleteIds = deleteTargetMap.getOrDefault(kbaseKey, Sets.newHashSetWithExpectedSize(16));
                deleteIds.add(targetId);
                deleteTargetMap.putIfAbsent(kbaseKey, deleteIds);
            }
        } catch (Exception ex) {
            LOGGER.error(ex);
            // Any failure while converting targets is logged and rethrown as a business exception
            // with code 500 and a localized message, before anything is saved or deleted.
            throw new KDBizException(ex, new ErrorCode("500", ResManager.loadKDString("指标转换错误。", "TargetImportService_0", "hrmp-brm-business")));
        }
        this.runtimeHelper.save(allRuntimeCol);
        this.runtimeHelper.deleteByFilter(new QFilter[] { new QFilter("ruledesignid", "in", allDisableDesignIds) });
    }

    /**
     * Reuses the runtime record linked to the design target when both lookups find it, and
     * otherwise creates one tied to the design id with rule order 0. Either way the design id is
     * added to addTargetMap under its rule key.
     */
    private DynamicObject buildRuntimeTarget(String ruleContent, DynamicObject designTarget, Map<String, Set<Long>> addTargetMap, Map<Long, DynamicObject> runtimeRuleMap, Map<Long, Long> targetIdToRuntimeIdMap) {
        Long runtimeId = targetIdToRuntimeIdMap.get(designTarget.getLong("id"));
        DynamicObject targetRunTime = runtimeRuleMap.get(runtimeId);
        String bizApp = designTarget.getDynamicObject("bizapp").getString("number");
        String scene = designTarget.getDynamicObject("scene").getString("number");
        String simpleKey = RuleNamesTool.getSimpleKey(bizApp, scene);
        Date now = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        // An existing runtime record keeps its app, scene, key, order and creator. Only its name,
        // content and modifier data change.
        if (null != targetRunTime) {
            targetRunTime.set("rulename", designTarget.getString("name"));
            targetRunTime.set("rulecontent", ruleContent);
            targetRunTime.set("modifier", userId);
            targetRunTime.set("modifytime", now);
        } else {
            targetRunTime = this.runtimeHelper.generateEmptyDynamicObject();
            targetRunTime.set("rulename", designTarget.getString("name"));
            targetRunTime.set("rulecontent", ruleContent);
            targetRunTime.set("bizApp", bizApp);
            targetRunTime.set("scene", scene);
            targetRunTime.set("kbaseKey", simpleKey);
            targetRunTime.set("modifier", userId);
            targetRunTime.set("modifytime", now);
            targetRunTime.set("ruleorder", "0");
            targetRunTime.set("ruledesignid", designTarget.getPkValue());
            targetRunTime.set("creator", userId);
            targetRunTime.set("createtime", now);
        }
        // The package name is reset from the rule key on both paths.
        targetRunTime.set("packagename", RuleNamesTool.getPackageDefaultName(simpleKey));
        Set<Long> targetIds = addTargetMap.getOrDefault(simpleKey, Sets.newHashSetWithExpectedSize(16));
        targetIds.add(designTarget.getLong("id"));
        addTargetMap.putIfAbsent(simpleKey, targetIds);
        return targetRunTime;
    }
}
