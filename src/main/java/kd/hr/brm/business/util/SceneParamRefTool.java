package kd.hr.brm.business.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 场景参数引用校验工具
 */
public class SceneParamRefTool {
    /**
     * 条件值类型：参数字段
     */
    private static final String VALUE_TYPE_PARAM = "1";
    /**
     * In a formula, any identifier-like word counts as a used number, function names included.
     */
    private static final Pattern WORD = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private SceneParamRefTool() {
    }

    /**
     * A number counts as referred when a rule of a policy of the scene (a rule entry or a design
     * rule), a policy's own results or roster, or a target of the scene uses it in its conditions or
     * results. Referred numbers go to isRefSet, the others to
     * isNotRefSet, and errorMsg gets a message naming the referred ones.
     */
    public static void isParamReferred(Long sceneId, Set<String> paramNumbers, String ioType, StringBuilder errorMsg,
        Set<String> isRefSet, Set<String> isNotRefSet) {
        // Numbers are gathered from every policy, design rule and target of the scene before any
        // requested number is checked.
        Set<String> usedNumbers = new HashSet<>(16);
        QFilter sceneFilter = new QFilter("scene", "=", sceneId);
        for (DynamicObject policy : new HRBaseServiceHelper("brm_policy_edit").query(
            "entryrulelist, results, rostercondition, rosterresult", new QFilter[]{sceneFilter})) {
            collectParams(policy.getString("results"), false, usedNumbers);
            collectParams(policy.getString("rostercondition"), false, usedNumbers);
            collectParams(policy.getString("rosterresult"), false, usedNumbers);
            for (DynamicObject rule : policy.getDynamicObjectCollection("entryrulelist")) {
                collectParams(rule.getString("filtercondition"), false, usedNumbers);
                collectParams(rule.getString("filterresult"), false, usedNumbers);
            }
        }
        for (DynamicObject rule : new HRBaseServiceHelper("brm_ruledesign").query("conditions, results", new QFilter[]{sceneFilter})) {
            collectParams(rule.getString("conditions"), false, usedNumbers);
            collectParams(rule.getString("results"), false, usedNumbers);
        }
        for (DynamicObject target : new HRBaseServiceHelper("brm_target").query("targettypegroup, conditions, results, elses",
            new QFilter[]{sceneFilter})) {
            // Only a function target's conditions are read as a formula. Its results and elses are
            // read as JSON only.
            collectParams(target.getString("conditions"), "function".equals(target.getString("targettypegroup")), usedNumbers);
            collectParams(target.getString("results"), false, usedNumbers);
            collectParams(target.getString("elses"), false, usedNumbers);
        }
        Set<String> referred = new HashSet<>(16);
        // Each requested number goes to exactly one of the two sets. The sets are added to, never
        // cleared.
        for (String number : paramNumbers) {
            if (usedNumbers.contains(number)) {
                referred.add(number);
            } else {
                isNotRefSet.add(number);
            }
        }
        // errorMsg is appended at most once per call and only when something is referred. Calls
        // for several ioTypes add their messages one after another with no separator.
        if (!referred.isEmpty()) {
            isRefSet.addAll(referred);
            errorMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("%s 参数 %s 已被规则或指标引用，不能修改或删除。",
                "SceneParamRefTool_0", "hrmp-brm-business"), ioType, String.join(", ", referred)));
        }
    }

    /**
     * JSON conditions and results name a parameter in "param", and in "value" when the value type is
     * a parameter field; a dotted param names the parameter in its first part. A function target's
     * formula names parameters by number. Any other text is a plain value.
     */
    private static void collectParams(String text, boolean isFormula, Set<String> usedNumbers) {
        if (HRStringUtils.isEmpty(text)) {
            return;
        }
        String trimmed = text.trim();
        // Text starting with "{" or "[" is parsed as JSON. Malformed JSON there throws.
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            collectJsonParams(JSON.parse(trimmed), usedNumbers);
            return;
        }
        // Plain text that is not a formula names no parameter.
        if (!isFormula) {
            return;
        }
        Matcher matcher = WORD.matcher(trimmed);
        while (matcher.find()) {
            usedNumbers.add(matcher.group());
        }
    }

    private static void collectJsonParams(Object json, Set<String> usedNumbers) {
        if (json instanceof JSONArray) {
            ((JSONArray) json).forEach(item -> collectJsonParams(item, usedNumbers));
        } else if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            addParam(object.getString("param"), usedNumbers);
            if (VALUE_TYPE_PARAM.equals(object.getString("valueType"))) {
                addParam(object.getString("value"), usedNumbers);
            }
            // Every value is searched recursively, so a param nested at any depth counts.
            object.values().forEach(item -> collectJsonParams(item, usedNumbers));
        }
    }

    private static void addParam(String param, Set<String> usedNumbers) {
        if (HRStringUtils.isNotEmpty(param)) {
            // A dotted param counts by its first part: "emp.name" marks "emp".
            usedNumbers.add(param.split("\\.")[0]);
        }
    }
}
