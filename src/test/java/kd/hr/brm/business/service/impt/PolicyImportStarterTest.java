/*
 * Round-trips exported workbooks through PolicyImportStarter. exportAndForget creates the target
 * and two policies inside a nested transaction, exports them, then rolls back. Only the scene and
 * the in-memory workbook survive, so the import has to recreate everything under new ids. Imports
 * run with every audit off and an import type of "new" or "override". The ImportLogger cache,
 * keyed by row number, shows exactly which rows failed. Other tests edit the workbook or the bills
 * to break rows. They also check that target numbers sharing a prefix resolve to their own ids,
 * and that preloaded data from several batches is kept together.
 */
package kd.hr.brm.business.service.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.TempFileService;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.hr.bree.business.service.message.BroadcastKBaseConsumer;
import kd.hr.bree.business.service.message.BroadcastRuleConsumer;
import kd.hr.brm.business.Fixtures;
import kd.hr.brm.business.service.TargetApiServiceHelper;
import kd.hr.brm.business.service.export.PolicyExportService;
import kd.hr.brm.business.service.export.RuleExportTransferIdUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class PolicyImportStarterTest {
    @TempDir
    static Path exportDir;

    @BeforeAll
    static void setUp() {
        System.setProperty("tempfile.dir", exportDir.toString());
    }

    /** Numbers of what the export held, and its workbook; the store is put back as it was without them. */
    private record Exported(DynamicObject scene, String targetNumber, long targetId, String setNumber, String tableNumber,
                            XSSFWorkbook workbook) {
    }

    private static Exported exportAndForget() throws IOException {
        // Created before the nested transaction so it survives the rollback; the import needs the
        // scene to exist.
        DynamicObject scene = Fixtures.scene();
        // The target and policies are created inside requiresNew and rolled back after export.
        // Their numbers are therefore free again, as the first test confirms by finding no target
        // under the exported number.
        TXHandle handle = TX.requiresNew();
        try {
            DynamicObject target = Fixtures.target(scene);
            DynamicObject decisionSet = Fixtures.decisionSetPolicy(scene, target);
            DynamicObject decisionTable = Fixtures.decisionTablePolicy(scene);
            XSSFWorkbook workbook = export(decisionSet.getLong("id"), decisionTable.getLong("id"));
            // Marked only after export has returned, so the workbook is already read into memory.
            // close in finally ends the nested transaction even if the export throws.
            handle.markRollback();
            return new Exported(scene, target.getString("number"), target.getLong("id"), decisionSet.getString("number"),
                decisionTable.getString("number"), workbook);
        } finally {
            handle.close();
        }
    }

    private static XSSFWorkbook export(Long... policyIds) throws IOException {
        PolicyExportService task = new PolicyExportService();
        Map<String, Object> params = new HashMap<>();
        params.put("policyIds", List.of(policyIds));
        params.put("clientFullContextPath", "http://localhost/ierp/");
        task.execute(RequestContext.get(), params);
        // The whole file is parsed into memory, so the workbook stays usable after the temp file
        // or transaction is gone.
        return new XSSFWorkbook(Files.newInputStream(TempFileService.getFile((String) task.getCustomData().get("exportUrl"))));
    }

    private static ImportLogger importWorkbook(XSSFWorkbook workbook, String importType) {
        return importBills(ImportBillData.fromWorkbook(workbook), importType);
    }

    private static ImportLogger importBills(List<ImportBillData> bills, String importType) {
        // Audits for policies, scenes and targets are switched off. Each row's problems land in
        // the returned logger.
        ImportLogger logger = new ImportLogger();
        Map<String, Object> options = new HashMap<>();
        options.put("importtype", importType);
        options.put("policyAudit", false);
        options.put("sceneAudit", false);
        options.put("targetAudit", false);
        new PolicyImportStarter().importData(bills, logger, options);
        return logger;
    }

    private static DynamicObject byNumber(String entity, String number) {
        // Tests expect null here when no row has the number.
        return new HRBaseServiceHelper(entity).loadDynamicObject(new QFilter[]{new QFilter("number", "=", number)});
    }

    private static DynamicObject[] runtimesOf(DynamicObject policy) {
        return new HRBaseServiceHelper("brm_ruleruntime").loadDynamicObjectArray(new QFilter[]{new QFilter("policyid", "=", policy.getLong("id"))});
    }

    /** The cell of the given sheet row under the given alias. */
    private static org.apache.poi.ss.usermodel.Cell cell(Sheet sheet, int rowIndex, String alias) {
        // Scans row 0 for the alias. A missing cell is created so callers can set a value or blank
        // it. An unknown alias throws IllegalArgumentException.
        Row aliases = sheet.getRow(0);
        for (int i = 0; i < aliases.getLastCellNum(); i++) {
            if (alias.equals(aliases.getCell(i).getStringCellValue())) {
                Row row = sheet.getRow(rowIndex);
                return row.getCell(i) == null ? row.createCell(i) : row.getCell(i);
            }
        }
        throw new IllegalArgumentException(alias);
    }

    @Test
    void exportedWorkbookImportsAsNewThenOverridesARule() throws IOException {
        Fixtures.context();
        Exported exported = exportAndForget();
        DynamicObject scene = exported.scene();
        String kbaseKey = "brm_" + scene.getString("number");
        assertNull(byNumber("brm_target", exported.targetNumber()));

        ImportLogger logger = importWorkbook(exported.workbook(), "new");
        // An empty log cache means no row was rejected.
        assertEquals(Map.of(), logger.getLogCache());

        DynamicObject target = byNumber("brm_target", exported.targetNumber());
        // The target is recreated with a new id. Its English name, taken from the name.en_US
        // column, is stored as a locale value.
        assertNotEquals(exported.targetId(), target.getLong("id"));
        assertEquals("Senior " + exported.targetNumber(), target.getLocaleString("name").get("en_US"));
        // The import announces the new target to the rule broadcast under the scene's kbase key.
        assertTrue(BroadcastRuleConsumer.getTargets().get(kbaseKey).contains(target.getLong("id")));

        DynamicObject decisionSet = byNumber("brm_policy_edit", exported.setNumber());
        DynamicObjectCollection rules = decisionSet.getDynamicObjectCollection("entryrulelist");
        assertEquals(2, rules.size());
        assertEquals(2, decisionSet.getDynamicObjectCollection("entrybulist").size());
        // The org number AO02 from the sheet no longer appears. The test expects the stored value
        // 200002 in its place.
        assertTrue(rules.get(0).getString("filtercondition").contains("\"value\":\"200002\""), rules.get(0).getString("filtercondition"));
        String targetCondition = rules.get(1).getString("filtercondition");
        // Both param and value of the target condition become t1_a1_ plus the new target id. No
        // intermediate TargetNum or refBasedataNum marker may remain.
        assertTrue(targetCondition.contains("\"param\":\"t1_a1_" + target.getLong("id") + "\""), targetCondition);
        assertTrue(targetCondition.contains("\"value\":\"t1_a1_" + target.getLong("id") + "\""), targetCondition);
        assertFalse(targetCondition.contains("TargetNum") || targetCondition.contains("refBasedataNum"), targetCondition);
        assertEquals(2, runtimesOf(decisionSet).length);
        DynamicObject[] refs = new HRBaseServiceHelper("brm_targetref").loadDynamicObjectArray(
            new QFilter[]{new QFilter("policy", "=", decisionSet.getLong("id"))});
        // One reference row ties the decision set to the new target.
        assertEquals(1, refs.length);
        assertEquals(target.getLong("id"), refs[0].getLong("target_id"));

        DynamicObject decisionTable = byNumber("brm_policy_edit", exported.tableNumber());
        assertEquals(2, decisionTable.getDynamicObjectCollection("entryrulelist").size());
        assertEquals(2, runtimesOf(decisionTable).length);
        assertEquals(1, new HRBaseServiceHelper("brm_decision_tables").loadDynamicObjectArray(
            new QFilter[]{new QFilter("policyid", "=", decisionTable.getLong("id"))}).length);
        assertTrue(BroadcastKBaseConsumer.getKBases().contains(kbaseKey));
        assertTrue(BroadcastRuleConsumer.getRules().get(kbaseKey).contains(rules.get(0).getLong("id")));

        HRBaseServiceHelper runtimeHelper = new HRBaseServiceHelper("brm_ruleruntime");
        QFilter targetRuntime = new QFilter("ruledesignid", "=", target.getLong("id"));
        assertTrue(runtimeHelper.isExists(targetRuntime));

        // Edits the same workbook and re-imports it as override. The first rule's result is
        // changed to grade S, and the target row's enable cell is set to 禁用.
        Sheet ruleSheet = exported.workbook().getSheetAt(4);
        cell(ruleSheet, 2, "filterresult").setCellValue(Fixtures.result("grade", "string", "S"));
        cell(exported.workbook().getSheetAt(1), 2, "enable").setCellValue("禁用");
        assertEquals(Map.of(), importWorkbook(exported.workbook(), "override").getLogCache());
        // The disabled target loses both its runtime row and its broadcast entry.
        assertFalse(runtimeHelper.isExists(targetRuntime));
        assertFalse(BroadcastRuleConsumer.getTargets().get(kbaseKey).contains(target.getLong("id")));
        DynamicObject overridden = byNumber("brm_policy_edit", exported.setNumber()).getDynamicObjectCollection("entryrulelist").get(0);
        assertTrue(overridden.getString("filterresult").contains("\"value\":\"S\""));
        // Override keeps the rule id from the first import. The rebuilt runtime content puts grade
        // S into the result.
        assertEquals(rules.get(0).getLong("id"), overridden.getLong("id"));
        DynamicObject runtime = runtimeHelper.loadDynamicObject(
            new QFilter[]{new QFilter("ruledesignid", "=", overridden.getLong("id"))});
        assertTrue(runtime.getString("rulecontent").contains("result.put(\"grade\", \"S\", \"2\");"), runtime.getString("rulecontent"));
    }

    @Test
    void anIsOrUnderOrgKeepsItsStructuredNumberThroughImportAndExport() throws IOException {
        Fixtures.context();
        Exported exported = exportAndForget();
        assertEquals(Map.of(), importWorkbook(exported.workbook(), "new").getLogCache());
        DynamicObject decisionTable = byNumber("brm_policy_edit", exported.tableNumber());
        String body = new HRBaseServiceHelper("brm_decision_tables").loadDynamicObject(
            new QFilter[]{new QFilter("policyid", "=", decisionTable.getLong("id"))}).getString("tablebody");
        // After import, the table body stores the org as AO01!AO03 with objectId 200003. Exported
        // again it shows AO03, and an override import of that export logs nothing.
        assertTrue(body.contains("\"value\":\"AO01!AO03\"") && body.contains("\"objectId\":\"200003\""), body);

        XSSFWorkbook again = export(decisionTable.getLong("id"));
        String exportedBody = cell(again.getSheetAt(5), 2, "body").getStringCellValue();
        assertTrue(exportedBody.contains("\"value\":\"AO03\""), exportedBody);
        assertEquals(Map.of(), importWorkbook(again, "override").getLogCache());
    }

    @Test
    void badRowsAreLoggedOnTheirRowAndNotSaved() throws IOException {
        Fixtures.context();
        Exported exported = exportAndForget();
        XSSFWorkbook workbook = exported.workbook();
        // One problem per row. The scene sheet's row 6 loses a param name. The target loses both
        // names and its return type. The first rule gets truncated JSON. The table policy's row
        // gets an unknown scene number.
        cell(workbook.getSheetAt(0), 6, "paramname.zh_CN").setBlank();
        cell(workbook.getSheetAt(1), 2, "name.zh_CN").setBlank();
        cell(workbook.getSheetAt(1), 2, "name.en_US").setBlank();
        cell(workbook.getSheetAt(1), 2, "returntype").setBlank();
        cell(workbook.getSheetAt(4), 2, "filtercondition").setCellValue("{\"conditionList\":[{\"param\":");
        cell(workbook.getSheetAt(2), 3, "scene_number").setCellValue("no_such_scene");

        ImportLogger logger = importWorkbook(workbook, "new");
        // The log cache is keyed by row number only, so messages from different sheets on row 2
        // share one entry.
        assertTrue(logger.getLogCache().get(2).stream().anyMatch(msg -> msg.contains("必填项为空")), logger.getLogCache().toString());
        assertTrue(logger.getLogCache().get(3).stream().anyMatch(msg -> msg.contains("场景编码不存在")), logger.getLogCache().toString());
        assertTrue(logger.getLogCache().get(6).stream().anyMatch(msg -> msg.contains("必填项为空")), logger.getLogCache().toString());
        // Rejected rows are not saved, and the decision set keeps only R2 because R1 carried the
        // broken condition.
        assertNull(byNumber("brm_target", exported.targetNumber()));
        assertNull(byNumber("brm_policy_edit", exported.tableNumber()));
        DynamicObjectCollection rules = byNumber("brm_policy_edit", exported.setNumber()).getDynamicObjectCollection("entryrulelist");
        assertEquals(Set.of("R2"), Set.of(rules.stream().map(rule -> rule.getString("rulenumber")).toArray(String[]::new)));
    }

    @Test
    void rowsWithoutTheirRequiredColumnsOrHeadAreLoggedNotThrown() throws IOException {
        Fixtures.context();
        Exported exported = exportAndForget();
        // The table head is blanked, so no table body may be saved for that policy.
        cell(exported.workbook().getSheetAt(5), 2, "head").setBlank();
        List<ImportBillData> bills = new ArrayList<>(ImportBillData.fromWorkbook(exported.workbook()));
        JSONObject targetRow = bills.stream().map(ImportBillData::getData).filter(row -> "target".equals(row.getString("sheetNum")))
            .findFirst().orElseThrow();
        // A deep copy made through a JSON round trip, so removing name from it leaves the original
        // row untouched.
        JSONObject withoutName = JSON.parseObject(targetRow.toJSONString());
        withoutName.put("rownum", 3);
        withoutName.getJSONObject("data").remove("name");
        bills.add(new ImportBillData(withoutName, 3, 4));
        // Removing from keySet removes the entries themselves. The original row is left with
        // neither number nor conditions and becomes a function target.
        targetRow.getJSONObject("data").keySet().removeAll(Set.of("number", "conditions"));
        targetRow.getJSONObject("data").put("targettypegroup", "函数指标");

        ImportLogger logger = importBills(bills, "new");
        // Row 2 expects two required-field messages. The added copy on row 3 expects exactly
        // "必填项为空。". None of these rows throw.
        assertEquals(2, logger.getLogCache().get(2).stream().filter(msg -> msg.contains("必填项为空")).count(), logger.getLogCache().toString());
        assertTrue(logger.getLogCache().get(3).contains("必填项为空。"), logger.getLogCache().toString());
        assertEquals(0, new HRBaseServiceHelper("brm_decision_tables").loadDynamicObjectArray(new QFilter[]{
            new QFilter("policyid", "=", byNumber("brm_policy_edit", exported.tableNumber()).getLong("id"))}).length);
    }

    private static DynamicObject target(DynamicObject scene, String number) {
        // Saves a target with the given number and the display name "高龄 " followed by that number.
        Map<String, Object> map = Fixtures.targetMap(scene);
        map.put("number", number);
        map.put("name", "高龄 " + number);
        DynamicObject target = TargetApiServiceHelper.generateTargetDy(map);
        TargetApiServiceHelper.saveTarget(target);
        return target;
    }

    private static String targetCondition(String name, String number) {
        // One condition on a target, written with the target's number in param and marked with
        // "target":true.
        return "{\"name\":\"" + name + "\",\"param\":\"" + number + "\",\"displayParam\":\"高龄 " + number
            + "\",\"paramType\":\"string\",\"operators\":\"equal\",\"value\":\"高\",\"valueType\":\"2\",\"target\":true}";
    }

    @Test
    void targetNumbersThatBeginAlikeResolveToTheirOwnIds() {
        DynamicObject scene = Fixtures.scene();
        // QA is a prefix of QAB; each condition must resolve to its own target id.
        long shortId = target(scene, "QA").getLong("id");
        long longId = target(scene, "QAB").getLong("id");
        DynamicObject policy = new HRBaseServiceHelper("brm_policy_edit").generateEmptyDynamicObject();
        policy.set("number", "PQ");
        DynamicObject rule = policy.getDynamicObjectCollection("entryrulelist").addNew();
        rule.set("rulenumber", "R1");
        rule.set("filtercondition", "{\"conditionList\":[" + targetCondition("T01", "QA") + "," + targetCondition("T02", "QAB") + "]}");

        // Rewrites the rule's filtercondition in place; the policy is never saved.
        new RuleExportTransferIdUtil().parseNumberForCorrectData(new HashSet<>(), Set.of("PQ"), Map.of("PQ", Set.of("R1")),
            new DynamicObject[]{policy}, new DynamicObject[0], new DynamicObject[0]);
        String condition = rule.getString("filtercondition");
        assertTrue(condition.contains("\"param\":\"t1_a1_" + shortId + "\"") && condition.contains("\"param\":\"t1_a1_" + longId + "\""), condition);
    }

    private static ImportBillData bill(String sheetNum, String number) {
        // A minimal bill on row 2 carrying only the sheet and a number.
        JSONObject bill = new JSONObject();
        bill.put("sheetNum", sheetNum);
        bill.put("rownum", 2);
        bill.put("data", new JSONObject(Map.of("number", number)));
        return new ImportBillData(bill, 2, 3);
    }

    @Test
    void aLaterBatchKeepsThePreloadedDataOfEarlierOnes() {
        DynamicObject scene = Fixtures.scene();
        HRBaseServiceHelper refs = new HRBaseServiceHelper("brm_targetref");
        Map<String, Object> allPreData = new HashMap<>();
        Set<String> targetNumbers = new HashSet<>();
        Set<Long> tablePolicyIds = new HashSet<>();
        // Two batches, each with a new target and a new table policy, both preloaded into one
        // shared allPreData map.
        for (int batch = 0; batch < 2; batch++) {
            DynamicObject target = Fixtures.target(scene);
            DynamicObject ref = refs.generateEmptyDynamicObject();
            // Each target gets a brm_targetref row. The assertions expect every target number as a
            // key of refTargetReturnTypeMap.
            ref.set("target", target.getLong("id"));
            refs.saveOne(ref);
            DynamicObject tablePolicy = Fixtures.decisionTablePolicy(scene);
            targetNumbers.add(target.getString("number"));
            tablePolicyIds.add(tablePolicy.getLong("id"));
            PolicyDataPreHandler.queryAllDataBeforeImport(allPreData, List.of(bill("target", target.getString("number")),
                bill("policy", tablePolicy.getString("number"))));
        }
        // Keys from both batches must be present, so the second call has to add to the first
        // batch's maps, not replace them.
        assertEquals(targetNumbers, ((Map<String, String>) allPreData.get("refTargetReturnTypeMap")).keySet());
        assertEquals(tablePolicyIds, ((Map<Long, DynamicObject>) allPreData.get("decisionTab")).keySet());
    }
}
