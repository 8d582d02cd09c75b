/*
 * Turns stored rule JSON into the field lists used to build rule expressions, and renders a whole
 * rule into runtime script text through RuleTransferService. Conditions go through
 * transferConditionJson, results through transferResultJson, and target objects through
 * transferTargetResult and transferTargetElse. Each test feeds hand-built JSON and checks how
 * values are quoted, how numbers and dates are marked, and how logic operators and brackets are
 * attached.
 */
package kd.hr.brm.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.brm.business.web.RuleTransferService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class RuleTransferToolTest {

    /**
     * Builds one condition object by string concatenation, so no argument may contain a quote;
     * target is always false.
     */
    private static String condition(String name, String param, String type, String operator, String value, String valueType) {
        return "{\"name\":\"" + name + "\",\"param\":\"" + param + "\",\"paramType\":\"" + type + "\",\"operators\":\""
            + operator + "\",\"value\":\"" + value + "\",\"valueType\":\"" + valueType + "\",\"target\":false}";
    }

    /**
     * The names T01 to T03 are what a custom expression refers to. ORG uses is_null, so its value
     * x is expected to be dropped.
     */
    private static final String AGE = condition("T01", "age", "number", "greater_than", "18", "2");
    private static final String GRADE = condition("T02", "grade", "string", "equal", "A", "2");
    private static final String ORG = condition("T03", "org", "string", "is_null", "x", "2");

    @Test
    void andConditionsAllGetAndLogic() {
        // Type 0 joins all conditions with &&, and even the last one carries &&, unlike the
        // custom-expression case. The number 18 comes back as 18.0, the string A comes back in
        // quotes, and the operator is quoted too.
        JSONArray result = RuleTransferTool.transferConditionJson(
            "{\"conditionExpressType\":\"0\",\"conditionList\":[" + AGE + "," + GRADE + "]}");
        assertEquals(2, result.size());
        JSONObject age = result.getJSONObject(0);
        assertEquals("age", age.getString("fieldName"));
        assertEquals("\"greater_than\"", age.getString("compareType"));
        assertEquals("18.0", age.getString("value"));
        assertEquals("&&", age.getString("logic"));
        JSONObject grade = result.getJSONObject(1);
        assertEquals("\"A\"", grade.getString("value"));
        assertEquals("&&", grade.getString("logic"));
    }

    @Test
    void orConditionsGetOrLogicAndNullChecksCompareWithNull() {
        JSONArray result = RuleTransferTool.transferConditionJson(
            "{\"conditionExpressType\":\"1\",\"conditionList\":[" + GRADE + "," + ORG + "]}");
        // Type 1 gives ||. For is_null the value becomes the bare word null in place of x, and an
        // empty input string yields an empty array.
        assertEquals("||", result.getJSONObject(0).getString("logic"));
        assertEquals("null", result.getJSONObject(1).getString("value"));
        assertEquals(0, RuleTransferTool.transferConditionJson("").size());
    }

    @Test
    void customExpressionKeepsBracketsAndOperators() {
        // Type 2 maps the expression onto the conditions by name, and each condition takes the
        // operator that follows it. So T01 gets || and the opening bracket, T02 gets the closing
        // bracket and &&, and T03, being last, gets an empty logic.
        JSONArray result = RuleTransferTool.transferConditionJson("{\"conditionExpressType\":\"2\",\"conditionExpressStr\":"
            + "\"(T01 or T02) and T03\",\"conditionList\":[" + AGE + "," + GRADE + "," + ORG + "]}");
        assertEquals(3, result.size());
        assertEquals("(", result.getJSONObject(0).getString("leftBracket"));
        assertEquals("||", result.getJSONObject(0).getString("logic"));
        assertEquals("grade", result.getJSONObject(1).getString("fieldName"));
        assertEquals(")", result.getJSONObject(1).getString("rightBracket"));
        assertEquals("&&", result.getJSONObject(1).getString("logic"));
        assertEquals("", result.getJSONObject(2).getString("logic"));
    }

    @Test
    void dateConditionsBecomeQuotedParts() {
        String date = "{\"name\":\"T01\",\"param\":\"hiredate\",\"paramType\":\"date\",\"operators\":\"less_than\","
            + "\"value\":\"2020-01-01\",\"valueType\":\"2\",\"dateFormat\":\"yyyy-MM-dd\",\"target\":false}";
        JSONArray result = RuleTransferTool.transferConditionJson("{\"conditionExpressType\":\"0\",\"conditionList\":[" + date + "]}");
        // The date part lists param, operator, valueType, value and the format twice, each quoted
        // and separated by commas.
        assertEquals("\"hiredate\",\"less_than\",\"2\",\"2020-01-01\",\"yyyy-MM-dd\",\"yyyy-MM-dd\"",
            result.getJSONObject(0).getString("dateCondition"));
    }

    @Test
    void resultsSplitDottedParamsAndMarkDecimals() {
        // A three-part param is split: the middle part becomes entityType and the outer parts are
        // rejoined, so emp.bos_user.name gives emp.name and bos_user. A number gets a d suffix, so
        // 5 becomes 5d. Input without resultList throws NullPointerException.
        JSONArray result = RuleTransferTool.transferResultJson("{\"resultList\":["
            + "{\"param\":\"emp.bos_user.name\",\"paramType\":\"string\",\"value\":\"Li\",\"valueType\":\"2\"},"
            + "{\"param\":\"bonus\",\"paramType\":\"number\",\"value\":\"5\",\"valueType\":\"2\"}]}");
        assertEquals("emp.name", result.getJSONObject(0).getString("fieldName"));
        assertEquals("bos_user", result.getJSONObject(0).getString("entityType"));
        assertEquals("5d", result.getJSONObject(1).getString("value"));
        assertThrows(NullPointerException.class, () -> RuleTransferTool.transferResultJson("{}"));
    }

    @Test
    void targetResultAndElseFollowTheReturnType() {
        // returntype picks the format for both results and elses: number adds d, string adds
        // quotes and boolean stays bare.
        DynamicObject target = new HRBaseServiceHelper("brm_target").generateEmptyDynamicObject();
        target.set("returntype", "number");
        target.set("results", "5");
        target.set("elses", "0");
        assertEquals("5d", RuleTransferTool.transferTargetResult(target));
        assertEquals("0d", RuleTransferTool.transferTargetElse(target));
        target.set("returntype", "string");
        target.set("results", "高");
        assertEquals("\"高\"", RuleTransferTool.transferTargetResult(target));
        target.set("returntype", "boolean");
        target.set("elses", "false");
        assertEquals("false", RuleTransferTool.transferTargetElse(target));
    }

    @Test
    void runtimeContentKeepsParameterTargetAndDateValuesApartFromLiterals() throws Exception {
        DynamicObject policy = new HRBaseServiceHelper("brm_policy_edit").generateEmptyDynamicObject();
        DynamicObject rule = new HRBaseServiceHelper("brm_ruledesign").generateEmptyDynamicObject();
        rule.set("conditions", "{\"conditionExpressType\":\"0\",\"conditionList\":[" + condition("T01", "dept", "string", "equal", "grade", "1")
            + "," + condition("T02", "dept", "string", "equal", "grade", "2") + "]}");
        rule.set("results", "{\"resultList\":[{\"param\":\"grade\",\"paramType\":\"string\",\"value\":\"t1_a1_5\",\"valueType\":\"3\"},"
            + "{\"param\":\"grade\",\"paramType\":\"string\",\"value\":\"t1_a1_5\",\"valueType\":\"2\"},{\"param\":\"start\","
            + "\"paramType\":\"date\",\"value\":\"2020-01-01\",\"valueType\":\"2\",\"dateFormat\":\"yyyy-MM-dd\"}]}");
        // Both conditions hold the same text, grade, and differ only in valueType 1 versus 2,
        // which is passed into each compare call. The results likewise keep valueType 3 and 2, and
        // the date result adds its format as a fourth argument.
        String content = RuleTransferService.getRuleRuntimeContent(policy, rule, "s", "brm", "/template/normalCondition");
        assertTrue(content.contains("compare(\"dept\", \"equal\", \"grade\", \"1\", false) && "
            + "compare(\"dept\", \"equal\", \"grade\", \"2\", false)"), content);
        assertTrue(content.contains("result.put(\"grade\", \"t1_a1_5\", \"3\");result.put(\"grade\", \"t1_a1_5\", \"2\");"
            + "result.put(\"start\", \"2020-01-01\", \"2\", \"yyyy-MM-dd\");"), content);
    }
}
