/*
 * Runs the rule services end to end without a host. It fills the thread's request context, then
 * builds a scene, a condition target and two policies (a decision set and a decision table). It
 * exports both policies to a workbook, reads that workbook back and imports it with the
 * override-and-new option. It then reloads the decision-set policy and prints what the rule-engine
 * broadcast consumers hold. Each create method returns the saved record that later ones need, so
 * the scene must exist before the target and the policies, and the target before the decision-set
 * policy whose first rule tests it.
 */
package kd.hr.brm.example;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.ext.hr.ruleengine.infos.DecisionConditionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableInfo;
import kd.bos.fileservice.TempFileService;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.hr.bree.business.service.message.BroadcastKBaseConsumer;
import kd.hr.bree.business.service.message.BroadcastRuleConsumer;
import kd.hr.brm.business.model.SceneInputParams;
import kd.hr.brm.business.model.SceneOutputParams;
import kd.hr.brm.business.service.AddPolicyServiceUtil;
import kd.hr.brm.business.service.CommonPolicyServiceUtil;
import kd.hr.brm.business.service.TargetApiServiceHelper;
import kd.hr.brm.business.service.export.PolicyExportService;
import kd.hr.brm.business.service.impt.DecisionTabSheetHandler;
import kd.hr.brm.business.service.impt.PolicyImportStarter;
import kd.hr.brm.business.util.RuleTransferUtil;
import kd.hr.brm.business.web.SceneApiServiceHelper;
import kd.hr.brm.business.web.SceneServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The example: plays the host's part (request context, scheduler, sheet reader, import framework)
 * around the services, on data it makes itself, and prints what each step gives back.
 */
public class RuleManagerExample {
    private static final String APP_ID = "2ZKBAB0NLVW5";

    public static void main(String[] args) throws Exception {
        // Setting the root JUL logger to WARNING and pointing Log4j 2 at its simple context
        // factory keep framework logging out of the printed results; the Log4j property only takes
        // effect if it is set before Log4j first initializes, so it must come before any service
        // call.
        Logger.getLogger("").setLevel(Level.WARNING);
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        // These values are reused below: org 100001 is also the target's bu and the first
        // applicable org of each policy, and tenant t1 with account a1 form the t1_a1_ prefix of
        // the target parameter in the decision-set rule.
        RequestContext context = RequestContext.get();
        context.setCurrUserId(7L);
        context.setOrgId(100001L);
        context.setTenantId("t1");
        context.setAccountId("a1");

        DynamicObject scene = createScene();
        DynamicObject target = createTarget(scene);
        DynamicObject decisionSet = createDecisionSetPolicy(scene, target);
        DynamicObject decisionTable = createDecisionTablePolicy(scene);

        // One export run covers both policy ids, and the download URL comes back in the task's
        // custom data under exportUrl rather than as a return value.
        PolicyExportService task = new PolicyExportService();
        Map<String, Object> taskParams = new HashMap<>();
        taskParams.put("policyIds", List.of(decisionSet.getLong("id"), decisionTable.getLong("id")));
        taskParams.put("clientFullContextPath", "http://localhost:8080/ierp/");
        task.execute(context, taskParams);
        String url = (String) task.getCustomData().get("exportUrl");
        System.out.println("Export URL: " + url);

        // The URL is turned back into the temporary file and opened as a workbook;
        // try-with-resources closes both the stream and the workbook even if the import throws.
        try (InputStream in = Files.newInputStream(TempFileService.getFile(url)); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            List<String> sheets = new ArrayList<>();
            // getLastRowNum is the zero-based index of the last row, so subtracting 1 counts the
            // rows after two head rows: content in rows 2 to 4 gives last index 4 and prints 3
            // rows.
            workbook.forEach(sheet -> sheets.add(sheet.getSheetName() + " (" + (sheet.getLastRowNum() - 1) + " rows)"));
            System.out.println("Sheets: " + sheets);
            ImportLogger logger = new ImportLogger();
            Map<String, Object> options = new HashMap<>();
            // overridenew sends each policy row to buildPolicyForUpdateAndNew in
            // PolicyImportStarter; the three audit flags travel in the same option map that every
            // import service is given.
            options.put("importtype", "overridenew");
            options.put("policyAudit", false);
            options.put("sceneAudit", false);
            options.put("targetAudit", false);
            new PolicyImportStarter().importData(ImportBillData.fromWorkbook(workbook), logger, options);
            System.out.println("Import (override and new), logged rows: " + logger.getLogCache());
        }
        // The decision-set policy was created with two rules (R1, R2) and two applicable orgs, so
        // reloading it by the same id shows in these counts what the import left.
        DynamicObject imported = new HRBaseServiceHelper("brm_policy_edit").loadSingle(decisionSet.getLong("id"));
        System.out.println("Imported policy " + imported.getString("number") + ": " + imported.getDynamicObjectCollection("entryrulelist").size()
            + " rules, " + imported.getDynamicObjectCollection("entrybulist").size() + " applicable orgs");
        System.out.println("Rule engine knowledge bases: " + BroadcastKBaseConsumer.getKBases());
        System.out.println("Rule engine rules: " + BroadcastRuleConsumer.getRules());
        System.out.println("Rule engine targets: " + BroadcastRuleConsumer.getTargets());
    }

    /**
     * Builds one scene parameter map whose keys carry the prefix: param("input", "age", name,
     * "number") gives inputnumber=age, inputname and inputparamstype=number.
     */
    private static Map<String, Object> param(String prefix, String number, String name, String type) {
        Map<String, Object> param = new HashMap<>();
        param.put(prefix + "number", number);
        param.put(prefix + "name", name);
        param.put(prefix + "paramstype", type);
        return param;
    }

    /**
     * The validation result is only printed, so a failed check still goes on to generate and save.
     * The input numbers age and dept and the output numbers grade and bonus are the names the
     * target and policy conditions use.
     */
    private static DynamicObject createScene() {
        SceneApiServiceHelper api = new SceneApiServiceHelper();
        Map<String, Object> sceneMap = new HashMap<>();
        sceneMap.put("number", "salary_grade");
        sceneMap.put("name", "薪酬等级");
        sceneMap.put("bizappid", APP_ID);
        sceneMap.put("status", "C");
        System.out.println("Scene check: " + api.validatorBasicInfo(sceneMap, true));
        DynamicObject scene = api.generateSceneDy(sceneMap);
        api.fillParams(scene, List.of(param("input", "age", "年龄", "number"), param("input", "dept", "部门", "string")),
            new SceneInputParams());
        api.fillParams(scene, List.of(param("output", "grade", "等级", "string"), param("output", "bonus", "奖金", "number")),
            new SceneOutputParams());
        new SceneServiceHelper().saveScene(scene);
        System.out.println("Scene " + scene.getString("number") + " id " + scene.getLong("id") + ", inputs "
            + scene.getDynamicObjectCollection("sceneinputparams").size() + ", outputs "
            + scene.getDynamicObjectCollection("sceneoutputparams").size());
        return scene;
    }

    /**
     * Builds one condition as JSON text by plain concatenation with no escaping, so no argument
     * may contain quotes or backslashes. param fills both param and displayParam, value fills
     * value and displayValue, and target is written as a bare JSON boolean; condition("T01",
     * "age", "number", "greater_than", "45", false) tests age above 45.
     */
    private static String condition(String name, String param, String type, String operator, String value, boolean target) {
        return "{\"name\":\"" + name + "\",\"param\":\"" + param + "\",\"displayParam\":\"" + param + "\",\"paramType\":\"" + type
            + "\",\"operators\":\"" + operator + "\",\"value\":\"" + value + "\",\"displayValue\":\"" + value
            + "\",\"valueType\":\"2\",\"target\":" + target + "}";
    }

    /**
     * Joins the condition objects with commas into one conditionList under conditionExpressType
     * "0".
     */
    private static String conditions(String... items) {
        return "{\"conditionExpressType\":\"0\",\"conditionList\":[" + String.join(",", items) + "]}";
    }

    /**
     * A single result entry that sets param to value with the equal operator, e.g. grade to A.
     */
    private static String result(String param, String type, String value) {
        return "{\"resultList\":[{\"param\":\"" + param + "\",\"paramType\":\"" + type + "\",\"operators\":\"equal\",\"value\":\""
            + value + "\",\"displayValue\":\"" + value + "\",\"valueType\":\"2\"}]}";
    }

    /**
     * The target yields 是 when age is greater than 45 and 否 otherwise. The check result and
     * errorMsg are printed but do not stop creation. generateRuntimeTargetDy fills toCompile,
     * which preCompileRules processes before the runtime record is saved to brm_ruleruntime.
     */
    private static DynamicObject createTarget(DynamicObject scene) throws Exception {
        Map<String, Object> targetMap = new HashMap<>();
        targetMap.put("bu", 100001L);
        targetMap.put("number", "senior");
        targetMap.put("name", "资深员工");
        targetMap.put("bizapp", APP_ID);
        targetMap.put("scene", scene.getLong("id"));
        targetMap.put("returntype", "string");
        targetMap.put("targettypegroup", "condition");
        targetMap.put("conditions", conditions(condition("T01", "age", "number", "greater_than", "45", false)));
        targetMap.put("results", "是");
        targetMap.put("elses", "否");
        targetMap.put("status", "C");
        targetMap.put("enable", "1");
        StringBuilder errorMsg = new StringBuilder();
        System.out.println("Target check: " + TargetApiServiceHelper.validateTargetRequestMap(targetMap, errorMsg, true) + " " + errorMsg);
        DynamicObject target = TargetApiServiceHelper.generateTargetDy(targetMap);
        TargetApiServiceHelper.saveTarget(target);
        Map<String, DynamicObjectCollection> toCompile = new HashMap<>();
        DynamicObject runtime = TargetApiServiceHelper.generateRuntimeTargetDy(target, null, toCompile, "brm", scene.getString("number"));
        CommonPolicyServiceUtil.preCompileRules(toCompile);
        new HRBaseServiceHelper("brm_ruleruntime").saveOne(runtime);
        System.out.println("Target " + target.getString("number") + " id " + target.getLong("id") + ", runtime content:\n"
            + runtime.getString("rulecontent"));
        return target;
    }

    private static Map<String, Object> rule(String number, int order, String condition, String result) {
        Map<String, Object> rule = new HashMap<>();
        rule.put("rulenumber", number);
        rule.put("rulename", "规则 " + number);
        rule.put("ruleorder", order);
        rule.put("filtercondition", condition);
        rule.put("filterresult", result);
        return rule;
    }

    /**
     * Both policies share this map and differ only in number, type and rules; the applicable orgs
     * are 100001 with containssub true and 100002 with containssub false.
     */
    private static Map<String, Object> policyMap(DynamicObject scene, String number, String type, List<Map<String, Object>> rules) {
        Map<String, Object> policyMap = new HashMap<>();
        policyMap.put("number", number);
        policyMap.put("name", "策略 " + number);
        policyMap.put("bizappid", APP_ID);
        policyMap.put("scene", scene.getLong("id"));
        policyMap.put("policytype", type);
        policyMap.put("entryrulelist", rules);
        policyMap.put("entrybulist", List.of(Map.of("entitybu", 100001L, "containssub", true), Map.of("entitybu", 100002L, "containssub", false)));
        return policyMap;
    }

    private static DynamicObject createDecisionSetPolicy(DynamicObject scene, DynamicObject target) throws Exception {
        // R1 (order 10) tests the target through its runtime parameter, t1_a1_ plus the target id,
        // with target true, and gives grade A when it yields 是; R2 (order 20) gives bonus 800 when
        // dept equals 研发.
        List<Map<String, Object>> rules = new ArrayList<>(List.of(
            rule("R1", 10, conditions(condition("T01", "t1_a1_" + target.getLong("id"), "string", "equal", "是", true)),
                result("grade", "string", "A")),
            rule("R2", 20, conditions(condition("T01", "dept", "string", "equal", "研发", false)), result("bonus", "number", "800"))));
        Map<String, Object> resultObj = new HashMap<>();
        DynamicObject policy = AddPolicyServiceUtil.generatePolicyDy(policyMap(scene, "grade_policy", "decision_set", rules), resultObj);
        new HRBaseServiceHelper("brm_policy_edit").saveOne(policy);
        DynamicObjectCollection runtimes = new DynamicObjectCollection();
        Map<String, DynamicObjectCollection> toCompile = new HashMap<>();
        // newRuntimeRules fills runtimes and toCompile from the saved policy's rule entries;
        // toCompile is precompiled before the runtime rules are saved, and handleTargetRef comes
        // last.
        AddPolicyServiceUtil.newRuntimeRules(policy, policy.getDynamicObjectCollection("entryrulelist"), runtimes, "brm",
            scene.getString("number"), toCompile);
        CommonPolicyServiceUtil.preCompileRules(toCompile);
        new HRBaseServiceHelper("brm_ruleruntime").save(runtimes);
        CommonPolicyServiceUtil.handleTargetRef(policy);
        // runtimes.get(0) throws unless at least one runtime rule was built.
        System.out.println("Policy: " + resultObj + ", runtime rules " + runtimes.size() + ", first runtime content:\n"
            + runtimes.get(0).getString("rulecontent"));
        return policy;
    }

    /**
     * The head has age (greater_than) as its one condition and bonus as its one result; ids 1 and
     * 2 become the keys "1" and "2" when transferHeadMapData in DecisionTabImportUtil maps head
     * params by String.valueOf(id).
     */
    private static DynamicObject createDecisionTablePolicy(DynamicObject scene) throws Exception {
        DecisionConditionParamInfo age = new DecisionConditionParamInfo();
        age.setId(1L);
        age.setNumber("age");
        age.setName("年龄");
        age.setType("number");
        age.setOpt(Map.of("value", "greater_than", "name", "大于"));
        DecisionParamInfo bonus = new DecisionParamInfo();
        bonus.setId(2L);
        bonus.setNumber("bonus");
        bonus.setName("奖金");
        bonus.setType("number");
        DecisionTableHeadInfo head = new DecisionTableHeadInfo();
        head.setConditionParams(List.of(age));
        head.setResultParams(List.of(bonus));

        ImportContext importContext = new ImportContext();
        // bonus.xlsx is only a key: the handler queues bills and logs rows under it, and the same
        // name reads them back from importContext below.
        DecisionTabSheetHandler handler = new DecisionTabSheetHandler(importContext, "bonus.xlsx", new HashMap<>(), new HashSet<>(), head);
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("决策表");
            // Row 0 holds the aliases, row 1 the display names with the operator in brackets, and
            // rows 2 and 3 the content: age above 30 gives bonus 500, and age above 50 gives 1000.
            String[][] rows = {{"age", "bonus"}, {"年龄【大于】", "奖金"}, {"30", "500"}, {"50", "1000"}};
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    row.createCell(j).setCellValue(rows[i][j]);
                }
            }
            handler.read(sheet);
        }
        DecisionTableInfo table = new DecisionTableInfo();
        List<DecisionTableBodyInfo> body = new ArrayList<>();
        // A DecisionTableHeadInfo bill sets the table head, and any other data is cast to a body
        // row, so a bill of another type fails with ClassCastException.
        for (ImportBillData bill : importContext.getDataQueue("bonus.xlsx")) {
            Object data = bill.getData().get("data");
            if (data instanceof DecisionTableHeadInfo) {
                table.setTableHead((DecisionTableHeadInfo) data);
            } else {
                body.add((DecisionTableBodyInfo) data);
            }
        }
        table.setTableBody(body);
        System.out.println("Decision table sheet: " + importContext.getDataQueue("bonus.xlsx").size() + " bills, "
            + importContext.getLogger("bonus.xlsx").getTotal() + " rows");

        Map<String, Object> resultObj = new HashMap<>();
        // The rule list is empty because this policy's rules come from the decision table.
        DynamicObject policy = AddPolicyServiceUtil.generatePolicyDy(policyMap(scene, "bonus_table", "decision_table", new ArrayList<>()), resultObj);
        new HRBaseServiceHelper("brm_policy_edit").saveOne(policy);
        DynamicObject tableDy = new HRBaseServiceHelper("brm_decision_tables").generateEmptyDynamicObject();
        tableDy.set("policyid", policy.getLong("id"));
        tableDy.set("tablehead", SerializationUtils.toJsonString(table.getTableHead()));
        tableDy.set("tablebody", SerializationUtils.toJsonString(body));
        new HRBaseServiceHelper("brm_decision_tables").saveOne(tableDy);
        Map<String, String> callBack = new HashMap<>();
        // The policy is reloaded before decisionTable2runTimeRule. The runtime rules are not
        // returned by that call; they are queried back by policyid, and runtimes[0] needs at least
        // one of them.
        policy = new HRBaseServiceHelper("brm_policy_edit").loadSingle(policy.getLong("id"));
        RuleTransferUtil.decisionTable2runTimeRule(policy, table, callBack);
        DynamicObject[] runtimes = new HRBaseServiceHelper("brm_ruleruntime").loadDynamicObjectArray(
            new QFilter[]{new QFilter("policyid", "=", policy.getLong("id"))});
        System.out.println("Decision table policy: " + resultObj + ", callback " + callBack + ", runtime rules " + runtimes.length
            + ", first runtime content:\n" + runtimes[0].getString("rulecontent"));
        return policy;
    }
}
