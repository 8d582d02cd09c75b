/*
 * Turns a decision table's head parameters and body rows into business rules, one rule per body
 * row, numbered rule_1, rule_2 and so on in row order. Each row's condition and result cells are
 * serialized to JSON through getRuleConditionInfo and getRuleResultInfo. The import path writes
 * the rules as entries on the policy object itself. The live path goes through
 * decisionTable2DesignRule, which lines the new rules up by position against the stored design
 * rules to decide which to add, update or delete, and decisionTable2runTimeRule, which turns the
 * saved ones into runtime rules. Runtime rules are pre-compiled through a remote service, grouped
 * by kbaseKey, before they are saved, and the affected ids are reported through a caller-supplied
 * map.
 */
package kd.hr.brm.business.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.infos.ConditionExpressInfo;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionConditionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableInfo;
import kd.bos.ext.hr.ruleengine.infos.ResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleResultInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.orm.ORM;
import kd.hr.brm.business.web.RuleServiceHelper;
import kd.hr.brm.business.web.RuleTransferService;
import kd.hr.brm.common.tools.RuleNamesTool;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public class RuleTransferUtil {
    /**
     * Key under which decisionTable2runTimeRule stores the bizapp/scene simple key in the callback
     * map.
     */
    public static final String SIMPLE_KEY = "simpleKey";
    /**
     * Key for the JSON array of saved design rule primary keys in the callback map.
     */
    public static final String IDS = "ids";
    /**
     * Key for the JSON object that maps the simple key to the deleted rule ids in the callback
     * map.
     */
    public static final String ID_MAP = "idMap";
    /**
     * Separator between condition names in the expression string, with a space on each side; its
     * length is also used to trim the last one off.
     */
    public static final String AND = " and ";
    /**
     * Literal text that checkAppAndSceneEmpty rejects in the same way as an empty app or scene
     * number.
     */
    public static final String NULL = "null";


    /**
     * Fills the policy's entryrulelist in place and saves nothing. Rows are matched to entries by
     * rulenumber, so row i reuses the entry numbered rule_(i+1) and a new entry is appended when
     * none exists. Entries whose numbers match no row are left untouched.
     */
    public static void decisionTable2RuleForImport(DynamicObject policyDy, DecisionTableInfo decisionTableInfo) {

        DynamicObjectCollection ruleCol = policyDy.getDynamicObjectCollection("entryrulelist");

        // Collectors.toMap throws IllegalStateException if two entries share a rulenumber, so rule
        // numbers on the policy must be unique before import.
        Map<String, DynamicObject> ruleMap =
                ruleCol.stream().collect(Collectors.toMap(rule -> rule.getString("rulenumber"), rule -> rule));

        DecisionTableHeadInfo decisionTableHeadInfo = decisionTableInfo.getTableHead();
        List<DecisionConditionParamInfo> conditionParams = decisionTableHeadInfo.getConditionParams();
        List<DecisionParamInfo> resultParams = decisionTableHeadInfo.getResultParams();

        //策略编辑Dy新增辅助类
        HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_policy_edit");

        // Only the exact value FullMatch turns on full matching; any other or missing policymode
        // gives ordered rules.
        boolean isFullMatch = "FullMatch".equals(policyDy.get("policymode"));

        // One id is generated for every body row up front and read back by row index, even for
        // rows whose entry already exists and so leaves its id unused.
        long[] newRuleIdArray = ORM.create().genLongIds("brm_ruledesign", decisionTableInfo.getTableBody().size());

        for (int i = 0; i < decisionTableInfo.getTableBody().size(); i++) {
            DecisionTableBodyInfo decisionTableBodyInfo = decisionTableInfo.getTableBody().get(i);
            RuleConditionInfo ruleConditionInfo =
                    getRuleConditionInfo(conditionParams, decisionTableBodyInfo.getConditionValue());
            RuleResultInfo ruleResultInfo = getRuleResultInfo(resultParams, decisionTableBodyInfo.getResultValue());

            int seq = i + 1;

            // The row position alone decides which entry a row updates: the third row always maps
            // to rule_3.
            String ruleNum = "rule_" + seq;


            //根据rulenumber查找
            DynamicObject ruleDy = ruleMap.get(ruleNum);
            //如果当前规则不存在，新建并添加到ruleCol中
            if (ruleDy == null) {
                // A fresh entry gets seq, id, number, name, bizapp and scene here; the fields set
                // after this block are rewritten on new and existing entries alike.
                ruleDy = helper.generateEmptyEntryDynamicObject("entryrulelist");

                ruleDy.set("seq", seq);
                ruleDy.set("id", newRuleIdArray[i]);
                //# Rule number
                ruleDy.set("rulenumber", ruleNum);
                //# Name of the rule
                ruleDy.set("rulename",
                        String.format(Locale.ROOT, ResManager.loadKDString("规则_%s", "RuleTransferUtil_0",
                                "hrmp-brm-business"), seq));
                // The new rule inherits the policy's bizapp and scene references.
                ruleDy.set("rulebizapp", policyDy.getDynamicObject("bizappid"));
                ruleDy.set("rulescene", policyDy.getDynamicObject("scene"));
                ruleCol.add(ruleDy);
            }

            //查找最小业务单元的id
            Long id = null;
            // If several params are flagged as min-org, the last one wins. If none is, id stays
            // null and the lookup below uses the key "null".
            for (DecisionConditionParamInfo conditionParam : conditionParams) {
                if (conditionParam.isMinOrgFirst()) {
                    id = conditionParam.getId();
                }
            }
            // 获取的最小业务单元的值
            Map<String, String> minOrgCondition = decisionTableBodyInfo.getConditionValue().get(String.valueOf(id));
            //设置管理组织
            if (minOrgCondition != null) {
                // objectId holds the selected org ids as a comma-separated string.
                String adminOrgNumber = minOrgCondition.get("objectId");
                // Each comma-separated objectId becomes one adminorg entry, in place of the entry's
                // earlier ones; an empty objectId leaves none.
                List<String> orgIds = StringUtils.isEmpty(adminOrgNumber) ? List.of() : Arrays.asList(adminOrgNumber.split(","));
                //获取属性对象
                DynamicObjectCollection adminOrgs = ruleDy.getDynamicObjectCollection("adminorg");
                adminOrgs.clear();
                for (String orgId : orgIds) {
                    // Each row is built from the collection's own item type so it fits the
                    // adminorg multi-value field.
                    DynamicObject dynamicObject = new DynamicObject(adminOrgs.getDynamicObjectType());
                    dynamicObject.set("fbasedataid", orgId);
                    adminOrgs.add(dynamicObject);
                }
                //添加至dy
                ruleDy.set("adminorg", adminOrgs);
            }
            //[规则是否启用]=决策表启用。
            ruleDy.set("ruleenable", policyDy.get("enable"));

            //[规则顺序] 100*排序N；（如果匹配类型是全匹配，规则顺序都为100）；
            ruleDy.set("ruleorder", isFullMatch ? 100 : 100 * seq);
            //[规则描述]= 决策表生成
            ruleDy.set("ruledescription",
                    ResManager.loadKDString("决策表生成", "RuleTransferUtil_1", "hrmp-brm-business"));
            //[规则条件]：决策表中的条件；校验：暂时无；
            ruleDy.set("filtercondition", SerializationUtils.toJsonString(ruleConditionInfo));
            //[规则结果]：决策表中的结果值。校验：暂时无。
            ruleDy.set("filterresult", SerializationUtils.toJsonString(ruleResultInfo));
        }
    }


    /**
     * 决策表规则转换成设计态规则
     */
    public static Map<String, Object> decisionTable2DesignRule(DynamicObject policyDy,
                                                               DecisionTableInfo decisionTableInfo) {
        // Builds a design rule per body row, then diffs the list against the policy's stored
        // design rules by position: index i of the new list is compared with index i of the stored
        // list, not by id or number.
        DecisionTableHeadInfo decisionTableHeadInfo = decisionTableInfo.getTableHead();
        List<DecisionConditionParamInfo> conditionParams = decisionTableHeadInfo.getConditionParams();
        List<DecisionParamInfo> resultParams = decisionTableHeadInfo.getResultParams();
        int length = decisionTableInfo.getTableBody().size();
        // Index i holds the rule for body row i, which is the order the positional diff relies on.
        DynamicObject[] newRuleDys = new DynamicObject[length];
        boolean isFullMatch = "FullMatch".equals(policyDy.get("policymode"));

        for (int i = 0; i < length; i++) {
            DecisionTableBodyInfo decisionTableBodyInfo = decisionTableInfo.getTableBody().get(i);
            RuleConditionInfo ruleConditionInfo =
                    getRuleConditionInfo(conditionParams, decisionTableBodyInfo.getConditionValue());
            RuleResultInfo ruleResultInfo = getRuleResultInfo(resultParams, decisionTableBodyInfo.getResultValue());
            int seq = i + 1;
            // Each row starts from a blank design rule object supplied by RuleServiceHelper.
            DynamicObject designRuleDy = RuleServiceHelper.generateDesignRule();
            designRuleDy.set("number", "rule_" + seq);
            designRuleDy.set("name",
                    String.format(Locale.ROOT, ResManager.loadKDString("规则_%s", "RuleTransferUtil_0",
                            "hrmp-brm-business"), seq));
            designRuleDy.set("bizapp", policyDy.getDynamicObject("bizappid"));
            designRuleDy.set("scene", policyDy.getDynamicObject("scene"));
            // Links the design rule to the policy, which is how queryDesignRuleByPolicy finds it
            // on the next run.
            designRuleDy.set("policy", policyDy.getPkValue());
            // 决策表启用状态不为"0"时均视为启用。
            designRuleDy.set("enable", "0".equals(policyDy.getString("enable")) ? "0" : "1");
            // 规则顺序   100*排序N（如果匹配类型是全匹配，规则顺序都为100），排序N从1开始按决策表顺序依次递增。
            designRuleDy.set("ruleorder", isFullMatch ? 100 : 100 * seq);
            designRuleDy.set("description",
                    ResManager.loadKDString("决策表生成", "RuleTransferUtil_1", "hrmp-brm-business"));
            // Conditions and results are stored as JSON strings, so ruleEquals can compare them as
            // plain text.
            designRuleDy.set("conditions", SerializationUtils.toJsonString(ruleConditionInfo));
            designRuleDy.set("results", SerializationUtils.toJsonString(ruleResultInfo));
            // Fixed template number; designRule2runTimeRule builds runtime content from the
            // matching /template/normalCondition path.
            designRuleDy.set("templatenumber", "normalCondition");
            // getAdminOrgIds returns null when the lowest-keyed condition is not a min-org
            // condition or has no objectId, and in that case adminorg is set to null.
            designRuleDy.set("adminorg", getAdminOrgIds(
                    (MulBasedataDynamicObjectCollection) designRuleDy.get("adminorg"),
                    decisionTableBodyInfo.getConditionValue()));
            newRuleDys[i] = designRuleDy;
        }

        // The stored rules come back as an array whose index order is what the positional diff
        // pairs against.
        DynamicObject[] oldRuleDys = RuleServiceHelper.queryDesignRuleByPolicy(policyDy.getPkValue());
        // 判断是否有需要新增的规则,有则需提交新增的生效态规则, 无法直接进行差异化比较,无id
        DynamicObjectCollection addRuleDys = getAddDesignRule(newRuleDys, oldRuleDys);
        // 保存需要新增的设计态规则
        RuleServiceHelper.saveDesignRule(addRuleDys);
        // 判断是否有需要更新的规则,有则提交更新的生效态规则
        DynamicObjectCollection updateRuleDys = getUpdateDesignRule(newRuleDys, oldRuleDys);
        // 保存需要更新的设计态规则
        RuleServiceHelper.saveDesignRule(updateRuleDys);
        // 判断是否有废弃的规则,有则提交需删除的规则
        Long[] pks = getDeleteRulePks(newRuleDys.length, oldRuleDys);
        if (pks.length > 0) {
            RuleServiceHelper.deleteDesignRule(pks);
        }

        // Both keys are read back by decisionTable2runTimeRule; saveRule holds copies of the added
        // and updated rules and deleteRule holds the removed design rule ids, possibly empty.
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
        map.put("saveRule", getSaveDesignRule(addRuleDys, updateRuleDys));
        map.put("deleteRule", pks);
        return map;
    }


    /**
     * Runs the design-rule conversion, then builds runtime rules for every added or changed design
     * rule and deletes the runtime rules of removed ones. callBackMap gets SIMPLE_KEY and IDS only
     * when something was saved, and ID_MAP only when something was deleted.
     */
    public static void decisionTable2runTimeRule(DynamicObject policyDy, DecisionTableInfo decisionTableInfo, Map<String, String> callBackMap) {
        String bizAppNumber = policyDy.getDynamicObject("bizappid").getString("number");
        String sceneNumber = policyDy.getDynamicObject("scene").getString("number");
        // The simple key is built from the bizapp and scene numbers and labels both callback
        // entries.
        String simpleKey = RuleNamesTool.getSimpleKey(bizAppNumber, sceneNumber);

        Map<String, Object> map = RuleTransferUtil.decisionTable2DesignRule(policyDy, decisionTableInfo);

        DynamicObjectCollection saveDesignRule = (DynamicObjectCollection) map.get("saveRule");
        if (saveDesignRule.size() > 0) {
            // Runtime rules are built only from the copies in saveRule; unchanged design rules
            // keep their current runtime rules.
            designRule2runTimeRule(policyDy, saveDesignRule);
            // IDS holds a JSON array of the saved design rule primary keys.
            String ids = SerializationUtils.toJsonString(saveDesignRule.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()));
            callBackMap.put(SIMPLE_KEY, simpleKey);
            callBackMap.put(IDS, ids);
        }

        Long[] pks = (Long[]) map.get("deleteRule");
        if (pks.length > 0) {
            // The deleted design rule ids are passed as-is to deleteRuntimeRule.
            RuleServiceHelper.deleteRuntimeRule(pks);
            Map<String, List<Long>> idMap = Maps.newHashMapWithExpectedSize(16);
            // ID_MAP holds a one-entry JSON object from the simple key to the deleted ids, e.g.
            // the simple key mapped to [id4, id5].
            idMap.put(simpleKey, Arrays.asList(pks));
            callBackMap.put(ID_MAP, SerializationUtils.toJsonString(idMap));
        }
    }


    /**
     * Reads only the condition with the numerically smallest key. When that condition is marked
     * min-org and has an objectId, one row per comma-separated id is added to the collection
     * passed in, which is returned; otherwise null is returned.
     */
    private static MulBasedataDynamicObjectCollection getAdminOrgIds(
            MulBasedataDynamicObjectCollection collection, Map<String, Map<String, String>> conditionValue) {
        // 按键名排序并重新存储
        List<String> conditionKey =
                conditionValue.keySet().stream().sorted(Comparator.comparing(Integer::parseInt)).collect(Collectors.toList());
        Map<String, String> firstCondition = conditionValue.get(conditionKey.get(0));
        //【最小组织】多选框为true，第一个条件值不为空;则进行赋值
        if (Boolean.parseBoolean(firstCondition.get("isMinOrgFirst")) && StringUtils.isNotEmpty(firstCondition.get("objectId"))) {
            // Example: "101,205" gives two ids, so two primary keys are generated and two rows
            // added.
            String[] conditionIds = firstCondition.get("objectId").split(",");
            // Row primary keys come from the id sequence named by the collection type's alias, one
            // per org id.
            long[] ids = DB.genLongIds(collection.getDynamicObjectType().getAlias(),
                    conditionIds.length);
            for (int i = 0; i < conditionIds.length; i++) {
                DynamicObject dy = collection.addNew();
                dy.set("pkid", ids[i]);
                // Each org id must parse as a long; any other text throws NumberFormatException.
                dy.set("fbasedataid_id", Long.parseLong(conditionIds[i]));
            }
            return collection;
        }
        return null;
    }


    /**
     * 获取设计态需新增保存的规则
     *
     * @param newRuleDys 决策表转换的规则
     * @param oldRuleDys 决策表中数据库原始的规则
     * @return 需新增的规则
     */
    private static DynamicObjectCollection getAddDesignRule(DynamicObject[] newRuleDys, DynamicObject[] oldRuleDys) {
        // Returns the new rules whose positions go beyond the stored list. Example: 2 stored and 4
        // new returns new rules at indexes 2 and 3, that is rule_3 and rule_4.
        DynamicObjectCollection addRules = new DynamicObjectCollection();

        if (oldRuleDys.length < newRuleDys.length) {
            addRules.addAll(Arrays.asList(newRuleDys).subList(oldRuleDys.length, newRuleDys.length));
        }
        return addRules;
    }


    /**
     * 获取设计态更新保存的规则
     *
     * @param newRuleDys 决策表转换的设计态规则
     * @param oldRuleDys 决策表中数据库原始的设计态规则
     * @return 需更新保存的规则
     */
    private static DynamicObjectCollection getUpdateDesignRule(DynamicObject[] newRuleDys, DynamicObject[] oldRuleDys) {

        // Pairs stored and new rules up to the shorter length and returns the stored objects that
        // differed. ruleEquals runs on every pair and has already copied the new values into each
        // returned stored object, which keeps its id.
        DynamicObjectCollection updateRules = new DynamicObjectCollection();

        int length = Math.min(oldRuleDys.length, newRuleDys.length);
        for (int i = 0; i < length; ++i) {
            if (!ruleEquals(oldRuleDys[i], newRuleDys[i])) {
                updateRules.add(oldRuleDys[i]);
            }
        }

        return updateRules;
    }


    /**
     * 获取删除的规则
     *
     * @param newRuleDysLength 决策表转换的规则数量
     * @param oldRuleDys       决策表中数据库原始的设计态规则
     * @return 需删除的规则
     */
    private static Long[] getDeleteRulePks(int newRuleDysLength, DynamicObject[] oldRuleDys) {

        // Ids are taken from the stored rules beyond the new count, in stored order.
        if (oldRuleDys.length > newRuleDysLength) {
            Long[] deleteRules = new Long[oldRuleDys.length - newRuleDysLength];
            for (int i = newRuleDysLength; i < oldRuleDys.length; ++i) {
                deleteRules[i - newRuleDysLength] = oldRuleDys[i].getLong("id");
            }
            return deleteRules;
        }
        return new Long[0];
    }


    /**
     * Adds come first, then updates; the result is only a list of fresh copies and nothing is
     * saved here.
     */
    private static DynamicObjectCollection getSaveDesignRule(DynamicObjectCollection addRuleDys,
                                                             DynamicObjectCollection updateRuleDys) {

        DynamicObjectCollection saveRules = new DynamicObjectCollection();

        handlerRuleDy(saveRules, addRuleDys);

        handlerRuleDy(saveRules, updateRuleDys);

        return saveRules;
    }


    /**
     * Only id, number, name, bizapp, scene, conditions, results, ruleorder and adminorg are
     * carried into each copy; designRule2runTimeRule reads id, name, ruleorder and the bizapp and
     * scene numbers from them.
     */
    private static void handlerRuleDy(DynamicObjectCollection saveRules, DynamicObjectCollection ruleDys) {
        for (DynamicObject addRuleDy : ruleDys) {
            DynamicObject saveRuleDy = RuleServiceHelper.generateDesignRule();
            // The copied primary key is what lets designRule2runTimeRule find an existing runtime
            // rule by design id.
            saveRuleDy.set("id", addRuleDy.getPkValue());
            saveRuleDy.set("number", addRuleDy.get("number"));
            saveRuleDy.set("name", addRuleDy.get("name"));
            saveRuleDy.set("bizapp", addRuleDy.get("bizapp"));
            saveRuleDy.set("scene", addRuleDy.get("scene"));
            saveRuleDy.set("conditions", addRuleDy.get("conditions"));
            saveRuleDy.set("results", addRuleDy.get("results"));
            saveRuleDy.set("ruleorder", addRuleDy.get("ruleorder"));
            saveRuleDy.set("adminorg", addRuleDy.get("adminorg"));
            saveRules.add(saveRuleDy);
        }
    }


    /**
     * 判断规则的管理组织是否有变化
     *
     * @param oldAdminOrgDy 数据库已存的管理组织
     * @param newAdminOrgDy 本次决策表传过来的管理组织
     * @return true表示无变化
     */
    public static boolean isAdminOrgEquals(DynamicObjectCollection oldAdminOrgDy,
                                           DynamicObjectCollection newAdminOrgDy) {
        // Two nulls count as equal and a single null as different. Otherwise both sides are
        // reduced to sorted lists of org ids, so order is ignored but duplicates count: [3, 1]
        // equals [1, 3], while [1, 1] differs from [1].
        if (oldAdminOrgDy == null && newAdminOrgDy == null) {
            return true;
        }
        if (oldAdminOrgDy == null || newAdminOrgDy == null) {
            return false;
        }
        List<Long> oldAdminList = oldAdminOrgDy.stream()
                .map(dynamicObject -> dynamicObject.getLong("fbasedataid_id")).sorted()
                .collect(Collectors.toList());
        List<Long> newAdminList = newAdminOrgDy.stream()
                .map(dynamicObject -> dynamicObject.getLong("fbasedataid_id")).sorted()
                .collect(Collectors.toList());
        // Comparing the printed forms of two sorted lists of longs compares the same elements in
        // the same order.
        return oldAdminList.toString().equals(newAdminList.toString());
    }


    /**
     * 比较设计态规则前后值，不同的值写入旧规则
     *
     * @param oldRuleDy 旧规则
     * @param newRuleDy 新规则
     * @return 是否相同
     */
    private static boolean ruleEquals(DynamicObject oldRuleDy, DynamicObject newRuleDy) {
        // Compares conditions, results, ruleorder and adminorg, and writes every differing value
        // from the new rule into the stored rule, so the stored object is changed even though the
        // method only returns a boolean. Name, number, enable and description are not compared.
        boolean conditionsEquals = oldRuleDy.getString("conditions").equals(newRuleDy.getString("conditions"));
        boolean resultsEquals = oldRuleDy.getString("results").equals(newRuleDy.getString("results"));
        // ruleorder is compared as text: a stored 200 against a new 300 differs, and the stored
        // rule becomes 300.
        boolean ruleorderEquals = oldRuleDy.getString("ruleorder").equals(newRuleDy.getString("ruleorder"));
        MulBasedataDynamicObjectCollection oldAdminOrgDy = (MulBasedataDynamicObjectCollection) oldRuleDy.get("adminorg");
        MulBasedataDynamicObjectCollection newAdminOrgDy = (MulBasedataDynamicObjectCollection) newRuleDy.get("adminorg");
        boolean isAdminOrgEquals = isAdminOrgEquals(oldAdminOrgDy, newAdminOrgDy);
        if (!conditionsEquals) {
            oldRuleDy.set("conditions", newRuleDy.getString("conditions"));
        }
        if (!resultsEquals) {
            oldRuleDy.set("results", newRuleDy.getString("results"));
        }
        if (!ruleorderEquals) {
            oldRuleDy.set("ruleorder", newRuleDy.getString("ruleorder"));
        }
        if (!isAdminOrgEquals) {
            oldRuleDy.set("adminorg", newRuleDy.get("adminorg"));
        }
        // True only when all four fields matched, which is the case where the stored rule is left
        // out of the update list.
        return conditionsEquals && resultsEquals && ruleorderEquals && isAdminOrgEquals;
    }


    /**
     * Builds the rule condition from the condition params in head order and the row's cell values,
     * keyed by param id. A param with no cell in the row throws KDBizException. All kept
     * conditions are joined with AND, and the express type is always "0".
     */
    private static RuleConditionInfo getRuleConditionInfo(List<DecisionConditionParamInfo> conditionParams,
                                                          Map<String, Map<String, String>> conditionValue) {
        RuleConditionInfo ruleConditionInfo = new RuleConditionInfo();
        List<ConditionInfo> conditionList = Lists.newArrayListWithExpectedSize(conditionParams.size());
        List<ConditionExpressInfo> conditionExpressList = Lists.newArrayListWithExpectedSize(conditionParams.size());
        StringBuilder conditionExpressSb = new StringBuilder();
        boolean isMinOrgFirst = false;
        for (int i = 0; i < conditionParams.size(); i++) {
            DecisionConditionParamInfo conditionParamInfo = conditionParams.get(i);
            // The operator code is read from the param's opt map under "value".
            String opt = conditionParamInfo.getOpt().get("value");
            Map<String, String> condition = conditionValue.get(conditionParamInfo.getId().toString());
            if (condition == null) {
                throw new KDBizException("condition is null!");
            }

            // Only operators that need an operand drop a condition with an empty value; operators
            // that take none keep the condition with no value.
            boolean isNeedValue = RuleValidateUtil.isNeedValue(opt);
            boolean isValueEmpty = null == conditionParamInfo.getId() || StringUtils.isEmpty(condition.get("value"));

            if (isNeedValue && isValueEmpty) {
                continue;
            }
            //【最小组织】勾选时，该条件不作为规则条件，后续条件序号前移一位。
            if (Boolean.parseBoolean(condition.get("isMinOrgFirst"))) {
                isMinOrgFirst = true;
                continue;
            }
            // Once the min-org condition has been skipped, later conditions shift back by one
            // position. The shift is at most one. Conditions skipped for an empty value leave gaps
            // instead: with params 0 (kept), 1 (min org) and 2 (kept), the names are T01 and T02.
            int index = isMinOrgFirst ? i - 1 : i;
            ConditionInfo conditionInfo = new ConditionInfo();
            // Names are T plus the one-based index padded to two digits: index 0 gives T01 and
            // index 9 gives T10.
            String name = index < 9 ? "T0" + (index + 1) : "T" + (index + 1);
            conditionInfo.setIndex(index);
            conditionInfo.setName(name);
            conditionInfo.setParamType(conditionParamInfo.getType());
            conditionInfo.setDisplayParam(conditionParamInfo.getName());
            conditionInfo.setParam(conditionParamInfo.getNumber());
            conditionInfo.setOperators(opt);
            // Value type "2" marks a condition with an operand; conditions without an operand get
            // an empty value type.
            conditionInfo.setValueType(isNeedValue ? "2" : "");
            conditionInfo.setDateFormat(conditionParamInfo.getDateFormat());
            if (!isValueEmpty) {
                conditionInfo.setDisplayValue(condition.get("displayValue"));
                conditionInfo.setValue(condition.get("value"));
            }
            conditionInfo.setTarget(false);
            // For IS_OR_IS_SUB the param is switched from its .id path to the .number path, and
            // the value becomes the object number, overwriting the value set above.
            if (RuleOperatorEnum.IS_OR_IS_SUB.getValue().equals(opt)) {
                conditionInfo.setParam(conditionParamInfo.getNumber().replace(".id", ".number"));
                conditionInfo.setObjectId(condition.get("objectId"));
                conditionInfo.setObjectNumber(condition.get("objectNumber"));
                conditionInfo.setValue(conditionInfo.getObjectNumber());
            }
            conditionList.add(conditionInfo);

            ConditionExpressInfo conditionExpressInfo = new ConditionExpressInfo();
            conditionExpressInfo.setName(name);
            conditionExpressInfo.setLogical(AND);
            // The string and the express list grow together, one name and one AND per kept
            // condition, so the trimming below keeps them in step.
            conditionExpressSb.append(name).append(AND);
            conditionExpressList.add(conditionExpressInfo);
        }
        //删除最后的and
        String conditionExpressStr = conditionExpressSb.toString();
        if (conditionExpressStr.endsWith(AND)) {
            // Drops the trailing separator AND. For two kept conditions, "T01 and T02 and " becomes
            // "T01 and T02". The last express entry gets an empty logical to match. The endsWith
            // check also covers the case where every condition was skipped, so get(size - 1) is
            // never called on an empty list.
            conditionExpressStr = conditionExpressStr.substring(0, conditionExpressStr.length() - AND.length());
            conditionExpressList.get(conditionExpressList.size() - 1).setLogical("");
        }
        ruleConditionInfo.setConditionList(conditionList);
        ruleConditionInfo.setConditionExpressList(conditionExpressList);
        ruleConditionInfo.setConditionExpressStr(conditionExpressStr);
        //规则条件组合表达式类型：0-AND,1-OR,2-表达式
        ruleConditionInfo.setConditionExpressType("0");
        return ruleConditionInfo;
    }

    /**
     * Each result param with a non-empty value becomes an equality result. The index is the
     * param's position among all result params, so skipped params leave gaps: params 0 empty and 1
     * filled give one result with index 1.
     */
    private static RuleResultInfo getRuleResultInfo(List<DecisionParamInfo> resultParams,
                                                    Map<String, Map<String, String>> resultValue) {
        RuleResultInfo ruleResultInfo = new RuleResultInfo();
        List<ResultInfo> resultList = Lists.newArrayListWithExpectedSize(resultParams.size());
        for (int i = 0; i < resultParams.size(); i++) {
            DecisionParamInfo resultParamInfo = resultParams.get(i);
            boolean isValueEmpty = null == resultParamInfo.getId() || null == resultValue.get(resultParamInfo.getId().toString())
                    || StringUtils.isEmpty(resultValue.get(resultParamInfo.getId().toString()).get("value"));
            if (!isValueEmpty) {
                ResultInfo resultInfo = new ResultInfo();
                resultInfo.setIndex(i);
                resultInfo.setParamType(resultParamInfo.getType());
                resultInfo.setDisplayParam(resultParamInfo.getName());
                resultInfo.setParam(resultParamInfo.getNumber());
                resultInfo.setOperators(RuleOperatorEnum.EQUAL.getValue());
                // Every result has value type "2" and the EQUAL operator, unlike conditions, which
                // take the operator from the table.
                resultInfo.setValueType("2");
                resultInfo.setDateFormat(resultParamInfo.getDateFormat());
                resultInfo.setDisplayValue(resultValue.get(resultParamInfo.getId().toString()).get("displayValue"));
                resultInfo.setValue(resultValue.get(resultParamInfo.getId().toString()).get("value"));
                resultList.add(resultInfo);
            }
        }
        ruleResultInfo.setResultList(resultList);
        return ruleResultInfo;
    }


    /**
     * 设计态转换获取生效态运行表
     */
    public static void designRule2runTimeRule(DynamicObject policyDy, DynamicObjectCollection designRuleEntry) {
        Date now = new Date();
        DynamicObjectCollection ruleRuntimeNewCol = new DynamicObjectCollection();
        DynamicObjectCollection ruleRuntimeUpdateCol = new DynamicObjectCollection();

        HRBaseServiceHelper runtimeHelper = new HRBaseServiceHelper("brm_ruleruntime");

        // Ids are collected into a set, so duplicate design rules cost a single lookup.
        Set<Long> ruleIds = designRuleEntry.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());

        // 设计态规则查询生效态数据
        Map<Long, DynamicObject> ruleRunTimeMap = RuleServiceHelper.queryRuntimeRule(ruleIds);
        Map<String, DynamicObjectCollection> needValidRuntimeRules = Maps.newHashMapWithExpectedSize(16);

        try {
            // The template path matches the normalCondition template number set on design rules.
            String baseOnTemplate = "/template/normalCondition";
            for (DynamicObject designRule : designRuleEntry) {
                String ruleContent = RuleTransferService.getRuleRuntimeContent(policyDy, designRule, baseOnTemplate);

                DynamicObject ruleRuntime = ruleRunTimeMap.get(designRule.getLong("id"));
                if (ruleRuntime == null) {
                    DynamicObject newRule = runtimeHelper.generateEmptyDynamicObject("brm_ruleruntime");
                    ruleRuntime = getAddDy(newRule, ruleContent, designRule, now);
                    ruleRuntimeNewCol.add(ruleRuntime);
                } else {
                    ruleRuntime = getUpdateDy(ruleRuntime, ruleContent, designRule, now);
                    ruleRuntimeUpdateCol.add(ruleRuntime);
                }
                // policyid is rewritten on new and existing runtime rules alike.
                ruleRuntime.set("policyid", policyDy.getPkValue());
                // For new rules kbaseKey is the simple key just set by getAddDy; for existing ones
                // it is whatever value is stored.
                String kBaseKey = ruleRuntime.getString("kbaseKey");
                // Rules are grouped by kbaseKey so each group can be compiled together.
                DynamicObjectCollection runtimeRuleCol =
                        needValidRuntimeRules.getOrDefault(kBaseKey, new DynamicObjectCollection());
                runtimeRuleCol.add(ruleRuntime);
                needValidRuntimeRules.put(kBaseKey, runtimeRuleCol);

            }
        } catch (Exception exception) {
            // Any failure while building content or filling rules, including the app and scene
            // checks, is rethrown as one rule-conversion error with code 500 and the cause
            // attached.
            throw new KDBizException(exception, new ErrorCode("500",
                    ResManager.loadKDString("规则转换错误。", "RuleTransferUtil_2", "hrmp-brm-business")));
        }

        try {
            // Compilation runs before both saves, so a rejected rule set leaves the runtime table
            // as it was.
            preCompileRules(needValidRuntimeRules);
        } catch (KDBizException ex) {
            // Only a KDBizException is wrapped here into the rule-configuration error; other
            // exceptions propagate unchanged.
            throw new KDBizException(ex, new ErrorCode("500",
                    ResManager.loadKDString("规则配置有误，请修改。", "RuleTransferUtil_3", "hrmp-brm-business")));
        }

        // New rules are saved first, then the updated ones.
        runtimeHelper.save(ruleRuntimeNewCol);
        runtimeHelper.save(ruleRuntimeUpdateCol);
    }


    /**
     * Updates the content, name, package, order and modifier fields, leaving creator,
     * ruledesignid, bizApp, scene and kbaseKey as stored. The app and scene checks still run and
     * can abort the whole conversion.
     */
    private static DynamicObject getUpdateDy(DynamicObject ruleRuntime, String ruleContent,
                                             DynamicObject designRule, Date now) {
        long userId = RequestContext.get().getCurrUserId();
        String bizApp = designRule.getString("bizapp.number");
        String scene = designRule.getString("scene.number");
        checkAppAndSceneEmpty(bizApp, scene);
        String simpleKey = RuleNamesTool.getSimpleKey(bizApp, scene);
        ruleRuntime.set("rulecontent", ruleContent);
        ruleRuntime.set("rulename", designRule.getString("name"));
        ruleRuntime.set("packagename", RuleNamesTool.getPackageDefaultName(simpleKey));
        ruleRuntime.set("ruleorder", designRule.getInt("ruleorder"));
        ruleRuntime.set("modifier", userId);
        ruleRuntime.set("modifytime", now);
        return ruleRuntime;
    }

    /**
     * Fills every field a new runtime rule needs, including its link to the design rule and
     * kbaseKey, which is set to the bizapp/scene simple key and later used to group rules for
     * compilation. Creator and modifier are the same current user.
     */
    private static DynamicObject getAddDy(DynamicObject ruleRuntime, String ruleContent, DynamicObject designRule, Date now) {
        long userId = RequestContext.get().getCurrUserId();
        String bizApp = designRule.getString("bizapp.number");
        String scene = designRule.getString("scene.number");
        checkAppAndSceneEmpty(bizApp, scene);
        String simpleKey = RuleNamesTool.getSimpleKey(bizApp, scene);
        ruleRuntime.set("rulecontent", ruleContent);
        ruleRuntime.set("rulename", designRule.getString("name"));
        ruleRuntime.set("packagename", RuleNamesTool.getPackageDefaultName(simpleKey));
        ruleRuntime.set("ruleorder", designRule.getInt("ruleorder"));
        ruleRuntime.set("modifier", userId);
        ruleRuntime.set("modifytime", now);
        ruleRuntime.set("ruledesignid", designRule.getPkValue());
        ruleRuntime.set("bizApp", bizApp);
        ruleRuntime.set("scene", scene);
        ruleRuntime.set("kbaseKey", simpleKey);
        ruleRuntime.set("creator", userId);
        ruleRuntime.set("createtime", now);
        return ruleRuntime;
    }


    /**
     * Rejects an empty app or scene number and also the literal text "null"; the app is checked
     * first, so a rule missing both reports the missing app.
     */
    private static void checkAppAndSceneEmpty(String bizApp, String scene) {
        if (StringUtils.isEmpty(bizApp) || NULL.equals(bizApp)) {
            throw new KDBizException(ResManager.loadKDString("保存失败，没有应用。", "RuleTransferUtil_4",
                    "hrmp-brm-business"));
        }
        if (StringUtils.isEmpty(scene) || NULL.equals(scene)) {
            throw new KDBizException(ResManager.loadKDString("保存失败，没有场景。", "RuleTransferUtil_5",
                    "hrmp-brm-business"));
        }
    }


    /**
     * An empty map returns without calling the remote service. Only a response equal to
     * Boolean.FALSE counts as failure, so null or any other value lets the save go ahead.
     */
    private static void preCompileRules(Map<String, DynamicObjectCollection> runtimeRuleMap) {
        if (runtimeRuleMap.isEmpty()) {
            return;
        }
        Object response =
                HRMServiceHelper.invokeHRMPService("bree", "IBREERuleCompileService", "preCompileRules",
                        new Object[]{runtimeRuleMap});

        if (Boolean.FALSE.equals(response)) {
            throw new KDBizException(ResManager.loadKDString("保存失败，规则配置有误。", "RuleTransferUtil_6",
                    "hrmp-brm-business"));
        }
    }

}
