/*
 * Drives the target helper through a target's whole life. A request map is validated, turned into
 * a design-time target and saved. It is then compiled into a runtime rule keyed by "brm_" plus the
 * scene number, stored, rebuilt after a rename, and finally deleted. Every map starts from the
 * scene that setUp reassigns before each test. Function targets check how display names in a
 * formula become $number$ placeholders and which malformed formulas throw. The last test walks
 * through each validation message in turn.
 */
package kd.hr.brm.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.hr.brm.business.Fixtures;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class TargetApiServiceHelperTest {
    /**
     * Reassigned by setUp before each test; conditionTarget and functionTarget both build their
     * request maps from it.
     */
    private DynamicObject scene;

    @BeforeEach
    void setUp() {
        scene = Fixtures.scene();
    }

    private Map<String, Object> conditionTarget() {
        // Tests remove and put keys on the returned map, so it must be mutable.
        return Fixtures.targetMap(scene);
    }

    private Map<String, Object> functionTarget(String formula) {
        // Starts from the condition request and switches it to a function target with a numeric
        // return type. The formula is written with display names such as 年龄, which
        // generateTargetDy rewrites into parameter numbers.
        Map<String, Object> map = conditionTarget();
        map.put("targettypegroup", "function");
        map.put("returntype", "number");
        map.put("displayfunctiontext", formula);
        return map;
    }

    @Test
    void buildsSavesAndPublishesAConditionTarget() throws Exception {
        Map<String, Object> map = conditionTarget();
        StringBuilder errorMsg = new StringBuilder();
        // The message argument shows the collected validation text if the map is rejected. With
        // the last flag true, a number that is already stored is refused, as
        // validationRejectsBadRequests shows.
        assertTrue(TargetApiServiceHelper.validateTargetRequestMap(map, errorMsg, true), errorMsg.toString());
        DynamicObject target = TargetApiServiceHelper.generateTargetDy(map);
        TargetApiServiceHelper.saveTarget(target);
        long targetId = target.getLong("id");
        // A freshly saved target is expected to carry its own id as masterid.
        assertEquals(targetId, target.getLong("masterid"));
        assertEquals("normalTarget", target.getString("templatenumber"));

        Map<String, DynamicObjectCollection> toCompile = new HashMap<>();
        // A null second argument builds a new runtime object. The rule is also queued in toCompile
        // under its kbase key, so the map holds one entry after this call and two after the
        // rebuild further down.
        DynamicObject runtime = TargetApiServiceHelper.generateRuntimeTargetDy(target, null, toCompile, "brm", scene.getString("number"));
        String kbaseKey = "brm_" + scene.getString("number");
        assertEquals(kbaseKey, runtime.getString("kbaseKey"));
        assertEquals(targetId, runtime.getLong("ruledesignid"));
        // The content holds a compare call for age greater than 50.0 and the output value "高",
        // both taken from the condition in the fixture's request map.
        assertTrue(runtime.getString("rulecontent").contains("compare(\"age\", \"greater_than\", 50.0, \"2\", false)"), runtime.getString("rulecontent"));
        assertTrue(runtime.getString("rulecontent").contains("\"高\""));
        assertEquals(1, toCompile.get(kbaseKey).size());
        // The queued rules are compiled before the runtime row is saved.
        CommonPolicyServiceUtil.preCompileRules(toCompile);
        new HRBaseServiceHelper("brm_ruleruntime").saveOne(runtime);

        // Read back by design id, the stored row exposes the key as kbasekey, while the freshly
        // built object above uses kbaseKey.
        DynamicObject stored = TargetApiServiceHelper.queryRuntimeTargetByDesignId(targetId);
        assertEquals(kbaseKey, stored.getString("kbasekey"));
        assertEquals("brm", stored.getString("bizapp"));
        target.set("name", "高龄员工");
        // Passing the stored row as the second argument rebuilds from it. The renamed target
        // appears as rulename, and a second rule is queued under the same key.
        DynamicObject updated = TargetApiServiceHelper.generateRuntimeTargetDy(target, stored, toCompile, "brm", scene.getString("number"));
        assertEquals("高龄员工", updated.getString("rulename"));
        assertEquals(2, toCompile.get(kbaseKey).size());

        // A saved target is expected in status "C". isExistTargetRef is false because no policy
        // refers to this target.
        assertEquals("C", TargetApiServiceHelper.queryTargetListById(List.of(targetId))[0].getString("status"));
        assertFalse(TargetApiServiceHelper.isExistTargetRef(targetId));
        // Runtime rows are removed first, then the design target. Each delete returns the count 1,
        // and the matching query then returns null or an empty array.
        assertEquals(1, TargetApiServiceHelper.deleteRuntimeTargetByDesignId(List.of(targetId)));
        assertNull(TargetApiServiceHelper.queryRuntimeTargetByDesignId(targetId));
        assertEquals(1, TargetApiServiceHelper.deleteTargetListById(List.of(targetId)));
        assertEquals(0, TargetApiServiceHelper.queryTargetListById(List.of(targetId)).length);
    }

    @Test
    void functionTargetFormulaBecomesParameterNumbers() throws Exception {
        // Only the display name 年龄 is replaced, here by $age$. Spaces, brackets and numeric
        // literals stay exactly as typed, and the runtime content carries the same text.
        Map<String, Object> map = functionTarget("(年龄 + 2) * 1.5");
        assertTrue(TargetApiServiceHelper.validateTargetRequestMap(map, new StringBuilder(), true));
        DynamicObject target = TargetApiServiceHelper.generateTargetDy(map);
        assertEquals("($age$ + 2) * 1.5", target.getString("conditions"));
        String content = TargetApiServiceHelper.generateRuntimeTargetDy(target, null, new HashMap<>(), "brm",
            scene.getString("number")).getString("rulecontent");
        assertTrue(content.contains("($age$ + 2) * 1.5"), content);
    }

    @Test
    void functionTargetRejectsUndefinedNamesAndBadFormulas() {
        // 工龄 is not a parameter name of the scene. The thrown KDBizException has code "500" and
        // quotes the unknown word in Chinese quotation marks.
        KDBizException undefined = assertThrows(KDBizException.class,
            () -> TargetApiServiceHelper.generateTargetDy(functionTarget("年龄 + 工龄")));
        assertTrue(undefined.getMessage().contains("“工龄”"), undefined.getMessage());
        assertEquals("500", undefined.getErrorCode().getCode());
        // Each remaining formula fails on one error: an unclosed bracket, two operators in a row,
        // and the unsupported % sign.
        assertTrue(assertThrows(KDBizException.class, () -> TargetApiServiceHelper.generateTargetDy(functionTarget("(年龄 + 2")))
            .getMessage().contains("括号不匹配"));
        assertTrue(assertThrows(KDBizException.class, () -> TargetApiServiceHelper.generateTargetDy(functionTarget("年龄 * / 2")))
            .getMessage().contains("运算符使用有误"));
        assertTrue(assertThrows(KDBizException.class, () -> TargetApiServiceHelper.generateTargetDy(functionTarget("年龄 % 2")))
            .getMessage().contains("不支持的字符"));
    }

    @Test
    void validationRejectsBadRequests() {
        Map<String, Object> missing = conditionTarget();
        // Removing the required elses entry gives the required-field message.
        missing.remove("elses");
        StringBuilder errorMsg = new StringBuilder();
        assertFalse(TargetApiServiceHelper.validateTargetRequestMap(missing, errorMsg, true));
        assertTrue(errorMsg.toString().contains("必填项为空"));

        Map<String, Object> badNumber = conditionTarget();
        // A space inside the number makes it invalid.
        badNumber.put("number", "T 01");
        errorMsg.setLength(0);
        assertFalse(TargetApiServiceHelper.validateTargetRequestMap(badNumber, errorMsg, true));
        assertTrue(errorMsg.toString().contains("指标编码不合法"));

        Map<String, Object> badType = conditionTarget();
        // "table" is not an accepted target type group.
        badType.put("targettypegroup", "table");
        errorMsg.setLength(0);
        assertFalse(TargetApiServiceHelper.validateTargetRequestMap(badType, errorMsg, true));
        assertTrue(errorMsg.toString().contains("指标类型不合法"));

        Map<String, Object> saved = conditionTarget();
        // Saves one target so the two maps below can collide with its number and then its name.
        // Everything else in those maps is fresh.
        TargetApiServiceHelper.saveTarget(TargetApiServiceHelper.generateTargetDy(saved));
        Map<String, Object> sameNumber = conditionTarget();
        sameNumber.put("number", saved.get("number"));
        errorMsg.setLength(0);
        assertFalse(TargetApiServiceHelper.validateTargetRequestMap(sameNumber, errorMsg, true));
        assertTrue(errorMsg.toString().contains("指标编码已存在"));
        // With the flag false, the same duplicate number passes validation.
        assertTrue(TargetApiServiceHelper.validateTargetRequestMap(sameNumber, new StringBuilder(), false));

        Map<String, Object> sameName = conditionTarget();
        sameName.put("name", saved.get("name"));
        errorMsg.setLength(0);
        assertFalse(TargetApiServiceHelper.validateTargetRequestMap(sameName, errorMsg, true));
        assertTrue(errorMsg.toString().contains("指标名称已存在"));

        Map<String, Object> badStatus = conditionTarget();
        // An unknown status value is refused with the status-required message.
        badStatus.put("status", "X");
        errorMsg.setLength(0);
        assertFalse(TargetApiServiceHelper.validateTargetRequestMap(badStatus, errorMsg, true));
        assertTrue(errorMsg.toString().contains("审核状态必填"));
        assertNotNull(saved.get("number"));
    }
}
