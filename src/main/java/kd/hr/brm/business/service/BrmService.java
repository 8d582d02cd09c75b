/*
 * Offers two checks: whether a policy's scene allows rule editing, read from a freshly loaded copy
 * of the scene, and whether a status code is exactly A, B or C, with null giving false.
 */
package kd.hr.brm.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.brm.business.web.SceneServiceHelper;

public class BrmService {
    public static boolean isEditRule(DynamicObject policy) {
        DynamicObject scene = policy.getDynamicObject("scene");
        SceneServiceHelper sceneServiceHelper = new SceneServiceHelper();
        DynamicObject sceneAllField = sceneServiceHelper.loadOneScene(scene.getLong("id"));
        return sceneAllField.getBoolean("iseditrule");
    }

    public static boolean checkStatus(String status) {
        return "A".equals(status) || "B".equals(status) || "C".equals(status);
    }
}
