/*
 * Runs a policy import in stages. It preloads existing data into allPreData, builds every row in
 * sheet order, resolves imported numbers to ids into a set of corrections, stages the built
 * records in temporary tables, and moves them to the formal tables with or without corrections.
 * allPreData is the shared state: the preload fills it, the builds add to it, and the resolve and
 * save steps read it back under keys such as policyColForSave. A single logId generated per call
 * ties the staged rows to the transfer.
 */
package kd.hr.brm.business.service.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.id.ID;
import kd.hr.brm.business.service.export.RuleExportTransferIdUtil;
import kd.hr.brm.common.enums.PolicyImportEntityEnum;
import kd.hr.brm.common.model.RuleImpCorrectData;

/**
 * 策略引入入口：导入框架解析出的行（sheetNum、rownum、data）按页签顺序逐行校验、构造，暂存到临时表，
 * 导入编码解析为id后转入正式表。导入选项：importtype（new / override / overridenew），
 * policyAudit、sceneAudit、targetAudit。
 */
public class PolicyImportStarter {
    /**
     * A row's index in this list both orders the rows and picks its case in the switch, so the
     * list and the switch must change together.
     */
    private static final List<String> SHEET_ORDER = List.of(PolicyImportEntityEnum.SCENE.getValue(),
        PolicyImportEntityEnum.TARGET.getValue(), PolicyImportEntityEnum.POLICY_EDIT.getValue(),
        PolicyImportEntityEnum.POLICY_ENTRY_BU.getValue(), PolicyImportEntityEnum.POLICY_ENTRY_RULE.getValue(),
        PolicyImportEntityEnum.DECISION_TABLE.getValue());
    /**
     * All rows go in one batch.
     */
    private static final int BATCH = 1;

    public void importData(List<ImportBillData> rowDatas, ImportLogger importLogger, Map<String, Object> importOption) {
        String importType = (String) importOption.get("importtype");
        Long logId = ID.genLongId();
        SceneParamsImportService sceneService = new SceneParamsImportService();
        TargetImportService targetService = new TargetImportService();
        PolicyImportService policyService = new PolicyImportService();
        sceneService.setImportOption(importOption);
        targetService.setImportOption(importOption);
        policyService.setImportOption(importOption);

        Map<String, Object> allPreData = new HashMap<>(16);
        PolicyDataPreHandler.queryAllPolicyAndTargetName(allPreData);
        PolicyDataPreHandler.queryAllDataBeforeImport(allPreData, rowDatas);
        Set<String> currHandlePolicyNums = new HashSet<>(16);
        Map<String, Set<String>> currHandleRuleNumMap = new HashMap<>(16);
        // Stream sorting is stable, so rows keep their order within a sheet; a sheet name missing
        // from SHEET_ORDER has index -1, sorts first and falls to the default case, so it is
        // skipped.
        List<JSONObject> rows = rowDatas.stream().map(ImportBillData::getData)
            .sorted(Comparator.comparingInt(row -> SHEET_ORDER.indexOf(row.getString("sheetNum")))).collect(Collectors.toList());
        for (JSONObject row : rows) {
            int rowNum = row.getIntValue("rownum");
            JSONObject data = row.getJSONObject("data");
            switch (SHEET_ORDER.indexOf(row.getString("sheetNum"))) {
                case 0:
                    sceneService.build(importType, rowNum, data, importLogger, allPreData, logId, BATCH);
                    break;
                case 1:
                    targetService.build(rowNum, data, importLogger, allPreData, logId, BATCH);
                    break;
                case 2:
                    // override updates, overridenew updates or adds, and any other import type,
                    // including a missing one, builds new policies; each of these calls is given
                    // currHandlePolicyNums.
                    if ("override".equals(importType)) {
                        policyService.buildPolicyForUpdate(rowNum, data, importLogger, currHandlePolicyNums, allPreData, logId, BATCH);
                    } else if ("overridenew".equals(importType)) {
                        policyService.buildPolicyForUpdateAndNew(rowNum, data, importLogger, currHandlePolicyNums, allPreData, logId, BATCH);
                    } else {
                        policyService.buildPolicyForNew(rowNum, data, importLogger, currHandlePolicyNums, allPreData, logId, BATCH);
                    }
                    break;
                case 3:
                    policyService.buildBu(rowNum, data, importLogger, allPreData);
                    break;
                case 4:
                    // Rule rows share currHandleRuleNumMap, which the number resolution below also
                    // reads.
                    policyService.buildRule(currHandleRuleNumMap, rowNum, data, importLogger, allPreData);
                    break;
                case 5:
                    policyService.buildDecisionTab(rowNum, data, importLogger, allPreData, BATCH);
                    break;
                default:
                    break;
            }
        }

        // 导入的编码解析为id，记录需更正的引用
        Set<RuleImpCorrectData> correctDataSet = new HashSet<>(16);
        // policyColForSave is read as a map of policy records and the other two keys as
        // collections; staged turns a missing key into an empty array.
        Map<String, DynamicObject> policyForSave = (Map<String, DynamicObject>) allPreData.getOrDefault("policyColForSave", new HashMap<>());
        new RuleExportTransferIdUtil().parseNumberForCorrectData(correctDataSet, currHandlePolicyNums, currHandleRuleNumMap,
            policyForSave.values().toArray(new DynamicObject[0]), staged(allPreData, "targetColForSave"),
            staged(allPreData, "decisionTabForSave"));
        sceneService.saveTmp(allPreData);
        targetService.saveTmp(allPreData);
        policyService.saveTmp(allPreData);
        policyService.saveDecisionTabTmp(allPreData);

        TempToFormalService toFormalService = new TempToFormalService();
        // With no corrections the plain transfer runs; otherwise correct receives the set together
        // with the same logId.
        if (correctDataSet.isEmpty()) {
            toFormalService.notCorrect(logId);
        } else {
            toFormalService.correct(correctDataSet, logId);
        }
    }

    /**
     * A value under key that is not a collection of DynamicObject fails with ClassCastException.
     */
    private static DynamicObject[] staged(Map<String, Object> allPreData, String key) {
        Collection<DynamicObject> rows = (Collection<DynamicObject>) allPreData.get(key);
        return rows == null ? new DynamicObject[0] : rows.toArray(new DynamicObject[0]);
    }
}
