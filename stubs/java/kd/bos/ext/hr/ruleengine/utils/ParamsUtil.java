package kd.bos.ext.hr.ruleengine.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the rule engine's parameter lists, read from a scene's parameter entries.
 */
public class ParamsUtil {

    private ParamsUtil() {
    }

    /** The scene's input parameters, each with its number, name and type. */
    public static List<Map<String, String>> getInputParamData(Long sceneId) {
        List<Map<String, String>> params = new ArrayList<>();
        DynamicObject scene = DataStore.loadById("brm_scene", sceneId);
        if (scene == null) {
            return params;
        }
        for (DynamicObject input : scene.getDynamicObjectCollection("sceneinputparams")) {
            Map<String, String> param = new HashMap<>();
            param.put("number", input.getString("inputnumber"));
            param.put("name", input.getString("inputname"));
            param.put("type", input.getString("inputparamstype"));
            params.add(param);
        }
        return params;
    }
}
