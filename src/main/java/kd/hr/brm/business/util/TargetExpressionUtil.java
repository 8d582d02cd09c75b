package kd.hr.brm.business.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.hr.brm.common.enums.ParamTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 函数指标表达式工具：表达式由参数名称、数字、四则运算符和括号组成。
 */
public class TargetExpressionUtil {
    private static final String SYSTEM_TYPE = "hrmp-brm-business";
    private static final MultiLangEnumBridge EMPTY_ERROR =
        new MultiLangEnumBridge("表达式不能为空。", "TargetExpressionUtil_0", SYSTEM_TYPE);
    private static final MultiLangEnumBridge BRACKET_ERROR =
        new MultiLangEnumBridge("表达式中的括号不匹配，请检查。", "TargetExpressionUtil_1", SYSTEM_TYPE);
    private static final MultiLangEnumBridge OPERATOR_ERROR =
        new MultiLangEnumBridge("表达式中的运算符使用有误，请检查。", "TargetExpressionUtil_2", SYSTEM_TYPE);
    private static final MultiLangEnumBridge CHARACTER_ERROR =
        new MultiLangEnumBridge("表达式中包含不支持的字符，请检查。", "TargetExpressionUtil_3", SYSTEM_TYPE);
    private static final String OPERATORS = "+-*/";
    /**
     * An operand: a parameter name or number, or a numeric literal.
     */
    private static final Pattern OPERAND = Pattern.compile("[\\p{L}\\p{N}_.]+");
    private static final Pattern NUMERIC = Pattern.compile("\\d+(\\.\\d+)?");
    /**
     * A parameter in a stored expression: "$number$".
     */
    private static final Pattern PARAM = Pattern.compile("\\$([^$]+)\\$");

    private TargetExpressionUtil() {
    }

    /**
     * Returns null for a valid expression. An operand must follow each operator and "(", a leading
     * "-" negates, and brackets must pair up.
     */
    public static MultiLangEnumBridge validateExpression(String expression) {
        if (HRStringUtils.isEmpty(expression) || expression.trim().isEmpty()) {
            return EMPTY_ERROR;
        }
        int depth = 0;
        // An operand is expected at the start and after each operator or "(".
        boolean expectOperand = true;
        int i = 0;
        while (i < expression.length()) {
            char ch = expression.charAt(i);
            // The region starts at i, so lookingAt tests only for an operand that begins at i.
            Matcher operand = OPERAND.matcher(expression).region(i, expression.length());
            if (Character.isWhitespace(ch)) {
                i++;
            } else if (ch == '(') {
                if (!expectOperand) {
                    return OPERATOR_ERROR;
                }
                depth++;
                i++;
            } else if (ch == ')') {
                // A ")" with no open bracket fails before the operator check.
                if (depth == 0) {
                    return BRACKET_ERROR;
                }
                // Empty brackets "()" or an operator directly before ")" fail here.
                if (expectOperand) {
                    return OPERATOR_ERROR;
                }
                depth--;
                i++;
            } else if (OPERATORS.indexOf(ch) >= 0) {
                if (expectOperand && ch != '-') {
                    return OPERATOR_ERROR;
                }
                expectOperand = true;
                i++;
            } else if (operand.lookingAt()) {
                // Two operands in a row fail: "a b" is two operands because the whitespace splits
                // them.
                if (!expectOperand) {
                    return OPERATOR_ERROR;
                }
                expectOperand = false;
                i = operand.end();
            } else {
                return CHARACTER_ERROR;
            }
        }
        if (depth != 0) {
            return BRACKET_ERROR;
        }
        // A trailing operator fails, as in "a+".
        return expectOperand ? OPERATOR_ERROR : null;
    }

    /**
     * Puts each parameter's number, as "$number$", in place of its name (variableMap: name to
     * number). On success resultMap "successExpr" holds the new expression; otherwise
     * "undefinedVal" holds the first name that is not a parameter.
     */
    public static boolean transferExpression(String expression, Map<String, String> variableMap, Map<String, String> resultMap) {
        Matcher operand = OPERAND.matcher(expression);
        StringBuilder transferred = new StringBuilder();
        while (operand.find()) {
            String name = operand.group();
            // Numeric literals stay as written, so "2.5" is kept. A name such as "a1" must be in
            // variableMap.
            if (NUMERIC.matcher(name).matches()) {
                continue;
            }
            // The first unknown name stops the scan. resultMap then holds undefinedVal and no
            // successExpr.
            if (!variableMap.containsKey(name)) {
                resultMap.put("undefinedVal", name);
                return false;
            }
            // quoteReplacement keeps "$" literal, since appendReplacement would otherwise read "$"
            // as a group reference. For example, "rate*2" with rate mapped to r01 gives "$r01$*2".
            operand.appendReplacement(transferred, Matcher.quoteReplacement("$" + variableMap.get(name) + "$"));
        }
        operand.appendTail(transferred);
        resultMap.put("successExpr", transferred.toString());
        return true;
    }

    /**
     * Checks a stored expression ("$number$" for each parameter) against the scene's parameter
     * types (number to type): every parameter must exist and be numeric, and the formula must be
     * well formed. The result holds "isSuccess" and, on failure, "errorMsg".
     */
    public static Map<String, Object> preCompileExpression(String expression, Map<String, String> paramTypeMap) {
        Map<String, Object> result = new HashMap<>(4);
        String errorMsg = null;
        // A null expression is scanned as empty text, and validateExpression then reports
        // EMPTY_ERROR.
        Matcher param = PARAM.matcher(HRStringUtils.isEmpty(expression) ? "" : expression);
        // The scan stops at the first undefined or non-numeric parameter.
        while (errorMsg == null && param.find()) {
            String number = param.group(1);
            if (!paramTypeMap.containsKey(number)) {
                errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("表达式中出现了未定义的变量或符号：“%s”，请检查。",
                    "TargetApiServiceHelper_0", SYSTEM_TYPE), number);
            } else if (!ParamTypeEnum.NUMBER.getValue().equals(paramTypeMap.get(number))) {
                errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("表达式中的参数“%s”不是数值类型。",
                    "TargetExpressionUtil_4", SYSTEM_TYPE), number);
            }
        }
        if (errorMsg == null) {
            // replaceAll resets the matcher and turns every "$number$" into the operand "p", so
            // only the shape is checked. For example, "$a$*($b$+1)" becomes "p*(p+1)".
            MultiLangEnumBridge invalid = validateExpression(param.replaceAll("p"));
            errorMsg = invalid == null ? null : invalid.getDescription();
        }
        result.put("isSuccess", errorMsg == null);
        result.put("errorMsg", errorMsg);
        return result;
    }
}
