/*
 * Turns rule design JSON into JSON arrays of condition and result entries, and into literal
 * strings for the results of target-entity matching. transferConditionJson parses a condition
 * object and branches on conditionExpressType. Type 2 walks a custom and/or expression character
 * by character; other types give every listed condition one logic operator. Both paths fill each
 * entry through fillConditionResult. transferResultJson reshapes each entry of resultList, while
 * the two target methods quote a value or add a suffix according to the return type. Every method
 * is static and no state is shared between calls.
 */
package kd.hr.brm.business.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.hr.brm.common.constants.RuleControlConstants;
import kd.hr.brm.common.enums.ParamTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 规则转换工具类
 **/
public class RuleTransferTool implements RuleControlConstants {
    /**
     * The class is never instantiated; all members are static.
     */
    private RuleTransferTool(){}

    /**
     * Only '|' and '&' close a condition entry in a custom expression, while brackets are
     * collected into the entry they surround.
     */
    private static final Set<Character> OPERATOR_SET = Stream.of('|', '&', '(', ')').collect(Collectors.toSet());
    /**
     * 条件类型：逻辑与
     */
    private static final int AND_TYPE = 0;
    /**
     * 条件类型：自定义逻辑
     */
    private static final int CUSTOM_TYPE = 2;

    /**
     * 目标值为目标实体或者参考实体字段
     */
    private static final String VALUE_TYPE_TARGET = "3";
    /**
     * 条件值类型：参数字段
     */
    private static final String VALUE_TYPE_PARAM = "1";

    /**
     * 转换条件表达式
     *
     * @param conditionJson 条件表达式
     * @return com.alibaba.fastjson.JSONArray
     */
    public static JSONArray transferConditionJson(String conditionJson) {
        // Null or empty input gives an empty array instead of reaching the parser.
        if (StringUtils.isEmpty(conditionJson)) {
            return new JSONArray();
        }
        JSONObject condition = JSON.parseObject(conditionJson);
        // fastjson's getIntValue returns 0 for a missing key, so an absent type is handled as
        // logical AND.
        int expType = condition.getIntValue("conditionExpressType");
        // 自定义类型
        if (expType == CUSTOM_TYPE) {
            return handleCustomLogic(condition);
        }
        // Any type other than 2 lands here: type 0 gives && and every other value gives ||.
        return handleAndOrLogic(condition, expType);
    }

    /**
     * 转换规则结果
     *
     * @param resultJson 规则结果JSON
     * @return com.alibaba.fastjson.JSONArray
     */
    public static JSONArray transferResultJson(String resultJson) {
        JSONObject result = JSON.parseObject(resultJson);
        JSONArray resultList = result.getJSONArray("resultList");
        JSONArray finalArray = new JSONArray(resultList.size());
        for (Object resultObj : resultList) {
            JSONObject resultJ = (JSONObject) resultObj;
            JSONObject finalResult = new JSONObject();
            // API传过来的param里可能带着实体类型的动态对象
            String fieldName = resultJ.getString("param");
            // A dotted param must have at least three segments, e.g. a.b.c gives fieldName a.c and
            // entityType b; any segments after the third are dropped.
            if (fieldName.contains(".")) {
                String[] fieldNameArr = resultJ.getString("param").split("\\.");
                // 取第一段和第三段拼为字段名，第二段作为实体类型
                fieldName = fieldNameArr[0] + "." + fieldNameArr[2];
                finalResult.put("entityType", fieldNameArr[1]);
            }
            finalResult.put("fieldName", fieldName);
            finalResult.put("fieldType", resultJ.getString("paramType"));

            // 数字类型且值类型为2时，需在值后面加上d
            if (HRStringUtils.equals(resultJ.getString("paramType"), "number") && HRStringUtils.equals(resultJ.getString("valueType"), "2")) {
                // A number whose valueType is 2 gets a d suffix, e.g. value 5 becomes 5d; all
                // other values are copied as strings.
                finalResult.put("value", resultJ.getString("value") + "d");
            }else {
                finalResult.put("value", resultJ.getString("value"));
            }
            // valueType and dateFormat are copied as raw objects, not converted to strings like
            // value.
            finalResult.put("valueType", resultJ.get("valueType"));
            finalResult.put("dateFormat", resultJ.get("dateFormat"));
            finalArray.add(finalResult);
        }
        return finalArray;
    }

    /**
     * 转换目标实体匹配动作的结果设置
     *
     * @param targetDesign 目标实体匹配动作选中的实体
     * @return 目标返回设置的结果
    */
    public static String transferTargetResult(DynamicObject targetDesign){
        String returnType = targetDesign.getString("returntype");
        Object resultObj = targetDesign.get("results");
        // Result and else share the same returntype and differ only in the field they read.
        return handleTargetResultAndElse(resultObj, returnType);
    }

    /**
     * 转换目标实体匹配动作的else结果设置
     *
     * @param targetDesign 目标实体匹配动作选中的实体
     * @return else结果设置
     */
    public static String transferTargetElse(DynamicObject targetDesign){
        String returnType = targetDesign.getString("returntype");
        Object elseObj = targetDesign.get("elses");
        return handleTargetResultAndElse(elseObj, returnType);
    }

    /**
     * 处理目标实体匹配结果和else
     *
     * @param result 目标返回设置的结果
     * @param resultType 结果返回类型
     * @return java.lang.String
    */
    private static String handleTargetResultAndElse(Object result, String resultType) {
        // String and date results are wrapped in double quotes, e.g. abc becomes "abc".
        if (ParamTypeEnum.STRING.getValue().equals(resultType) || ParamTypeEnum.DATE.getValue().equals(resultType)) {
            return "\"" + result + "\"";
        }
        // 如果结果是数字类型，还需要在值后面加d
        if (ParamTypeEnum.NUMBER.getValue().equals(resultType)){
            // Number results get a d suffix, e.g. 3 becomes 3d; any other return type is returned
            // unchanged as text.
            return result.toString() + "d";
        }
        return result.toString();
    }

    /**
     * 处理逻辑与和或的表达式
     *
     * @param condition 条件表达式
     * @param expType 表达式类型
     * @return com.alibaba.fastjson.JSONArray
     */
    private static JSONArray handleAndOrLogic(JSONObject condition, int expType) {
        JSONArray conditionList = condition.getJSONArray("conditionList");
        JSONArray resultArray = new JSONArray(conditionList.size());
        String logic;
        if (expType == AND_TYPE) {
            logic = "&&";
        } else {
            logic = "||";
        }
        // Every entry, including the last, carries the same logic value, and none gets bracket
        // fields.
        for (Object conditionObj : conditionList) {
            JSONObject conditionJ = (JSONObject) conditionObj;
            JSONObject resultObj = new JSONObject();
            fillConditionResult(conditionJ, resultObj);
            resultObj.put("logic", logic);
            resultArray.add(resultObj);
        }
        return resultArray;
    }

    /**
     * 处理自定义逻辑表达式
     *
     * @param condition 条件表达式
     * @return com.alibaba.fastjson.JSONArray
     */
    private static JSONArray handleCustomLogic(JSONObject condition) {
        String conditionExp = condition.getString("conditionExpressStr");
        // 去除所有空格
        conditionExp = conditionExp.replaceAll("\\s+", "");
        JSONArray conditionList = condition.getJSONArray("conditionList");
        JSONArray resultArray = new JSONArray();
        // 转Map
        Map<String, JSONObject> conditionMap = conditionList.stream().map(obj -> (JSONObject) obj)
                .collect(Collectors.toMap(obj -> obj.getString("name"), Function.identity()));
        // 以自定义逻辑为准，and为逻辑与，or为逻辑或
        conditionExp = conditionExp.replaceAll("or", "|");
        conditionExp = conditionExp.replaceAll("and", "&");
        StringBuilder conditionSb = new StringBuilder();
        // 存放左括号
        StringBuilder leftSb = new StringBuilder();
        // 存放右括号
        StringBuilder rightSb = new StringBuilder();
        JSONObject resultObj = new JSONObject();
        // Example: "(c1 or c2) and c3" becomes "(c1|c2)&c3" and yields three entries: c1 with
        // leftBracket "(" and logic ||; c2 with logic && and rightBracket ")"; and c3 with empty
        // logic.
        for (int i = 0; i < conditionExp.length(); i++) {
            char ch = conditionExp.charAt(i);
            // 遇到运算符处理条件结果
            if (OPERATOR_SET.contains(ch)) {
                if (ch == '(') {
                    leftSb.append(ch);
                } else if (ch == ')') {
                    rightSb.append(ch);
                } else {
                    // An operator closes the pending condition together with the brackets gathered
                    // since the previous operator.
                    handleConditionResult(ch, resultObj, conditionMap, conditionSb, leftSb, rightSb, resultArray);
                    // 重置条件和括号的Builder
                    leftSb = new StringBuilder();
                    conditionSb = new StringBuilder();
                    rightSb = new StringBuilder();
                    resultObj = new JSONObject();
                }
            } else if (ch != ' ') {
                 // 忽略以防万一没去除的空格
                conditionSb.append(ch);
            }
        }
        // 处理最后一个条件
        handleConditionResult(' ', resultObj, conditionMap, conditionSb, leftSb, rightSb, resultArray);
        return resultArray;
    }

    /**
     *
     * 处理条件结果
     *
     * @param ch 条件之间的运算符
     * @param resultObj 条件结果Obj
     * @param conditionMap 条件Map
     * @param conditionSb 存放条件的Builder
     * @param leftSb 存放左括号的Builder
     * @param rightSb 存放右括号的Builder
     * @param resultArray 结果Array
     */
    private static void handleConditionResult(char ch, JSONObject resultObj, Map<String, JSONObject> conditionMap,
        StringBuilder conditionSb, StringBuilder leftSb, StringBuilder rightSb, JSONArray resultArray) {
        resultObj.put("leftBracket", leftSb.toString());
        String conditionName = conditionSb.toString();
        // Each name collected from the expression must exist in conditionMap, since the looked-up
        // condition is read field by field in fillConditionResult.
        fillConditionResult(conditionMap.get(conditionName), resultObj);
        String logic = getLogicOperator(ch);
        resultObj.put("logic", logic);
        resultObj.put("rightBracket", rightSb.toString());
        resultArray.add(resultObj);
    }

    /**
     * 填充条件表达式中的条件
     *
     * @param conditionJ 条件JSON
     * @param resultObj 转换的结果条件对象
     */
    private static void fillConditionResult(JSONObject conditionJ, JSONObject resultObj) {
        // The value is read as a string even though it is held as Object.
        Object param = conditionJ.get("param");
        String comparator = conditionJ.getString("operators");
        Object value = conditionJ.getString("value");
        String paramType = conditionJ.getString("paramType");
        String valueType = conditionJ.getString("valueType");
        String dateFormat = conditionJ.getString("dateFormat");
        String valueDateFormat = conditionJ.getString("valueDateFormat");
        // 值日期格式为空时使用dateFormat
        if (HRStringUtils.isEmpty(valueDateFormat)){
            valueDateFormat = dateFormat;
        }
        // getBoolean returns a Boolean that is unboxed here, so every condition must carry a
        // target field.
        boolean isTarget = conditionJ.getBoolean("target");
        resultObj.put("paramType", paramType);
        resultObj.put("target", isTarget);
        // Date entries get dateCondition instead of compareType, value and valueType. Target
        // conditions keep param in fieldName and leave it out of the string, while other
        // conditions embed param in the string and set no fieldName.
        if (HRStringUtils.equals(paramType, ParamTypeEnum.DATE.getValue())) {
            // 处理目标实体选择规则动作里的日期类型条件
            if (isTarget){
                resultObj.put("fieldName", param);
                resultObj.put("dateCondition", getDateConditionForTarget(comparator, valueType, value, dateFormat, valueDateFormat));
            }else {
                resultObj.put("dateCondition", getDateCondition(param, comparator, valueType, value, dateFormat, valueDateFormat));
            }
        } else {
            resultObj.put("fieldName", param);
            resultObj.put("compareType", getStringValue(comparator));
            // 数字类型且值类型为2时，按小数拼接值
            if (HRStringUtils.equals(paramType, ParamTypeEnum.NUMBER.getValue())
                    && HRStringUtils.equals(valueType, "2")){
                // 没有小数点则拼上小数点
                if (value != null && !value.toString().contains(".")){
                    resultObj.put("value", value + ".0");
                }else {
                    resultObj.put("value", value);
                }
            }else {
                resultObj.put("value", getStringOrNotVal(paramType, comparator, valueType, value));
            }
            // valueType is quoted, or set to an empty string when absent.
            resultObj.put("valueType", getStringValue(valueType));
        }
    }

    /**
     * 获取逻辑运算符
     *
     * @param ch 字符
     * @return java.lang.String
     */
    private static String getLogicOperator(char ch) {
        String operator;
        switch (ch) {
            case '&':
                operator = "&&";
                break;
            case '|':
                operator = "||";
                break;
            // Any character other than & or |, such as the space sentinel, gives no operator.
            default:
                operator = "";
        }
        return operator;
    }

    /**
     * 如果字段值是null，返回空字符串；否则加上引号返回
     *
     * @param value 字段值
     * @return java.lang.String
     */
    private static String getStringValue(Object value) {
        return value == null ? "" : "\"" + value + "\"";
    }

    /**
     * String concatenation turns null into the text null, so quote(null) gives "null" in quotes.
     */
    private static String quote(Object str) {
        return "\"" + str + "\"";
    }

    /**
     * 拼接日期条件参数
     */
    private static String getDateCondition(Object param, String comparator, String valueType, Object value, String dateFormat, String valueDateFormat) {
        // With no value, only three quoted parts are joined (param, comparator, dateFormat);
        // otherwise six are joined, adding valueType, value and valueDateFormat in that order.
        if (value == null || value.equals("")){
           return quote(param) + "," + quote(comparator) + "," + quote(dateFormat);
        }
        return quote(param) + "," + quote(comparator) + "," + quote(valueType) + ","
                + quote(value) + "," + quote(dateFormat) + "," + quote(valueDateFormat);
    }

    /**
     * 处理目标实体设置日期条件包装的日期条件
     *
     * @param comparator 条件运算符
     * @param valueType 条件值类型
     * @param value 用户输入的条件值
     * @param dateFormat 日期格式
     * @param valueDateFormat 值日期格式
     * @return java.lang.String
    */
    private static String getDateConditionForTarget(String comparator, String valueType, Object value, String dateFormat, String valueDateFormat) {
        // Matches getDateCondition without the leading param part: two parts when the value is
        // empty, five otherwise.
        if (value == null || value.equals("")){
            return quote(comparator) + "," + quote(dateFormat);
        }
        return  quote(comparator) + "," + quote(valueType) + ","
                + quote(value) + "," + quote(dateFormat) + "," + quote(valueDateFormat);
    }

    /**
     * 运算符为IS NULL、IS NOT NULL时返回null；字符串、动态对象类型或值类型为目标/参数字段时加上引号；否则直接返回value
     *
     * @param paramType 字段类型
     * @param comparator 条件运算符
     * @param valueType 条件值类型
     * @param value 字段值
     * @return java.lang.String
     */
    private static String getStringOrNotVal(String paramType, String comparator, String valueType, Object value) {
        // For IS NULL and IS NOT NULL the literal text null is returned and the input value is
        // ignored.
        if (RuleOperatorEnum.IS_NULL.getValue().equals(comparator) || RuleOperatorEnum.IS_NOT_NULL.getValue()
            .equals(comparator)) {
            return "null";
        }
        // 字符串、动态对象类型或参考字段值需加上引号
        if (ParamTypeEnum.STRING.getValue().equals(paramType) || ParamTypeEnum.DYNAMICOBJECT.getValue().equals(paramType)
                || HRStringUtils.equals(valueType, VALUE_TYPE_TARGET) || HRStringUtils.equals(valueType, VALUE_TYPE_PARAM)) {
            return getStringValue(value);
        }
        // Other values are returned unquoted, e.g. 10 stays 10.
        return value.toString();
    }
}
