package kd.bos.ext.hr.ruleengine.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.hr.ruleengine.enums.DateFormatEnum;
import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;

/**
 * Stand-in for the rule engine's rule checks: the grammar of the condition, result and roster
 * JSON of rules, policies and targets, checked for everything the rule text builder and the
 * import read from it. Each failed check adds a message (without end mark, as callers join them)
 * to the returned info.
 * <ul>
 * <li>condition: {conditionExpressType: 0 (and) | 1 (or) | 2 (expression), conditionExpressStr
 * (for 2: condition names joined with and/or, in balanced brackets), conditionList: [{name
 * (unique, for 2), param, paramType, operators, value (when the operator needs one), valueType,
 * displayValue, displayParam, target (boolean), dateFormat}]}</li>
 * <li>rule, roster and default result: {resultList: [{param, paramType, value, valueType,
 * displayValue, dateFormat}]}</li>
 * <li>roster condition: {rosterList: [{value (the roster's text key), displayValue}]}</li>
 * </ul>
 * A value of type 3 names a target, a value of type 2 of a dynamic object names base data; both
 * need the display names, one per comma-separated value. A number value of type 2 is numeric.
 */
public class RuleValidateUtil {
    private static final String SYSTEM = "bos-ext-hr";
    private static final Set<String> PARAM_TYPES =
        Set.of("string", "number", "boolean", "date", "enum", "basedata", "dynamicobject");
    private static final Set<String> EXPRESS_TYPES = Set.of("0", "1", "2");
    private static final Set<String> RETURN_TYPES = Set.of("string", "number", "boolean", "date");
    private static final Pattern NUMERIC = Pattern.compile("^[-+]?\\d+(\\.\\d+)?$");
    /** One condition of an expression: opening brackets, its name, closing brackets. */
    private static final Pattern EXPRESS_ITEM = Pattern.compile("^\\(*([^()]+)\\)*$");

    private RuleValidateUtil() {
    }

    /** Every operator compares with a value except the null checks. */
    public static boolean isNeedValue(String operator) {
        return !RuleOperatorEnum.IS_NULL.getValue().equals(operator) && !RuleOperatorEnum.IS_NOT_NULL.getValue().equals(operator);
    }

    /** A decimal number, with optional sign and fraction, such as "-12" or "3.50". */
    public static boolean isNumeric(String str) {
        return str != null && NUMERIC.matcher(str).matches();
    }

    /**
     * A rule's condition. With minimal org first a rule may have no condition at all (the org
     * decides), so an empty text or list then passes.
     */
    public static RuleValidateInfo validCondition(String condition, boolean isMinOrgFirst) {
        return checkCondition(new RuleValidateInfo(), condition, label("规则条件", "RuleValidateUtil_0"), isMinOrgFirst);
    }

    public static RuleValidateInfo validRuleResult(String result) {
        return checkResult(new RuleValidateInfo(), result, label("规则结果", "RuleValidateUtil_1"));
    }

    public static RuleValidateInfo validRosterResult(String rosterResult) {
        return checkResult(new RuleValidateInfo(), rosterResult, label("名单结果", "RuleValidateUtil_2"));
    }

    public static RuleValidateInfo validDefaultResult(String defaultResult) {
        return checkResult(new RuleValidateInfo(), defaultResult, label("默认结果", "RuleValidateUtil_3"));
    }

    public static RuleValidateInfo validRosterCondition(String rosterCondition) {
        RuleValidateInfo info = new RuleValidateInfo();
        String label = label("名单条件", "RuleValidateUtil_4");
        JSONArray rosters = list(info, parse(info, rosterCondition, label), label, "rosterList", false);
        for (int i = 0; rosters != null && i < rosters.size(); i++) {
            JSONObject roster = item(info, rosters, i, label);
            if (roster == null) {
                continue;
            }
            String prefix = itemLabel(label, i);
            // The roster's key is read as a text.
            if (!(roster.get("value") instanceof String) || roster.getString("value").isEmpty()) {
                missing(info, prefix, "value");
            }
            require(info, roster, prefix, "displayValue");
        }
        return info;
    }

    /**
     * A condition target: its condition, and its result and else values, each a literal of the
     * return type (number: numeric, boolean: true or false, date: in one of the date masks).
     */
    public static RuleValidateInfo validTarget(String conditions, String returnType, String results, String elses) {
        RuleValidateInfo info = new RuleValidateInfo();
        checkCondition(info, conditions, label("指标条件", "RuleValidateUtil_5"), false);
        if (returnType == null || !RETURN_TYPES.contains(returnType)) {
            info.addMsg(ResManager.loadKDString("指标返回类型%s不合法", "RuleValidateUtil_6", SYSTEM, returnType));
            return info;
        }
        checkTargetValue(info, results, returnType, label("指标结果", "RuleValidateUtil_7"));
        checkTargetValue(info, elses, returnType, label("指标否则结果", "RuleValidateUtil_8"));
        return info;
    }

    private static RuleValidateInfo checkCondition(RuleValidateInfo info, String condition, String label, boolean mayBeEmpty) {
        if (mayBeEmpty && (condition == null || condition.isEmpty())) {
            return info;
        }
        JSONObject object = parse(info, condition, label);
        JSONArray conditions = list(info, object, label, "conditionList", mayBeEmpty);
        if (conditions == null) {
            return info;
        }
        String expressType = object.getString("conditionExpressType");
        if (expressType == null || !EXPRESS_TYPES.contains(expressType)) {
            info.addMsg(ResManager.loadKDString("%1$s的组合方式%2$s不合法，应为0（且）、1（或）或2（表达式）",
                "RuleValidateUtil_9", SYSTEM, label, expressType));
        }
        Set<String> names = new HashSet<>();
        for (int i = 0; i < conditions.size(); i++) {
            JSONObject item = item(info, conditions, i, label);
            if (item == null) {
                continue;
            }
            String prefix = itemLabel(label, i);
            String name = item.getString("name");
            if ("2".equals(expressType) && require(info, item, prefix, "name") && !names.add(name)) {
                info.addMsg(ResManager.loadKDString("%1$s的条件名称%2$s重复", "RuleValidateUtil_10", SYSTEM, label, name));
            }
            require(info, item, prefix, "param");
            String operator = item.getString("operators");
            if (require(info, item, prefix, "operators") && RuleOperatorEnum.getEnum(operator) == null) {
                info.addMsg(ResManager.loadKDString("%1$s的比较符%2$s不存在", "RuleValidateUtil_11", SYSTEM, prefix, operator));
            }
            if (operator != null && isNeedValue(operator)) {
                checkValue(info, item, prefix, operator);
            }
            checkParamType(info, item, prefix);
            Object target = item.get("target");
            if (!(target instanceof Boolean) && !"true".equals(target) && !"false".equals(target)) {
                info.addMsg(ResManager.loadKDString("%s的target必须是true或false", "RuleValidateUtil_12", SYSTEM, prefix));
            } else if (Boolean.parseBoolean(String.valueOf(target))) {
                // A target on the left is shown by its name.
                require(info, item, prefix, "displayParam");
            }
        }
        if ("2".equals(expressType)) {
            checkExpression(info, object.getString("conditionExpressStr"), names, label);
        }
        return info;
    }

    /**
     * The expression is read as the rule text builder reads it: blanks dropped, "or" and "and"
     * made "|" and "&", then split at those; each part is a condition name in brackets.
     */
    private static void checkExpression(RuleValidateInfo info, String expression, Set<String> names, String label) {
        if (expression == null || expression.trim().isEmpty()) {
            missing(info, label, "conditionExpressStr");
            return;
        }
        String express = expression.replaceAll("\\s+", "").replaceAll("or", "|").replaceAll("and", "&");
        int depth = 0;
        for (char ch : express.toCharArray()) {
            depth += ch == '(' ? 1 : ch == ')' ? -1 : 0;
            if (depth < 0) {
                break;
            }
        }
        if (depth != 0) {
            info.addMsg(ResManager.loadKDString("%1$s的表达式%2$s括号不匹配", "RuleValidateUtil_13", SYSTEM, label, expression));
        }
        for (String part : express.split("[&|]", -1)) {
            Matcher matcher = EXPRESS_ITEM.matcher(part);
            if (!matcher.matches()) {
                info.addMsg(ResManager.loadKDString("%1$s的表达式%2$s格式不正确", "RuleValidateUtil_14", SYSTEM, label, expression));
                return;
            }
            if (!names.contains(matcher.group(1))) {
                info.addMsg(ResManager.loadKDString("%1$s的表达式中的条件%2$s不存在", "RuleValidateUtil_15", SYSTEM, label, matcher.group(1)));
            }
        }
    }

    private static RuleValidateInfo checkResult(RuleValidateInfo info, String result, String label) {
        JSONArray results = list(info, parse(info, result, label), label, "resultList", false);
        for (int i = 0; results != null && i < results.size(); i++) {
            JSONObject item = item(info, results, i, label);
            if (item == null) {
                continue;
            }
            String prefix = itemLabel(label, i);
            String param = item.getString("param");
            // A field of an object parameter is "param.entity.field".
            if (require(info, item, prefix, "param") && param.contains(".") && param.split("\\.").length < 3) {
                info.addMsg(ResManager.loadKDString("%1$s的参数%2$s应为“参数.实体.字段”格式", "RuleValidateUtil_16", SYSTEM, prefix, param));
            }
            checkValue(info, item, prefix, RuleOperatorEnum.EQUAL.getValue());
            checkParamType(info, item, prefix);
        }
        return info;
    }

    /** The value of a condition or result whose operator needs one. */
    private static void checkValue(RuleValidateInfo info, JSONObject item, String prefix, String operator) {
        if (!require(info, item, prefix, "value")) {
            return;
        }
        String value = item.getString("value");
        String valueType = item.getString("valueType");
        String paramType = item.getString("paramType");
        boolean several = RuleOperatorEnum.IN.getValue().equals(operator) || RuleOperatorEnum.NOT_IN.getValue().equals(operator);
        if ("number".equals(paramType) && "2".equals(valueType)
            && !Arrays.stream(several ? value.split(",") : new String[]{value}).allMatch(RuleValidateUtil::isNumeric)) {
            info.addMsg(ResManager.loadKDString("%1$s的值%2$s不是数值", "RuleValidateUtil_17", SYSTEM, prefix, value));
        }
        boolean reference = "3".equals(valueType) || "dynamicobject".equals(paramType) && "2".equals(valueType);
        if (reference && require(info, item, prefix, "displayValue")
            && item.getString("displayValue").split(",").length < value.split(",").length) {
            info.addMsg(ResManager.loadKDString("%s的显示值与值的个数不一致", "RuleValidateUtil_18", SYSTEM, prefix));
        }
        String param = item.getString("param");
        if ("dynamicobject".equals(paramType) && "2".equals(valueType) && param != null && !param.contains(".")) {
            info.addMsg(ResManager.loadKDString("%1$s的参数%2$s应为“参数.实体.字段”格式", "RuleValidateUtil_16", SYSTEM, prefix, param));
        }
    }

    private static void checkParamType(RuleValidateInfo info, JSONObject item, String prefix) {
        String paramType = item.getString("paramType");
        if (require(info, item, prefix, "paramType") && !PARAM_TYPES.contains(paramType)) {
            info.addMsg(ResManager.loadKDString("%1$s的参数类型%2$s不存在", "RuleValidateUtil_19", SYSTEM, prefix, paramType));
        }
    }

    private static void checkTargetValue(RuleValidateInfo info, String value, String returnType, String label) {
        if (value == null || value.isEmpty()) {
            info.addMsg(ResManager.loadKDString("%s不能为空", "RuleValidateUtil_20", SYSTEM, label));
        } else if ("number".equals(returnType) && !isNumeric(value)) {
            info.addMsg(ResManager.loadKDString("%1$s%2$s不是数值", "RuleValidateUtil_21", SYSTEM, label, value));
        } else if ("boolean".equals(returnType) && !"true".equals(value) && !"false".equals(value)) {
            info.addMsg(ResManager.loadKDString("%1$s%2$s只能是true或false", "RuleValidateUtil_22", SYSTEM, label, value));
        } else if ("date".equals(returnType) && Arrays.stream(DateFormatEnum.values())
            .filter(mask -> mask != DateFormatEnum.OTHER).noneMatch(mask -> isDate(value, mask.getValue()))) {
            info.addMsg(ResManager.loadKDString("%1$s%2$s不是日期，日期格式应为yyyy-MM-dd或yyyy-MM-dd HH:mm:ss",
                "RuleValidateUtil_23", SYSTEM, label, value));
        }
    }

    private static boolean isDate(String value, String mask) {
        SimpleDateFormat format = new SimpleDateFormat(mask);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        return format.parse(value, position) != null && position.getIndex() == value.length();
    }

    /** The JSON object of a text, or null (with a message) when the text is empty or no object. */
    private static JSONObject parse(RuleValidateInfo info, String json, String label) {
        if (json == null || json.trim().isEmpty()) {
            info.addMsg(ResManager.loadKDString("%s不能为空", "RuleValidateUtil_20", SYSTEM, label));
            return null;
        }
        try {
            return JSON.parseObject(json);
        } catch (JSONException notObject) {
            info.addMsg(ResManager.loadKDString("%s不是合法的JSON格式", "RuleValidateUtil_24", SYSTEM, label));
            return null;
        }
    }

    /** The list under the key, or null (with a message) when there is none. */
    private static JSONArray list(RuleValidateInfo info, JSONObject object, String label, String key, boolean mayBeEmpty) {
        JSONArray list;
        try {
            list = object == null ? null : object.getJSONArray(key);
        } catch (JSONException | ClassCastException notList) {
            list = null;
        }
        if (object != null && list == null) {
            missing(info, label, key);
        } else if (list != null && list.isEmpty() && !mayBeEmpty) {
            info.addMsg(ResManager.loadKDString("%1$s的%2$s至少需要一项", "RuleValidateUtil_25", SYSTEM, label, key));
        }
        return list;
    }

    private static JSONObject item(RuleValidateInfo info, JSONArray list, int index, String label) {
        Object item = list.get(index);
        if (item instanceof JSONObject) {
            return (JSONObject) item;
        }
        info.addMsg(ResManager.loadKDString("%s不是JSON对象", "RuleValidateUtil_26", SYSTEM, itemLabel(label, index)));
        return null;
    }

    /** Whether the item has a non-empty text under the key; adds a message when not. */
    private static boolean require(RuleValidateInfo info, JSONObject item, String prefix, String key) {
        Object value = item.get(key);
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            missing(info, prefix, key);
            return false;
        }
        return true;
    }

    private static void missing(RuleValidateInfo info, String prefix, String key) {
        info.addMsg(ResManager.loadKDString("%1$s缺少%2$s", "RuleValidateUtil_27", SYSTEM, prefix, key));
    }

    private static String itemLabel(String label, int index) {
        return ResManager.loadKDString("%1$s第%2$s项", "RuleValidateUtil_28", SYSTEM, label, index + 1);
    }

    private static String label(String text, String resourceId) {
        return ResManager.loadKDString(text, resourceId, SYSTEM);
    }
}
