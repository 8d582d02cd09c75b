/*
 * Builds persisted test data for the brm services: a request context, a scene with typed inputs
 * and outputs, a condition target, and decision-set and decision-table policies over that scene.
 * The target and policy builders all take the DynamicObject returned by scene(), and scene() also
 * sets the context, so it comes first. Numbers come from the shared counter in unique(), so
 * repeated calls in one JVM do not clash on number or name. Rule conditions and results are
 * hand-built JSON strings.
 */
package kd.hr.brm.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.hr.ruleengine.infos.DecisionConditionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.hr.brm.business.service.AddPolicyServiceUtil;
import kd.hr.brm.business.service.TargetApiServiceHelper;
import kd.hr.brm.business.model.SceneInputParams;
import kd.hr.brm.business.model.SceneOutputParams;
import kd.hr.brm.business.web.SceneApiServiceHelper;
import kd.hr.brm.business.web.SceneServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Test data made through the scene API: a scene of app "brm" with inputs age (number), hiredate
 * (date), org (admin org) and outputs grade (string), bonus (number).
 */
public final class Fixtures {
    /**
     * Business app id set on every scene, target and policy built here; the policy test expects
     * its rules to resolve it to app number "brm".
     */
    public static final String APP_ID = "2ZKBAB0NLVW5";
    /**
     * Set as the context org, put on targets, and first in each policy's org list.
     */
    public static final long ORG_ID = 100001L;
    /**
     * Counter behind unique(); never reset, so it keeps growing across all tests in the JVM.
     */
    private static int serial;

    private Fixtures() {
    }

    /**
     * Sets user 7, org ORG_ID, tenant "t1", account "a1" and language zh_CN on the RequestContext
     * from get(); decisionSetPolicy builds target parameter keys from the same "t1" and "a1".
     */
    public static void context() {
        RequestContext context = RequestContext.get();
        context.setCurrUserId(7L);
        context.setOrgId(ORG_ID);
        context.setTenantId("t1");
        context.setAccountId("a1");
        context.setLang("zh_CN");
    }

    /** A fresh number with the given prefix, unique in this JVM. */
    public static synchronized String unique(String prefix) {
        // Pre-increment, so the first call with "T" gives "T1"; synchronized stops two threads
        // taking the same value.
        return prefix + (++serial);
    }

    /**
     * The prefix starts every key: param("input", "age", "年龄", "number") gives inputnumber=age,
     * inputname=年龄, inputparamstype=number.
     */
    public static Map<String, Object> param(String prefix, String number, String name, String type) {
        Map<String, Object> param = new HashMap<>();
        param.put(prefix + "number", number);
        param.put(prefix + "name", name);
        param.put(prefix + "paramstype", type);
        return param;
    }

    public static DynamicObject scene() {
        // Context first, so the scene API calls below run with user, org and tenant already set.
        context();
        String number = unique("scene");
        Map<String, Object> sceneMap = new HashMap<>();
        sceneMap.put("number", number);
        sceneMap.put("name", "薪酬场景 " + number);
        sceneMap.put("bizappid", APP_ID);
        sceneMap.put("status", "C");
        SceneApiServiceHelper api = new SceneApiServiceHelper();
        DynamicObject scene = api.generateSceneDy(sceneMap);
        Map<String, Object> hireDate = param("input", "hiredate", "入职日期", "date");
        // Keys beyond param(): the date format of the date input, and the base-data entity of the
        // org input.
        hireDate.put("inputdateformat", "yyyy-MM-dd");
        Map<String, Object> org = param("input", "org", "组织", "basedata");
        org.put("inputobject", "haos_adminorghr");
        // Inputs and outputs are filled in separate calls, each passing the param model of its own
        // kind.
        api.fillParams(scene, List.of(param("input", "age", "年龄", "number"), hireDate, org), new SceneInputParams());
        api.fillParams(scene, List.of(param("output", "grade", "等级", "string"), param("output", "bonus", "奖金", "number")),
            new SceneOutputParams());
        new SceneServiceHelper().saveScene(scene);
        // Returns the scene reloaded by id after saving, not the object built above.
        return new SceneServiceHelper().loadOneScene(scene.getLong("id"));
    }

    /** A rule condition JSON of one "param operator value" condition. */
    public static String condition(String param, String type, String operator, String value) {
        // Arguments are pasted in unescaped, so they must not hold double quotes or backslashes;
        // the one condition is named T01, the expression is just "T01", and valueType is "2".
        return "{\"conditionExpressType\":\"0\",\"conditionList\":[{\"name\":\"T01\",\"param\":\"" + param
            + "\",\"paramType\":\"" + type + "\",\"operators\":\"" + operator + "\",\"value\":\"" + value
            + "\",\"valueType\":\"2\",\"target\":false}],\"conditionExpressStr\":\"T01\"}";
    }

    /**
     * One result that sets param to value with operator equal, e.g. result("grade", "string",
     * "A").
     */
    public static String result(String param, String type, String value) {
        return "{\"resultList\":[{\"param\":\"" + param + "\",\"paramType\":\"" + type + "\",\"operators\":\"equal\",\"value\":\""
            + value + "\",\"valueType\":\"2\"}]}";
    }

    /** The request of an enabled condition target of the scene: "高" when age is over 50, else "低". */
    public static Map<String, Object> targetMap(DynamicObject scene) {
        Map<String, Object> map = new HashMap<>();
        // The counter value also goes into the name, so number and name both stay unique.
        String number = unique("T");
        map.put("bu", ORG_ID);
        map.put("number", number);
        map.put("name", "高龄 " + number);
        map.put("bizapp", APP_ID);
        map.put("scene", scene.getLong("id"));
        map.put("returntype", "string");
        map.put("targettypegroup", "condition");
        map.put("conditions", condition("age", "number", "greater_than", "50"));
        map.put("results", "高");
        map.put("elses", "低");
        map.put("status", "C");
        map.put("enable", "1");
        return map;
    }

    /** A saved target of {@link #targetMap}, named in two languages. */
    public static DynamicObject target(DynamicObject scene) {
        DynamicObject target = TargetApiServiceHelper.generateTargetDy(targetMap(scene));
        // Before saving, the plain name becomes a two-language LocaleString: zh_CN keeps the
        // generated name, en_US is "Senior " plus the number.
        target.set("name", new LocaleString(Map.of("zh_CN", target.getString("name"), "en_US", "Senior " + target.getString("number"))));
        TargetApiServiceHelper.saveTarget(target);
        return target;
    }

    /**
     * order becomes the rule priority; the policy test shows two rules with the same order are
     * rejected.
     */
    public static Map<String, Object> rule(String number, int order, String condition, String result) {
        Map<String, Object> rule = new HashMap<>();
        rule.put("rulenumber", number);
        rule.put("rulename", "规则 " + number);
        rule.put("ruleorder", order);
        rule.put("filtercondition", condition);
        rule.put("filterresult", result);
        return rule;
    }

    /** The request of a policy of the scene with the given rules and two applicable orgs. */
    public static Map<String, Object> policyMap(DynamicObject scene, String type, List<Map<String, Object>> rules) {
        Map<String, Object> map = new HashMap<>();
        String number = unique("P");
        map.put("number", number);
        map.put("name", "策略 " + number);
        map.put("bizappid", APP_ID);
        map.put("scene", scene.getLong("id"));
        map.put("policytype", type);
        map.put("entryrulelist", rules);
        // ORG_ID includes subordinates and 100002 does not; the policy test expects the second
        // entry to resolve to number ORG02, and rejects the same org listed twice.
        map.put("entrybulist", List.of(Map.of("entitybu", ORG_ID, "containssub", true), Map.of("entitybu", 100002L, "containssub", false)));
        return map;
    }

    /**
     * A saved decision-set policy with two applicable orgs and two rules: R1 compares the org
     * parameter with admin org 200002 (AO02), R2 checks the target's value and compares the grade
     * with it.
     */
    public static DynamicObject decisionSetPolicy(DynamicObject scene, DynamicObject target) {
        // R1 compares the org parameter path org.haos_adminorghr.id, typed dynamicobject, with id
        // 200002.
        String orgCondition = "{\"conditionExpressType\":\"0\",\"conditionList\":[{\"name\":\"T01\",\"param\":\"org.haos_adminorghr.id\","
            + "\"displayParam\":\"组织\",\"paramType\":\"dynamicobject\",\"operators\":\"equal\",\"value\":\"200002\","
            + "\"displayValue\":\"研发中心\",\"valueType\":\"2\",\"target\":false}],\"conditionExpressStr\":\"T01\"}";
        // T01 is marked target:true and uses the target's key, "t1_a1_" plus its id, as its param;
        // T02 compares grade with that same key under valueType "3", where literal values use "2";
        // "T01 and T02" requires both.
        String targetCondition = "{\"conditionExpressType\":\"0\",\"conditionList\":[{\"name\":\"T01\",\"param\":\"t1_a1_"
            + target.getLong("id") + "\",\"displayParam\":\"" + target.getString("name") + "\",\"paramType\":\"string\","
            + "\"operators\":\"equal\",\"value\":\"高\",\"displayValue\":\"高\",\"valueType\":\"2\",\"target\":true},"
            + "{\"name\":\"T02\",\"param\":\"grade\",\"displayParam\":\"等级\",\"paramType\":\"string\",\"operators\":\"equal\","
            + "\"value\":\"t1_a1_" + target.getLong("id") + "\",\"displayValue\":\"" + target.getString("name") + "\",\"valueType\":\"3\","
            + "\"target\":false}],\"conditionExpressStr\":\"T01 and T02\"}";
        // Orders 10 and 20 differ, as policy generation requires; the list is a mutable ArrayList.
        List<Map<String, Object>> rules = new ArrayList<>(List.of(rule("R1", 10, orgCondition, result("grade", "string", "A")),
            rule("R2", 20, targetCondition, result("bonus", "number", "500"))));
        // The result map is discarded, so a failed generation shows only as a null return.
        DynamicObject policy = AddPolicyServiceUtil.generatePolicyDy(policyMap(scene, "decision_set", rules), new HashMap<>());
        new HRBaseServiceHelper("brm_policy_edit").saveOne(policy);
        return policy;
    }

    /**
     * A saved decision-table policy, minimal org first on the org parameter, whose table has an
     * admin-org column (by structured number), an age column and a grade result, and two rows.
     */
    public static DynamicObject decisionTablePolicy(DynamicObject scene) {
        // No rule entries: this policy's conditions live in the separate brm_decision_tables
        // record below.
        Map<String, Object> map = policyMap(scene, "decision_table", new ArrayList<>());
        // orgparam names the scene input "org" that the org column filters on.
        map.put("orgparam", "org");
        DynamicObject policy = AddPolicyServiceUtil.generatePolicyDy(map, new HashMap<>());
        // The policy is saved before the table record that points to it through policyid.
        new HRBaseServiceHelper("brm_policy_edit").saveOne(policy);
        // Column ids 1, 2 and 3 must match the string keys "1", "2" and "3" that tableRow uses for
        // its cells.
        DecisionConditionParamInfo org = conditionParam(1L, "org.haos_adminorghr.id", "basedata", "is_or_isSub", true);
        DecisionConditionParamInfo age = conditionParam(2L, "age", "number", "greater_than", false);
        DecisionTableHeadInfo head = new DecisionTableHeadInfo();
        head.setConditionParams(List.of(org, age));
        head.setResultParams(List.of(gradeParam(3L)));
        // Row one: AO01!AO02 (id 200002) with age over 30 gives A; row two: AO01!AO03 (id 200003)
        // with age over 40 gives B.
        List<DecisionTableBodyInfo> body = List.of(tableRow("AO01!AO02", "200002", "研发中心", "30", "A"),
            tableRow("AO01!AO03", "200003", "销售中心", "40", "B"));
        DynamicObject table = new HRBaseServiceHelper("brm_decision_tables").generateEmptyDynamicObject();
        table.set("policyid", policy.getLong("id"));
        // Head and body are stored as JSON text fields, not as child entities.
        table.set("tablehead", SerializationUtils.toJsonString(head));
        table.set("tablebody", SerializationUtils.toJsonString(body));
        new HRBaseServiceHelper("brm_decision_tables").saveOne(table);
        return policy;
    }

    /** A condition column of a decision table head. */
    public static DecisionConditionParamInfo conditionParam(long id, String number, String type, String operator, boolean minOrg) {
        // The display name is set to the number, and the operator map carries the same text as
        // both value and name.
        DecisionConditionParamInfo param = new DecisionConditionParamInfo();
        param.setId(id);
        param.setNumber(number);
        param.setName(number);
        param.setType(type);
        param.setOpt(Map.of("value", operator, "name", operator));
        param.setMinOrgFirst(minOrg);
        return param;
    }

    /** The string result column "grade" of a decision table head. */
    public static DecisionParamInfo gradeParam(long id) {
        DecisionParamInfo grade = new DecisionParamInfo();
        grade.setId(id);
        grade.setNumber("grade");
        grade.setName("等级");
        grade.setType("string");
        return grade;
    }

    private static DecisionTableBodyInfo tableRow(String orgStruct, String orgId, String orgName, String age, String grade) {
        // Every cell is a map of strings, so isMinOrgFirst is "true" or "false" text; the org cell
        // keeps the structured number as value and the numeric id as objectId. Map.of maps cannot
        // be changed, so they are copied into HashMaps.
        Map<String, String> orgCell = new HashMap<>(Map.of("value", orgStruct, "displayValue", orgName, "type", "basedata",
            "opt", "is_or_isSub", "objectId", orgId, "isMinOrgFirst", "true"));
        Map<String, String> ageCell = new HashMap<>(Map.of("value", age, "displayValue", age, "type", "number", "opt", "greater_than",
            "isMinOrgFirst", "false"));
        Map<String, String> gradeCell = new HashMap<>(Map.of("value", grade, "displayValue", grade, "type", "string"));
        DecisionTableBodyInfo row = new DecisionTableBodyInfo();
        // Condition cells are keyed "1" (org) and "2" (age), the result cell "3" (grade), as the
        // head columns.
        row.setConditionValue(new HashMap<>(Map.of("1", orgCell, "2", ageCell)));
        row.setResultValue(new HashMap<>(Map.of("3", gradeCell)));
        return row;
    }
}
