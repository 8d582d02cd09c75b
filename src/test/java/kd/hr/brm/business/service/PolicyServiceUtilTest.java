/*
 * Checks policy generation from request maps against a fresh scene: single and batch building,
 * validation messages, runtime rule creation and precompilation, the knowledge-base key of a
 * batch, and the target references kept per policy. Failures come back as a null result with
 * errorMsg or resultCode in the result map. Only precompilation reports failure by throwing
 * KDBizException.
 */
package kd.hr.brm.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.business.Fixtures;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class PolicyServiceUtilTest {
    private DynamicObject scene;

    /**
     * Each test gets a new scene with its own number, so tests do not share scenes or
     * knowledge-base keys.
     */
    @BeforeEach
    void setUp() {
        scene = Fixtures.scene();
    }

    /**
     * Every rule built here has the same result, grade equal A.
     */
    private static Map<String, Object> rule(String number, int order, String condition) {
        return Fixtures.rule(number, order, condition, Fixtures.result("grade", "string", "A"));
    }

    /**
     * The varargs are copied into an ArrayList; with no arguments the policy has no rules.
     */
    private Map<String, Object> policy(Map<String, Object>... rules) {
        return Fixtures.policyMap(scene, "decision_set", new ArrayList<>(List.of(rules)));
    }

    @Test
    void buildsAPolicyWithRulesOrgsAndRuntimeRules() throws Exception {
        Map<String, Object> result = new HashMap<>();
        DynamicObject policy = AddPolicyServiceUtil.generatePolicyDy(policy(
            rule("R1", 10, Fixtures.condition("age", "number", "greater_than", "30")),
            rule("R2", 20, Fixtures.condition("grade", "string", "equal", "B"))), result);
        // On success the result map gets code 200 and the new policy's id and number, so the id
        // exists before any save.
        assertEquals(200, result.get("resultCode"));
        assertEquals(policy.getLong("id"), result.get("policyId"));
        assertEquals(policy.getString("number"), result.get("policyNumber"));
        DynamicObjectCollection rules = policy.getDynamicObjectCollection("entryrulelist");
        assertEquals(2, rules.size());
        assertTrue(rules.get(0).getBoolean("ruleenable"));
        assertEquals("brm", rules.get(0).getString("rulebizapp.number"));
        assertEquals("ORG02", policy.getDynamicObjectCollection("entrybulist").get(1).getString("entitybu.number"));
        assertEquals("C", policy.getString("status"));
        // Saved before runtime rules are built from the policy and its rule entries.
        new HRBaseServiceHelper("brm_policy_edit").saveOne(policy);

        DynamicObjectCollection runtimes = new DynamicObjectCollection();
        Map<String, DynamicObjectCollection> toCompile = new HashMap<>();
        // Fills the passed collections: one runtime row per rule, and the same rows listed under
        // key "brm_" plus the scene number for compiling.
        AddPolicyServiceUtil.newRuntimeRules(policy, rules, runtimes, "brm", scene.getString("number"), toCompile);
        assertEquals(2, runtimes.size());
        assertEquals(rules.get(1).getLong("id"), runtimes.get(1).getLong("ruledesignid"));
        assertEquals(policy.getLong("id"), runtimes.get(0).getLong("policyid"));
        assertEquals("kd.hr.bree.rules.brm_" + scene.getString("number"), runtimes.get(0).getString("packagename"));
        // Rule order 10 becomes the runtime rule's salience.
        assertTrue(runtimes.get(0).getString("rulecontent").contains("salience 10"));
        assertEquals(2, toCompile.get("brm_" + scene.getString("number")).size());
        // Must not throw for these two well-formed rules.
        CommonPolicyServiceUtil.preCompileRules(toCompile);
    }

    @Test
    void rejectsInvalidPoliciesAndRules() {
        Map<String, Object> result = new HashMap<>();
        // One result map is reused; each failing case overwrites errorMsg with its own message.
        Map<String, Object> badNumber = policy();
        // A number containing a space is rejected.
        badNumber.put("number", "P 1");
        assertNull(AddPolicyServiceUtil.generatePolicyDy(badNumber, result));
        assertEquals("策略编码不合法。", result.get("errorMsg"));

        Map<String, Object> draft = policy();
        draft.put("status", "A");
        assertNull(AddPolicyServiceUtil.generatePolicyDy(draft, result));
        assertTrue(result.get("errorMsg").toString().contains("无需审核"));

        // Both rules have order 10, and the duplicate priority is what gets reported.
        assertNull(AddPolicyServiceUtil.generatePolicyDy(policy(rule("R1", 10, "{}"), rule("R2", 10, "{}")), result));
        assertEquals("规则优先级重复。", result.get("errorMsg"));

        Map<String, Object> missing = rule("R1", 10, "{}");
        missing.remove("filterresult");
        // A rule without filterresult fails with code 500.
        assertNull(AddPolicyServiceUtil.generatePolicyDy(policy(missing), result));
        assertEquals(500, result.get("resultCode"));

        Map<String, Object> sameOrg = policy();
        // The same org twice is rejected even though containssub differs.
        sameOrg.put("entrybulist", List.of(Map.of("entitybu", Fixtures.ORG_ID, "containssub", true),
            Map.of("entitybu", Fixtures.ORG_ID, "containssub", false)));
        assertNull(AddPolicyServiceUtil.generatePolicyDy(sameOrg, result));
        assertEquals("适用范围HR管理组织重复。", result.get("errorMsg"));
    }

    @Test
    void batchRejectsRepeatedNumbersOrNames() {
        Map<String, Object> first = policy();
        Map<String, Object> second = policy();
        Map<String, Object> result = new HashMap<>();
        // Two distinct policies give a collection of two and one policyResults entry each.
        DynamicObjectCollection batch = AddPolicyServiceUtil.generatePolicyCol(List.of(first, second), result);
        assertEquals(2, batch.size());
        assertEquals(2, ((List<?>) result.get("policyResults")).size());

        Map<String, Object> sameNumber = policy();
        sameNumber.put("number", first.get("number"));
        assertNull(AddPolicyServiceUtil.generatePolicyCol(List.of(first, sameNumber), result));
        assertEquals("策略编码已存在。", result.get("errorMsg"));

        Map<String, Object> sameName = policy();
        sameName.put("name", first.get("name"));
        assertNull(AddPolicyServiceUtil.generatePolicyCol(List.of(first, sameName), result));
        assertEquals("策略名称已存在。", result.get("errorMsg"));

        new HRBaseServiceHelper("brm_policy_edit").save(batch);
        // Once saved, the same number is refused by both the batch and the single builder.
        assertNull(AddPolicyServiceUtil.generatePolicyCol(List.of(first), result));
        assertEquals("策略编码已存在。", result.get("errorMsg"));
        assertNull(AddPolicyServiceUtil.generatePolicyDy(first, result));
        assertEquals("策略编码已存在。", result.get("errorMsg"));
    }

    @Test
    void policiesOfOneSceneGiveTheKnowledgeBaseKey() {
        Map<String, Object> result = new HashMap<>();
        // Policies of one scene give the key "brm_" plus that scene's number.
        assertEquals("brm_" + scene.getString("number"), CommonPolicyServiceUtil.handleSceneForPolicyCol(List.of(policy(), policy()), result));
        Map<String, Object> other = policy();
        other.put("scene", Fixtures.scene().getLong("id"));
        assertNull(CommonPolicyServiceUtil.handleSceneForPolicyCol(List.of(policy(), other), result));
        assertEquals("所有策略必须来自同一个应用的同一个场景。", result.get("errorMsg"));
        Map<String, Object> unknown = policy();
        // Scene id 42 belongs to no scene created here.
        unknown.put("scene", 42L);
        assertNull(CommonPolicyServiceUtil.handleSceneForPolicyCol(List.of(unknown), result));
        assertEquals("策略参数错误，场景不存在。", result.get("errorMsg"));
    }

    @Test
    void preCompileFailsWhenTheCompileCheckSaysNo() {
        DynamicObject broken = new HRBaseServiceHelper("brm_ruleruntime").generateEmptyDynamicObject();
        // The unresolved ${conditions} placeholder makes the compile check fail.
        broken.set("rulecontent", "rule \"1\" when ${conditions} then end");
        DynamicObjectCollection rules = new DynamicObjectCollection();
        rules.add(broken);
        KDBizException thrown = assertThrows(KDBizException.class, () -> CommonPolicyServiceUtil.preCompileRules(Map.of("brm_x", rules)));
        assertEquals("保存失败，规则配置有误。", thrown.getMessage());
        // An empty map compiles nothing and does not throw.
        CommonPolicyServiceUtil.preCompileRules(new HashMap<>());
    }

    @Test
    void targetReferencesOfAPolicyAreReplaced() {
        Map<String, Object> result = new HashMap<>();
        String refersTarget = "{\"conditionExpressType\":\"0\",\"conditionList\":[{\"param\":\"t1_a1_123456\",\"paramType\":\"string\","
            + "\"operators\":\"equal\",\"value\":\"高\",\"valueType\":\"2\",\"target\":true}]}";
        DynamicObject policy = AddPolicyServiceUtil.generatePolicyDy(policy(rule("R1", 10, refersTarget)), result);
        new HRBaseServiceHelper("brm_policy_edit").saveOne(policy);
        HRBaseServiceHelper refHelper = new HRBaseServiceHelper("brm_targetref");
        QFilter ofPolicy = new QFilter("policy", "=", policy.getLong("id"));

        // Writes one brm_targetref row per target condition, holding the target id from the param
        // key and the rule entry's id, and caches the policy's references under "targetref|" plus
        // the policy id.
        CommonPolicyServiceUtil.handleTargetRef(policy);
        DynamicObject[] refs = refHelper.loadDynamicObjectArray(new QFilter[]{ofPolicy});
        assertEquals(1, refs.length);
        assertEquals(123456L, refs[0].getLong("target_id"));
        assertEquals(policy.getDynamicObjectCollection("entryrulelist").get(0).getLong("id"), refs[0].getLong("rule"));
        assertNotNull(RuleEngineCacheService.CACHE.get("targetref|" + policy.getLong("id")));

        // After the rule's condition is changed to one with no target, the batch call deletes the
        // policy's reference rows and its cache entry.
        policy.getDynamicObjectCollection("entryrulelist").get(0).set("filtercondition", Fixtures.condition("age", "number", "equal", "3"));
        CommonPolicyServiceUtil.handleTargetRefForBatch(List.of(policy));
        assertEquals(0, refHelper.loadDynamicObjectArray(new QFilter[]{ofPolicy}).length);
        assertNull(RuleEngineCacheService.CACHE.get("targetref|" + policy.getLong("id")));
    }
}
