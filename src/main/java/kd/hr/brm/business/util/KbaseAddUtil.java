/*
 * Registers knowledge-base rows for scenes. It groups the scenes by app and scene key, drops keys
 * already stored, and saves one brm_kbase row per new key. It then broadcasts the new keys as a
 * single JSON array. The broadcast runs only after save returns without throwing.
 */
package kd.hr.brm.business.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.brm.business.service.BroadcastServiceHelper;
import kd.hr.brm.business.service.message.BroadcastParamsInfo;
import kd.hr.brm.business.web.SceneServiceHelper;
import kd.hr.brm.common.tools.RuleNamesTool;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 知识库新增工具
 */
public class KbaseAddUtil {

    private KbaseAddUtil() {
    }

    /**
     * Adds a brm_kbase row for each scene whose knowledge-base key (app number, scene number) is
     * not there yet, then broadcasts the new keys.
     */
    public static void addKbaseBatch(DynamicObject[] scenes) {
        // The LinkedHashMap keeps the scenes' order, so rows are saved and keys broadcast in input
        // order. putIfAbsent keeps the first scene when two scenes share a key.
        Map<String, DynamicObject> sceneByKey = new LinkedHashMap<>();
        for (DynamicObject scene : scenes) {
            sceneByKey.putIfAbsent(RuleNamesTool.getSimpleKey(scene.getString("bizappid.number"), scene.getString("number")), scene);
        }
        List<String> existKeys = new SceneServiceHelper().getExistKbaseKey(new ArrayList<>(sceneByKey.keySet()));
        // Keeps input order. For example, keys A, B and C with A already stored leave B and C.
        List<String> newKeys = sceneByKey.keySet().stream().filter(key -> !existKeys.contains(key)).collect(Collectors.toList());
        // With no new key there is no save and no broadcast.
        if (newKeys.isEmpty()) {
            return;
        }
        HRBaseServiceHelper kbaseHelper = new HRBaseServiceHelper("brm_kbase");
        DynamicObjectCollection kbaseCol = new DynamicObjectCollection();
        for (String key : newKeys) {
            DynamicObject kbase = kbaseHelper.generateEmptyDynamicObject();
            kbase.set("kbasekey", key);
            // Links the row to the first scene that produced the key.
            kbase.set("scene", sceneByKey.get(key).getLong("id"));
            kbaseCol.add(kbase);
        }
        kbaseHelper.save(kbaseCol);
        // The single broadcast argument is the JSON text of the new-key list, so two new keys give
        // a two-element array.
        BroadcastServiceHelper.broadcastBatchAddKBaseMessage(new BroadcastParamsInfo(SerializationUtils.toJsonString(newKeys)));
    }
}
