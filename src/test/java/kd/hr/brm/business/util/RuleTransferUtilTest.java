/*
 * Covers RuleTransferUtil's three ways of turning a decision table into rules of a policy.
 * decisionTable2DesignRule saves design rules, decisionTable2runTimeRule saves runtime rules and
 * fills a callback map, and decisionTable2RuleForImport writes rule entries into the policy
 * itself. Each test builds tables with the table helper, where the org column feeds adminorg while
 * age and grade become condition and result JSON. It then calls the converter again with changed
 * rows to check that rules are matched by row position and are updated or removed.
 */
package kd.hr.brm.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableInfo;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.business.Fixtures;
import kd.hr.brm.business.web.RuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class RuleTransferUtilTest {
    /**
     * Set before each test. The scene's number forms the knowledge-base key that runtime rules are
     * filed under.
     */
    private DynamicObject scene;
    private DynamicObject policy;

    /**
     * Saves a fresh enabled FirstMatch decision-table policy under a unique number, so rules
     * queried by its primary key belong only to the current test.
     */
    @BeforeEach
    void setUp() {
        scene = Fixtures.scene();
        HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");
        policy = policyHelper.generateEmptyDynamicObject();
        policy.set("number", Fixtures.unique("DT"));
        policy.set("bizappid", Fixtures.APP_ID);
        policy.set("scene", scene.getLong("id"));
        policy.set("policytype", "decision_table");
        policy.set("policymode", "FirstMatch");
        policy.set("enable", "1");
        policyHelper.saveOne(policy);
    }

    /**
     * Only the minimal-org column gets an objectId, equal to the value; every other cell gets an
     * empty objectId. isMinOrgFirst holds true or false as text.
     */
    private static Map<String, String> cell(String value, boolean minOrg) {
        Map<String, String> cell = new HashMap<>();
        cell.put("value", value);
        cell.put("displayValue", value);
        cell.put("objectId", minOrg ? value : "");
        cell.put("isMinOrgFirst", String.valueOf(minOrg));
        return cell;
    }

    /** Rows of (org ids, minimum age, grade); org is the minimal-org column. */
    private static DecisionTableInfo table(String[]... rows) {
        // Condition ids 1 and 2 and result id 3 match the body keys used below. The org cell may
        // hold several ids separated by commas.
        DecisionTableHeadInfo head = new DecisionTableHeadInfo();
        head.setConditionParams(List.of(Fixtures.conditionParam(1L, "org", "basedata", "is_or_isSub", true),
            Fixtures.conditionParam(2L, "age", "number", "greater_than", false)));
        head.setResultParams(List.of(Fixtures.gradeParam(3L)));
        List<DecisionTableBodyInfo> body = new ArrayList<>();
        for (String[] row : rows) {
            DecisionTableBodyInfo bodyRow = new DecisionTableBodyInfo();
            bodyRow.setConditionValue(new HashMap<>(Map.of("1", cell(row[0], true), "2", cell(row[1], false))));
            bodyRow.setResultValue(new HashMap<>(Map.of("3", cell(row[2], false))));
            body.add(bodyRow);
        }
        DecisionTableInfo table = new DecisionTableInfo();
        table.setTableHead(head);
        table.setTableBody(body);
        return table;
    }

    @Test
    void designRulesFollowTheTableRowsByPosition() {
        // Three rows give three rules, numbered rule_1 to rule_3 in row order, with ruleorder
        // stepping by 100, so the third has 300. The org cell 200002,200003 yields two adminorg
        // entries.
        Map<String, Object> first = RuleTransferUtil.decisionTable2DesignRule(policy,
            table(new String[]{"200002", "30", "A"}, new String[]{"200003", "40", "B"}, new String[]{"200002,200003", "50", "C"}));
        assertEquals(3, ((DynamicObjectCollection) first.get("saveRule")).size());
        DynamicObject[] rules = RuleServiceHelper.queryDesignRuleByPolicy(policy.getPkValue());
        assertEquals(List.of("rule_1", "rule_2", "rule_3"), List.of(rules[0].getString("number"), rules[1].getString("number"),
            rules[2].getString("number")));
        assertEquals(300, rules[2].getInt("ruleorder"));
        assertEquals(2, rules[2].getDynamicObjectCollection("adminorg").size());
        assertEquals(200003L, rules[1].getDynamicObjectCollection("adminorg").get(0).getLong("fbasedataid_id"));
        assertTrue(rules[0].getString("conditions").contains("\"param\":\"age\""), rules[0].getString("conditions"));
        assertTrue(rules[0].getString("results").contains("\"value\":\"A\""));

        // In the second pass, row 1 is unchanged and is not saved again. Row 2 changes age from 40
        // to 45 and is saved under the id of the existing rule_2. Row 3 has no counterpart, so its
        // id is returned in deleteRule.
        Map<String, Object> second = RuleTransferUtil.decisionTable2DesignRule(policy,
            table(new String[]{"200002", "30", "A"}, new String[]{"200003", "45", "B"}));
        DynamicObjectCollection saved = (DynamicObjectCollection) second.get("saveRule");
        assertEquals(1, saved.size());
        assertEquals(rules[1].getLong("id"), saved.get(0).getLong("id"));
        assertEquals(List.of(rules[2].getLong("id")), List.of((Long[]) second.get("deleteRule")));
        DynamicObject[] after = RuleServiceHelper.queryDesignRuleByPolicy(policy.getPkValue());
        assertEquals(2, after.length);
        assertTrue(after[1].getString("conditions").contains("\"value\":\"45\""));
    }

    @Test
    void runtimeRulesAndCallbackKeysFollowTheDesignRules() {
        Map<String, String> callBack = new HashMap<>();
        // The call fills callBack: SIMPLE_KEY gets brm_ followed by the scene number, IDS gets a
        // JSON array of the saved rule ids, and ID_MAP stays unset when nothing is removed. The
        // runtime content renders age as the unquoted number 30.0.
        RuleTransferUtil.decisionTable2runTimeRule(policy,
            table(new String[]{"200002", "30", "A"}, new String[]{"200003", "40", "B"}), callBack);
        String kbaseKey = "brm_" + scene.getString("number");
        assertEquals(kbaseKey, callBack.get(RuleTransferUtil.SIMPLE_KEY));
        DynamicObject[] rules = RuleServiceHelper.queryDesignRuleByPolicy(policy.getPkValue());
        assertEquals("[" + rules[0].getLong("id") + "," + rules[1].getLong("id") + "]", callBack.get(RuleTransferUtil.IDS));
        HRBaseServiceHelper runtimeHelper = new HRBaseServiceHelper("brm_ruleruntime");
        DynamicObject[] runtimes = runtimeHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("policyid", "=", policy.getLong("id"))});
        assertEquals(2, runtimes.length);
        assertEquals(kbaseKey, runtimes[0].getString("kbaseKey"));
        assertTrue(runtimes[0].getString("rulecontent").contains("compare(\"age\", \"greater_than\", 30.0, \"2\", false)"), runtimes[0].getString("rulecontent"));
        assertNull(callBack.get(RuleTransferUtil.ID_MAP));

        callBack.clear();
        // Dropping row 2 reports its rule id under the kbase key in ID_MAP and removes one runtime
        // record. With only an unchanged row left, IDS stays unset.
        RuleTransferUtil.decisionTable2runTimeRule(policy, table(new String[]{"200002", "30", "A"}), callBack);
        assertEquals("{\"" + kbaseKey + "\":[" + rules[1].getLong("id") + "]}", callBack.get(RuleTransferUtil.ID_MAP));
        assertNull(callBack.get(RuleTransferUtil.IDS));
        assertEquals(1, runtimeHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("policyid", "=", policy.getLong("id"))}).length);
    }

    @Test
    void importWritesTheRuleEntriesOfThePolicy() {
        // The org column goes to adminorg rather than the condition list, so the second row, whose
        // age is empty, ends with an empty conditionList. Its org ids resolve to the numbers AO02
        // and AO03.
        RuleTransferUtil.decisionTable2RuleForImport(policy,
            table(new String[]{"200002", "30", "A"}, new String[]{"200002,200003", "", "B"}));
        DynamicObjectCollection rules = policy.getDynamicObjectCollection("entryrulelist");
        assertEquals(2, rules.size());
        DynamicObject second = rules.get(1);
        assertEquals("rule_2", second.getString("rulenumber"));
        assertEquals(200, second.getInt("ruleorder"));
        assertTrue(second.getBoolean("ruleenable"));
        assertEquals("brm", second.getString("rulebizapp.number"));
        assertEquals(List.of("AO02", "AO03"), second.getDynamicObjectCollection("adminorg").stream()
            .map(org -> org.getString("fbasedataid.number")).toList());
        assertTrue(second.getString("filtercondition").contains("\"conditionList\":[]"), second.getString("filtercondition"));
        assertTrue(second.getString("filterresult").contains("\"value\":\"B\""));

        // rules is the collection read before this call, so these checks expect the existing
        // entries to be rewritten. An empty org cell clears adminorg on the first entry, while the
        // second entry keeps both orgs.
        RuleTransferUtil.decisionTable2RuleForImport(policy,
            table(new String[]{"", "30", "A"}, new String[]{"200002,200003", "", "B"}));
        assertEquals(2, rules.size());
        assertEquals(0, rules.get(0).getDynamicObjectCollection("adminorg").size());
        assertEquals(2, second.getDynamicObjectCollection("adminorg").size());
    }
}
