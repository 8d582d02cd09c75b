package kd.bos.ext.hr.ruleengine.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the rule engine's parameter lists, read from a scene's parameter entries. Each
 * parameter is a map of texts: "number", "name", "text" (display text), "type", and where they
 * apply "dateFormat", "multiple", "category" ("adminOrg" for a parameter bound to the admin org
 * entity), "enumList" (a JSON array of {name: {lang: text}, value} from the combo field) and
 * "children" (a JSON array of the parameter's fields, each a map like this one). A field of a
 * parameter bound to entity e is numbered "param.e.field", the form the rule paths use; its
 * fields are those listed, comma separated, in the dynprop field, or for a base data parameter
 * without any: id, number and name.
 */
public class ParamsUtil {
    private static final String ADMIN_ORG_ENTITY = "haos_adminorghr";
    private static final String BASEDATA_FIELDS = "id,number,name";

    private ParamsUtil() {
    }

    /** The scene's input parameters. */
    public static List<Map<String, String>> getInputParamData(Long sceneId) {
        DynamicObject scene = DataStore.loadById("brm_scene", sceneId);
        return getParamNumberList(scene == null ? null : scene.getDynamicObjectCollection("sceneinputparams"),
            "inputparamstype", "inputobject", "inputname", "inputnumber", "inputcombo", "inputmultiple",
            "inputdateformat", "inputdynprop");
    }

    /** The parameters of the given entry rows (none for null), in row order; the list can be changed. */
    public static List<Map<String, String>> getParamNumberList(DynamicObjectCollection params, String paramsTypeKey,
            String objectKey, String nameKey, String numberKey, String comboKey, String multipleKey,
            String dateFormatKey, String dynPropKey) {
        List<Map<String, String>> list = new ArrayList<>();
        if (params == null) {
            return list;
        }
        for (DynamicObject row : params) {
            String number = row.getString(numberKey);
            String name = row.getString(nameKey);
            String type = row.getString(paramsTypeKey);
            Object object = row.get(objectKey);
            String entity = object instanceof DynamicObject ? ((DynamicObject) object).getString("number")
                : object == null ? null : String.valueOf(object);
            Map<String, String> param = param(number, name, name, type);
            putIfNotEmpty(param, "dateFormat", row.getString(dateFormatKey));
            putIfNotEmpty(param, "multiple", row.getString(multipleKey));
            if (ADMIN_ORG_ENTITY.equals(entity)) {
                param.put("category", "adminOrg");
            }
            if ("enum".equals(type)) {
                putIfNotEmpty(param, "enumList", enumList(row.getString(comboKey)));
            }
            String fields = row.getString(dynPropKey);
            if (isEmpty(fields) && "basedata".equals(type)) {
                fields = BASEDATA_FIELDS;
            }
            if (!isEmpty(entity) && !isEmpty(fields) && ("basedata".equals(type) || "dynamicobject".equals(type))) {
                List<Map<String, String>> children = new ArrayList<>();
                for (String field : fields.split(",")) {
                    field = field.trim();
                    if (!field.isEmpty()) {
                        children.add(param(number + "." + entity + "." + field, name + "." + field, field,
                            fieldType(entity, field, type)));
                    }
                }
                param.put("children", JSON.toJSONString(children));
            }
            list.add(param);
        }
        return list;
    }

    private static Map<String, String> param(String number, String name, String text, String type) {
        Map<String, String> param = new HashMap<>();
        param.put("number", number);
        param.put("name", name);
        param.put("text", text);
        param.put("type", type);
        return param;
    }

    /** The parameter type of an entity's field, or the given one when the field is not known here. */
    private static String fieldType(String entity, String field, String otherwise) {
        DynamicProperty property;
        try {
            property = EntityMetadataCache.getDataEntityType(entity).getProperty(field);
        } catch (IllegalArgumentException unknownEntity) {
            return otherwise;
        }
        if (property == null) {
            return otherwise;
        }
        switch (property.getKind()) {
            case LONG:
            case INT:
                return "number";
            case BOOL:
                return "boolean";
            case DATE:
                return "date";
            case REF:
            case MREF:
                return "basedata";
            case ENTRY:
                return otherwise;
            default:
                return "string";
        }
    }

    /**
     * The combo items as [{name: {lang: text}, value}]. An item may be such an object (its name
     * given per language or as one text) or a bare text serving as both value and name. Null when
     * the combo is empty or not a JSON array.
     */
    private static String enumList(String combo) {
        JSONArray items;
        try {
            items = isEmpty(combo) ? null : JSON.parseArray(combo);
        } catch (JSONException notArray) {
            return null;
        }
        if (items == null) {
            return null;
        }
        JSONArray enums = new JSONArray();
        for (Object item : items) {
            Object value = item instanceof JSONObject ? ((JSONObject) item).get("value") : item;
            Object name = item instanceof JSONObject ? ((JSONObject) item).getOrDefault("name", value) : item;
            Map<String, String> names = new LinkedHashMap<>();
            if (name instanceof Map) {
                ((Map<?, ?>) name).forEach((lang, text) -> names.put(String.valueOf(lang), text == null ? null : String.valueOf(text)));
            } else {
                names.put(RequestContext.get().getLang(), name == null ? null : String.valueOf(name));
            }
            JSONObject entry = new JSONObject(true);
            entry.put("name", names);
            entry.put("value", value == null ? null : String.valueOf(value));
            enums.add(entry);
        }
        return enums.toJSONString();
    }

    private static void putIfNotEmpty(Map<String, String> map, String key, String value) {
        if (!isEmpty(value)) {
            map.put(key, value);
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
