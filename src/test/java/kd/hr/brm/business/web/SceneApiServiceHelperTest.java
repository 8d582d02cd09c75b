/*
 * Covers the scene API in SceneApiServiceHelper and SceneServiceHelper: building a scene from a
 * map, checking its basic fields, filling input and output parameter rows, and saving, querying
 * and deleting it. It also checks that parameters still used by rules cannot be changed or
 * deleted. Validation methods return null on success and a message string otherwise, so tests
 * either assert null or check that the text holds the expected message. Each test uses a scene
 * number made unique by a counter and saves through SceneServiceHelper before querying.
 */
package kd.hr.brm.business.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableInfo;
import kd.hr.brm.business.Fixtures;
import kd.hr.brm.business.model.SceneInputParams;
import kd.hr.brm.business.model.SceneOutputParams;
import kd.hr.brm.business.service.BrmService;
import kd.hr.brm.business.util.RuleTransferUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class SceneApiServiceHelperTest {
    /**
     * Static, so the count carries across the separate test instances JUnit creates and each test
     * gets a distinct scene number.
     */
    private static int serial;

    private final SceneApiServiceHelper api = new SceneApiServiceHelper();
    private final SceneServiceHelper scenes = new SceneServiceHelper();
    private String number;

    /**
     * Fixtures.context runs before any scene is built, and the counter bump makes number unique
     * within the run.
     */
    @BeforeEach
    void setUp() {
        Fixtures.context();
        number = "scene_api_" + (++serial);
    }

    /**
     * Builds a map that passes validatorBasicInfo. Status C is accepted where D is not, and the
     * number must be unused and of an allowed form.
     */
    private Map<String, Object> sceneMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("number", number);
        map.put("name", "场景 " + number);
        map.put("bizappid", "2ZKBAB0NLVW5");
        map.put("status", "C");
        return map;
    }

    /**
     * Builds and saves a valid scene with three inputs and one output. The date input carries
     * inputdateformat and the basedata input carries inputobject, which fillParams otherwise
     * rejects. A null from each fillParams means no errors.
     */
    private DynamicObject newScene() {
        DynamicObject scene = api.generateSceneDy(sceneMap());
        List<Map<String, Object>> inputs = new ArrayList<>();
        inputs.add(Fixtures.param("input", "age", "年龄", "number"));
        Map<String, Object> hireDate = Fixtures.param("input", "hiredate", "入职日期", "date");
        hireDate.put("inputdateformat", "yyyy-MM-dd");
        inputs.add(hireDate);
        Map<String, Object> org = Fixtures.param("input", "org", "组织", "basedata");
        org.put("inputobject", "haos_adminorghr");
        inputs.add(org);
        assertNull(api.fillParams(scene, inputs, new SceneInputParams()));
        assertNull(api.fillParams(scene, List.of(Fixtures.param("output", "grade", "等级", "string")), new SceneOutputParams()));
        scenes.saveScene(scene);
        return scene;
    }

    @Test
    void createsSavesQueriesAndDeletesAScene() {
        // An empty enable still validates, and generateSceneDy fills it in as 1.
        assertNull(api.validatorBasicInfo(sceneMap(), true));
        Map<String, Object> emptyEnable = sceneMap();
        emptyEnable.put("enable", "");
        assertNull(api.validatorBasicInfo(emptyEnable, true));
        assertEquals("1", api.generateSceneDy(emptyEnable).getString("enable"));
        DynamicObject scene = newScene();
        long id = scene.getLong("id");

        // The loaded scene has bizappid resolved to the app number, masterid equal to its own id,
        // and iseditrule set. The basedata input's inputmultiple defaults to 0, and inputs keep
        // the order they were given.
        DynamicObject loaded = scenes.loadOneScene(id);
        assertEquals(number, loaded.getString("number"));
        assertEquals("brm", loaded.getString("bizappid.number"));
        assertEquals(id, loaded.getLong("masterid"));
        assertEquals("1", loaded.getString("enable"));
        assertTrue(loaded.getBoolean("iseditrule"));
        DynamicObjectCollection inputs = loaded.getDynamicObjectCollection("sceneinputparams");
        assertEquals(3, inputs.size());
        assertEquals("haos_adminorghr", inputs.get(2).getString("inputobject.number"));
        assertEquals("0", inputs.get(2).getString("inputmultiple"));
        assertEquals("grade", loaded.getDynamicObjectCollection("sceneoutputparams").get(0).getString("outputnumber"));
        // An unknown number in the set is left out of the result rather than raising an error.
        assertEquals(id, scenes.queryScenesByNumber(Set.of(number, "no_such_scene")).get(number).getLong("id"));
        assertEquals(1, scenes.loadScenes(List.of(id)).length);

        DynamicObject policy = new HRBaseServiceHelper("brm_policy_edit").generateEmptyDynamicObject();
        policy.set("number", number + "_policy");
        policy.set("scene", id);
        new HRBaseServiceHelper("brm_policy_edit").saveOne(policy);
        // queryPolicyByScene finds the saved policy on the scene, while a scene with no targets
        // has no key in queryTargetByScene's result.
        assertTrue(BrmService.isEditRule(policy));
        assertEquals(1, scenes.queryPolicyByScene(Set.of(id)).get(id).size());
        assertFalse(scenes.queryTargetByScene(Set.of(id)).containsKey(id));

        DynamicObject kbase = new HRBaseServiceHelper("brm_kbase").generateEmptyDynamicObject();
        kbase.set("kbasekey", "brm_" + number);
        new HRBaseServiceHelper("brm_kbase").saveOne(kbase);
        // getExistKbaseKey returns only the keys that have a saved brm_kbase record.
        assertTrue(scenes.isExistKbase("brm_" + number));
        assertEquals(List.of("brm_" + number), scenes.getExistKbaseKey(List.of("brm_" + number, "brm_other")));

        // After deleteScenes, loadOneScene returns null.
        scenes.deleteScenes(List.of(id));
        assertNull(scenes.loadOneScene(id));
    }

    @Test
    void rejectsBadBasicInfo() {
        // Each later map changes the fields that an earlier check would reject, so each call fails
        // only one check. The cases are an empty name, a number already taken by newScene, status
        // D, a number such as 1bad, and finally no number with the second argument false, which
        // reports the missing scene id.
        Map<String, Object> map = sceneMap();
        map.put("name", "");
        assertTrue(api.validatorBasicInfo(map, true).contains("场景名称为空或已存在"));

        newScene();
        Map<String, Object> sameNumber = sceneMap();
        sameNumber.put("name", "another name " + number);
        assertTrue(api.validatorBasicInfo(sameNumber, true).contains("场景编码已存在"));

        Map<String, Object> badStatus = sceneMap();
        badStatus.put("name", "fresh name " + number);
        badStatus.put("number", number + "_x");
        badStatus.put("status", "D");
        assertTrue(api.validatorBasicInfo(badStatus, true).contains("审核状态值不正确"));

        badStatus.put("status", "C");
        badStatus.put("number", "1bad");
        assertTrue(api.validatorBasicInfo(badStatus, true).contains("场景编码不合法"));

        badStatus.remove("number");
        assertTrue(api.validatorBasicInfo(badStatus, false).contains("场景ID为空"));
    }

    @Test
    void rejectsBadParameters() {
        DynamicObject scene = api.generateSceneDy(sceneMap());
        // A date input without inputdateformat, a repeated parameter number, an unknown type such
        // as money and a basedata input without inputobject each return a message naming the
        // problem.
        String noMask = api.fillParams(scene, List.of(Fixtures.param("input", "hiredate", "入职日期", "date")), new SceneInputParams());
        assertTrue(noMask.contains("参数 hiredate 掩码为空或者格式错误"));

        List<Map<String, Object>> repeated = List.of(Fixtures.param("input", "a", "A", "string"), Fixtures.param("input", "a", "B", "string"));
        assertTrue(api.fillParams(scene, repeated, new SceneInputParams()).contains("参数标识为空或者重复"));
        assertTrue(api.fillParams(scene, List.of(Fixtures.param("input", "a", "A", "money")), new SceneInputParams())
            .contains("类型为空或者类型不规范"));
        assertTrue(api.fillParams(scene, List.of(Fixtures.param("input", "org", "组织", "basedata")), new SceneInputParams())
            .contains("绑定对象为空"));
    }

    @Test
    void modifiesParametersUnlessARuleRefersToThem() {
        // While no rule refers to the scene, one fillParamsForModify call applies rows by their
        // modifystatus. age is renamed in place, hiredate is removed and level is appended, giving
        // age, org, level.
        DynamicObject scene = newScene();
        long ageId = scene.getDynamicObjectCollection("sceneinputparams").get(0).getLong("id");
        long hireDateId = scene.getDynamicObjectCollection("sceneinputparams").get(1).getLong("id");

        Map<String, Object> rename = Fixtures.param("input", "age", "周岁", "number");
        rename.put("id", ageId);
        rename.put("modifystatus", "modify");
        Map<String, Object> drop = Fixtures.param("input", "hiredate", "入职日期", "date");
        drop.put("id", hireDateId);
        drop.put("modifystatus", "delete");
        Map<String, Object> added = Fixtures.param("input", "level", "职级", "string");
        added.put("modifystatus", "new");
        DynamicObject loaded = scenes.loadOneScene(scene.getLong("id"));
        assertNull(api.fillParamsForModify(loaded, List.of(rename, drop, added), new SceneInputParams()));
        DynamicObjectCollection inputs = loaded.getDynamicObjectCollection("sceneinputparams");
        assertEquals(List.of("age", "org", "level"), inputs.stream().map(row -> row.getString("inputnumber")).toList());
        assertEquals("周岁", inputs.get(0).getString("inputname"));
        scenes.saveScene(loaded);

        // A policy entry whose filtercondition uses age makes the scene referred. Renaming age is
        // then refused with a message naming it, checkSceneForDel returns true and names age, and
        // checkSceneEnableForDel returns false for the still-enabled scene.
        DynamicObject policy = new HRBaseServiceHelper("brm_policy_edit").generateEmptyDynamicObject();
        policy.set("number", number + "_ref");
        policy.set("scene", scene.getLong("id"));
        DynamicObject rule = new HRBaseServiceHelper("brm_policy_edit").generateEmptyEntryDynamicObject("entryrulelist");
        rule.set("filtercondition", "{\"conditionList\":[{\"param\":\"age\",\"operators\":\"greater_than\",\"value\":\"18\",\"valueType\":\"2\"}]}");
        rule.set("filterresult", "{\"resultList\":[{\"param\":\"grade\",\"value\":\"A\"}]}");
        policy.getDynamicObjectCollection("entryrulelist").add(rule);
        new HRBaseServiceHelper("brm_policy_edit").saveOne(policy);

        DynamicObject referred = scenes.loadOneScene(scene.getLong("id"));
        String refused = api.fillParamsForModify(referred, List.of(rename), new SceneInputParams());
        assertTrue(refused.contains("age"), refused);
        StringBuilder errorMsg = new StringBuilder();
        assertTrue(api.checkSceneForDel(referred, errorMsg));
        assertTrue(errorMsg.toString().contains("age"));
        assertFalse(api.checkSceneEnableForDel(referred));
    }

    @Test
    void aParameterOfADecisionTableRuleIsReferred() {
        // Here the reference comes from rules built by decisionTable2runTimeRule rather than from
        // a policy entry, and deleting the age parameter is refused the same way.
        DynamicObject scene = newScene();
        DynamicObject policy = new HRBaseServiceHelper("brm_policy_edit").generateEmptyDynamicObject();
        policy.set("number", number + "_table");
        policy.set("bizappid", Fixtures.APP_ID);
        policy.set("scene", scene.getLong("id"));
        policy.set("policytype", "decision_table");
        new HRBaseServiceHelper("brm_policy_edit").saveOne(policy);
        DecisionTableHeadInfo head = new DecisionTableHeadInfo();
        head.setConditionParams(List.of(Fixtures.conditionParam(1L, "age", "number", "greater_than", false)));
        head.setResultParams(List.of(Fixtures.gradeParam(2L)));
        DecisionTableBodyInfo row = new DecisionTableBodyInfo();
        row.setConditionValue(new HashMap<>(Map.of("1", new HashMap<>(Map.of("value", "30", "isMinOrgFirst", "false")))));
        row.setResultValue(new HashMap<>(Map.of("2", new HashMap<>(Map.of("value", "A")))));
        DecisionTableInfo table = new DecisionTableInfo();
        table.setTableHead(head);
        table.setTableBody(List.of(row));
        RuleTransferUtil.decisionTable2runTimeRule(policy, table, new HashMap<>());

        Map<String, Object> drop = Fixtures.param("input", "age", "年龄", "number");
        drop.put("id", scene.getDynamicObjectCollection("sceneinputparams").get(0).getLong("id"));
        drop.put("modifystatus", "delete");
        DynamicObject referred = scenes.loadOneScene(scene.getLong("id"));
        String refused = api.fillParamsForModify(referred, List.of(drop), new SceneInputParams());
        assertTrue(refused.contains("age"), refused);
        StringBuilder errorMsg = new StringBuilder();
        assertTrue(api.checkSceneForDel(referred, errorMsg));
        assertTrue(errorMsg.toString().contains("age"), errorMsg.toString());
    }

    @Test
    void unreferredSceneMayBeDeletedOnceDisabled() {
        // A scene that no rule refers to makes checkSceneForDel return false with an empty
        // message. Once a map with its id and enable 0 goes through generateSceneDy,
        // checkSceneEnableForDel accepts the result.
        DynamicObject scene = newScene();
        StringBuilder errorMsg = new StringBuilder();
        assertFalse(api.checkSceneForDel(scene, errorMsg));
        assertEquals("", errorMsg.toString());
        Map<String, Object> disable = new HashMap<>();
        disable.put("id", scene.getLong("id"));
        disable.put("enable", "0");
        disable.put("name", "场景 " + number);
        DynamicObject changed = api.generateSceneDy(disable);
        assertNotNull(changed);
        assertTrue(api.checkSceneEnableForDel(changed));
    }
}
