/*
 * Provides thin data-access operations for scenes and related records, each building an
 * HRBaseServiceHelper for its entity. Scenes can be looked up by number (enabled only), loaded,
 * saved and deleted through the shared brm_scene helper. Policies and targets are grouped by scene
 * id, and knowledge-base keys are checked for existence.
 */
package kd.hr.brm.business.web;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 场景服务
 */

public class SceneServiceHelper {

    private final HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("brm_scene");

    public Map<String, DynamicObject> queryScenesByNumber(Set<String> sceneNumbers) {
        // Only enabled scenes (enable "1") are returned. Collectors.toMap throws
        // IllegalStateException if two of them share a number.
        DynamicObject[] scenes = this.sceneHelper.loadDynamicObjectArray(new QFilter[] {
            new QFilter("number", "in", sceneNumbers),
            new QFilter("enable", "=", "1")
        });
        return Arrays.stream(scenes)
            .collect(Collectors.toMap(scene->scene.getString("number"), scene->scene));
    }

    public DynamicObject loadOneScene(long sceneId) {
        return this.sceneHelper.loadDynamicObject(new QFilter[]{new QFilter("id", "=", sceneId)});
    }

    public Map<Long, List<DynamicObject>> queryPolicyByScene(Set<Long> ids) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_policy_edit");
        // Results are grouped by scene.id, so a requested id with no policies has no key in the
        // map.
        DynamicObject[] policyCol = helper.query("id, scene.id, enable", new QFilter[]{
            new QFilter("scene", "in", ids)
        });
        return Arrays.stream(policyCol)
            .collect(Collectors.groupingBy(dy -> dy.getLong("scene.id")));
    }

    public Map<Long, List<DynamicObject>> queryTargetByScene(Set<Long> ids) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_target");
        // Grouped the same way as policies, so scene ids without targets are absent from the map.
        DynamicObject[] targetCol = helper.query("id, scene.id, enable", new QFilter[]{
            new QFilter("scene", "in", ids)
        });
        return Arrays.stream(targetCol)
            .collect(Collectors.groupingBy(dy -> dy.getLong("scene.id")));
    }

    public boolean isExistKbase(String simpleKey) {
        HRBaseServiceHelper kbaseHelper = new HRBaseServiceHelper("brm_kbase");
        QFilter qFilter = new QFilter("kbasekey", "=", simpleKey);
        return kbaseHelper.isExists(new QFilter[]{qFilter});
    }

    public List<String> getExistKbaseKey(List<String> kbaseKeyList) {
        HRBaseServiceHelper kbaseHelper = new HRBaseServiceHelper("brm_kbase");
        QFilter qFilter = new QFilter("kbasekey", "in", kbaseKeyList);
        //过滤已有的
        DynamicObjectCollection existKbaseDys =
            kbaseHelper.queryOriginalCollection("kbasekey", new QFilter[]{qFilter});
        // Returns the keys that already exist as stored. A key held by several records appears
        // once per record.
        return existKbaseDys
            .stream()
            .map(dy -> dy.getString("kbasekey"))
            .collect(Collectors.toList());

    }

    public void saveScene(DynamicObject scene) {
        this.sceneHelper.saveOne(scene);
    }

    public DynamicObject[] loadScenes(List<Long> sceneIds) {
        return this.sceneHelper.loadDynamicObjectArray(sceneIds.toArray());
    }

    public void deleteScenes(List<Long> sceneIds) {
        this.sceneHelper.delete(sceneIds.toArray());
    }
}
