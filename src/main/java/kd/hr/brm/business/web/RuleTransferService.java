/*
 * Builds runtime rule text by reading a template resource and replacing ${name} placeholders with
 * values from a policy and rule, or from a target. Conditions become a chain of compare or
 * compareDate calls, and results become a run of result.put calls. Both are built from JSON arrays
 * that RuleTransferTool returns. The public methods come in two pairs: the short form of each
 * reads the scene and app numbers from the row and delegates to the long form.
 */
package kd.hr.brm.business.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.brm.business.util.RuleTransferTool;
import kd.hr.brm.common.enums.ParamTypeEnum;
import kd.hr.brm.common.tools.RuleNamesTool;

/**
 * 规则内容转换：按模板生成运行时规则和指标的规则内容。
 * 模板中的 ${name} 由策略、规则或指标的值填充，未填充的占位符会留在内容中，预编译时不通过。
 */
public class RuleTransferService {
    /**
     * Matches ${word}, where the word has letters, digits and underscore only. The captured group
     * is the key looked up in the values map.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)}");

    private RuleTransferService() {
    }

    /**
     * The app and scene numbers come from the design rule's bizapp and scene.
     */
    public static String getRuleRuntimeContent(DynamicObject policy, DynamicObject designRule, String template) throws Exception {
        // The overload takes the scene number before the app number, so the order of these two
        // arguments matters.
        return getRuleRuntimeContent(policy, designRule, designRule.getString("scene.number"),
            designRule.getString("bizapp.number"), template);
    }

    /**
     * The rule is a design rule (conditions, results) or a policy's rule entry (filtercondition,
     * filterresult).
     */
    public static String getRuleRuntimeContent(DynamicObject policy, DynamicObject designRule, String sceneNumber,
        String appNumber, String template) throws Exception {
        // The two row shapes are told apart by whether the row's type has a filtercondition
        // property, not by entity name.
        boolean isRuleEntry = designRule.getDataEntityType().getProperties().containsKey("filtercondition");
        Map<String, String> values = new HashMap<>(16);
        // The package name is derived from the same app and scene key that knowledge-base rows
        // use.
        values.put("packageName", RuleNamesTool.getPackageDefaultName(RuleNamesTool.getSimpleKey(appNumber, sceneNumber)));
        values.put("ruleId", String.valueOf(designRule.getPkValue()));
        values.put("ruleName", designRule.getString(isRuleEntry ? "rulename" : "name"));
        // The rule order becomes the salience, written as text; for example, 3 gives "3".
        values.put("salience", String.valueOf(designRule.getInt("ruleorder")));
        values.put("policyNumber", policy.getString("number"));
        values.put("policyMode", policy.getString("policymode"));
        // RuleTransferTool converts the stored JSON first, and conditionText and resultText then
        // render the result as template text.
        values.put("conditions", conditionText(RuleTransferTool.transferConditionJson(
            designRule.getString(isRuleEntry ? "filtercondition" : "conditions"))));
        values.put("results", resultText(RuleTransferTool.transferResultJson(
            designRule.getString(isRuleEntry ? "filterresult" : "results"))));
        return fill(template, values);
    }

    /**
     * The app and scene numbers come from the target's bizapp and scene.
     */
    public static String getTargetRuleRuntimeContent(DynamicObject target, String template) throws Exception {
        // Again, the scene number is passed before the app number.
        return getTargetRuleRuntimeContent(target, template, target.getString("scene.number"), target.getString("bizapp.number"));
    }

    /**
     * A function target holds its formula in conditions and always gives its value; a condition
     * target gives its result when the conditions hold and its else value otherwise.
     */
    public static String getTargetRuleRuntimeContent(DynamicObject target, String template, String sceneNumber,
        String appNumber) throws Exception {
        Map<String, String> values = new HashMap<>(16);
        values.put("packageName", RuleNamesTool.getPackageDefaultName(RuleNamesTool.getSimpleKey(appNumber, sceneNumber)));
        values.put("targetId", String.valueOf(target.getPkValue()));
        values.put("targetNumber", target.getString("number"));
        values.put("targetName", target.getString("name"));
        values.put("returnType", target.getString("returntype"));
        // For a function target, the formula text is used raw as the result, and no condition JSON
        // is parsed.
        if ("function".equals(target.getString("targettypegroup"))) {
            values.put("conditions", "true");
            values.put("result", target.getString("conditions"));
            // The literal text null makes the else branch yield null.
            values.put("else", "null");
        } else {
            values.put("conditions", conditionText(RuleTransferTool.transferConditionJson(target.getString("conditions"))));
            values.put("result", RuleTransferTool.transferTargetResult(target));
            values.put("else", RuleTransferTool.transferTargetElse(target));
        }
        return fill(template, values);
    }

    /**
     * Each condition becomes compare(field, operator, value, valueType, target) or
     * compareDate(..., target), wrapped in its brackets and joined to the next by its logic; no
     * condition at all is "true".
     */
    private static String conditionText(JSONArray conditions) {
        if (conditions.isEmpty()) {
            return "true";
        }
        StringBuilder text = new StringBuilder();
        // The logic joining condition i to the one before it is read from condition i-1. For
        // example, [{a, logic: and}, {b}] gives "a and b", and the last condition's logic is never
        // used.
        for (int i = 0; i < conditions.size(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            if (i > 0) {
                text.append(' ').append(conditions.getJSONObject(i - 1).getString("logic")).append(' ');
            }
            text.append(nullToEmpty(condition.getString("leftBracket")));
            String field = condition.getString("fieldName");
            // A date condition's field is optional. With no field, compareDate starts directly
            // with the dateCondition text.
            if (condition.containsKey("dateCondition")) {
                text.append("compareDate(").append(field == null ? "" : quote(field) + ", ")
                    .append(condition.getString("dateCondition"));
            } else {
                String valueType = condition.getString("valueType");
                // The field is quoted, but compareType and value are inserted raw, so value must
                // already be valid template text. An empty or missing valueType prints null.
                text.append("compare(").append(quote(field)).append(", ").append(condition.getString("compareType"))
                    .append(", ").append(condition.getString("value")).append(", ")
                    .append(valueType == null || valueType.isEmpty() ? "null" : valueType);
            }
            // getBooleanValue gives false when target is missing, so every call ends with true or
            // false.
            text.append(", ").append(condition.getBooleanValue("target")).append(')');
            text.append(nullToEmpty(condition.getString("rightBracket")));
        }
        return text.toString();
    }

    /**
     * Each result becomes result.put(field, value, valueType), followed by its dateFormat and then
     * its entityType where the result has them (a missing dateFormat before an entityType is null).
     */
    private static String resultText(JSONArray results) {
        StringBuilder text = new StringBuilder();
        for (Object item : results) {
            JSONObject result = (JSONObject) item;
            String type = result.getString("fieldType");
            String value = result.getString("value");
            // NUMBER and BOOLEAN values go in unquoted and all others are quoted. For example, a
            // NUMBER field x with value 5 and no valueType gives result.put("x", 5, null);
            boolean isRaw = ParamTypeEnum.NUMBER.getValue().equals(type) || ParamTypeEnum.BOOLEAN.getValue().equals(type);
            text.append("result.put(").append(quote(result.getString("fieldName"))).append(", ")
                .append(isRaw ? value : quote(value)).append(", ").append(quoteOrNull(result.getString("valueType")));
            String dateFormat = result.getString("dateFormat");
            String entityType = result.getString("entityType");
            // dateFormat is written whenever either value is present, which keeps entityType in
            // fifth position. For example, only entityType E gives result.put(..., null, "E");
            if (dateFormat != null || entityType != null) {
                text.append(", ").append(quoteOrNull(dateFormat));
            }
            if (entityType != null) {
                text.append(", ").append(quote(entityType));
            }
            text.append(");");
        }
        return text.toString();
    }

    private static String fill(String template, Map<String, String> values) throws Exception {
        String text;
        // The template is a classpath resource resolved relative to this class unless it starts
        // with "/". Try-with-resources closes the stream.
        try (InputStream in = RuleTransferService.class.getResourceAsStream(template)) {
            if (in == null) {
                // A missing template fails at once instead of producing empty content.
                throw new IllegalArgumentException("no rule template " + template);
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder filled = new StringBuilder();
        while (matcher.find()) {
            String key = matcher.group(1);
            // A key that is present but holds null becomes empty text.
            String value = values.containsKey(key) ? nullToEmpty(values.get(key)) : matcher.group();
            // quoteReplacement keeps $ and \ in values literal; without it, a value such as $1
            // would be read as a group reference.
            matcher.appendReplacement(filled, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(filled);
        return filled.toString();
    }

    private static String quote(String value) {
        // Wraps the value in double quotes as is, without escaping any characters inside it.
        return "\"" + value + "\"";
    }

    private static String quoteOrNull(String value) {
        return value == null ? "null" : quote(value);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
