package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Stand-in for the platform's metadata cache. Entity types are read from the schema files on the
 * class path: the platform's own base-data entities (stubs/) and the project's brm_* entities.
 * A field is "text", "long", "int", "bool", "date", "mltext", "ref entity" or "mref entity", or
 * an object {"combo": {value: display name}} or {"entry": {fields}}; "@copy" takes the fields of
 * another entity first. Every entity and entry has a long "id" key unless it declares one.
 */
public class EntityMetadataCache {
    private static final String[] SCHEMA_FILES = {"schema/platform.json", "schema/brm.json"};
    private static Map<String, MainEntityType> types;

    private EntityMetadataCache() {
    }

    public static synchronized MainEntityType getDataEntityType(String entityNumber) {
        if (types == null) {
            types = load();
        }
        MainEntityType type = types.get(entityNumber.toLowerCase(Locale.ROOT));
        if (type == null) {
            throw new IllegalArgumentException("unknown entity: " + entityNumber);
        }
        return type;
    }

    /**
     * Entity types come only from the class-path schema files, not from the platform's designed
     * metadata. A schema file that is absent is skipped without error, and a later file's entity
     * replaces an earlier one with the same key.
     */
    private static Map<String, MainEntityType> load() {
        JSONObject all = new JSONObject(true);
        for (String file : SCHEMA_FILES) {
            try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(file)) {
                if (in != null) {
                    all.putAll(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
        Map<String, MainEntityType> result = new HashMap<>();
        for (String entity : all.keySet()) {
            MainEntityType type = new MainEntityType(entity);
            addFields(type, fieldsOf(all, entity));
            result.put(entity.toLowerCase(Locale.ROOT), type);
        }
        return result;
    }

    private static JSONObject fieldsOf(JSONObject all, String entity) {
        JSONObject own = all.getJSONObject(entity);
        JSONObject fields = new JSONObject(true);
        if (own.containsKey("@copy")) {
            fields.putAll(fieldsOf(all, own.getString("@copy")));
        }
        own.forEach((name, spec) -> {
            if (!name.startsWith("@")) {
                fields.put(name, spec);
            }
        });
        return fields;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        fields.forEach((name, spec) -> type.addProperty(parse(type, name, spec), "id".equals(name)));
        if (type.getPrimaryKey() == null) {
            type.addProperty(new LongProp("id"), true);
        }
    }

    private static DynamicProperty parse(DynamicObjectType owner, String name, Object spec) {
        if (spec instanceof JSONObject) {
            JSONObject object = (JSONObject) spec;
            if (object.containsKey("entry")) {
                DynamicProperty entry = new DynamicProperty(name, DynamicProperty.Kind.ENTRY, null, Collections.emptyMap());
                DynamicObjectType rowType = new DynamicObjectType(name, owner.getAlias() + "_" + name);
                addFields(rowType, object.getJSONObject("entry"));
                entry.setItemType(rowType);
                return entry;
            }
            Map<String, String> items = new LinkedHashMap<>();
            object.getJSONObject("combo").forEach((value, display) -> items.put(value, String.valueOf(display)));
            return new DynamicProperty(name, DynamicProperty.Kind.COMBO, null, items);
        }
        String[] words = String.valueOf(spec).split(" ");
        switch (words[0]) {
            case "ref":
                return new BasedataProp(name, words[1]);
            case "mref":
                MulBasedataProp mref = new MulBasedataProp(name, words[1]);
                DynamicObjectType rowType = new DynamicObjectType(name, owner.getAlias() + "_" + name);
                rowType.addProperty(new LongProp("pkid"), true);
                rowType.addProperty(new BasedataProp("fbasedataid", words[1]), false);
                mref.setItemType(rowType);
                return mref;
            case "long":
                return new LongProp(name);
            default:
                return new DynamicProperty(name, DynamicProperty.Kind.valueOf(words[0].toUpperCase(Locale.ROOT)), null,
                    Collections.emptyMap());
        }
    }
}
