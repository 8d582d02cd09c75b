package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's database: one in-memory store per JVM, a table per entity keyed by
 * primary key. Records go in and come out as copies. Saving gives new records, entry rows and
 * multi-reference rows their ids. The platform's base data (stubs/resources/basedata.json) is
 * loaded when the store starts.
 */
public final class DataStore {
    private static Map<String, Map<Object, DynamicObject>> tables = new HashMap<>();

    static {
        loadBaseData();
    }

    private DataStore() {
    }

    public static synchronized DynamicObject[] save(String entity, Collection<DynamicObject> records) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<Object, DynamicObject> table = table(entity);
        List<DynamicObject> saved = new ArrayList<>(records.size());
        for (DynamicObject record : records) {
            if (!record.getDataEntityType().getName().equalsIgnoreCase(type.getName())) {
                throw new IllegalArgumentException("a " + record.getDataEntityType().getName() + " record saved as " + entity);
            }
            assignIds(record);
            DynamicObject stored = record.copy();
            table.put(key(type, record.getPkValue()), stored);
            saved.add(stored.copy());
        }
        return saved.toArray(new DynamicObject[0]);
    }

    public static synchronized List<DynamicObject> load(String entity, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            if (Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(record))) {
                result.add(record.copy());
            }
        }
        return result;
    }

    public static synchronized DynamicObject loadById(String entity, Object id) {
        DynamicObject record = table(entity).get(key(EntityMetadataCache.getDataEntityType(entity), id));
        return record == null ? null : record.copy();
    }

    public static synchronized int delete(String entity, QFilter... filters) {
        List<DynamicObject> found = load(entity, filters);
        found.forEach(record -> table(entity).remove(key(EntityMetadataCache.getDataEntityType(entity), record.getPkValue())));
        return found.size();
    }

    public static synchronized int deleteByIds(String entity, Object[] ids) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        int count = 0;
        for (Object id : ids) {
            count += table(entity).remove(key(type, id)) == null ? 0 : 1;
        }
        return count;
    }

    /** The store as it is now; stored records are never changed in place, so tables are copied shallowly. */
    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        tables.forEach((entity, table) -> copy.put(entity, new LinkedHashMap<>(table)));
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity.toLowerCase(Locale.ROOT), name -> new LinkedHashMap<>());
    }

    /** An id as the type's primary key holds it: a Long for a long key, else its text. */
    public static Object key(DynamicObjectType type, Object id) {
        if (id == null) {
            return null;
        }
        return type.getPrimaryKey().getKind() == DynamicProperty.Kind.LONG
            ? (id instanceof Number ? ((Number) id).longValue() : Long.valueOf(String.valueOf(id)))
            : String.valueOf(id);
    }

    private static void assignIds(DynamicObject record) {
        DynamicObjectType type = record.getDataEntityType();
        DynamicProperty key = type.getPrimaryKey();
        Object id = record.getPkValue();
        if (key.getKind() == DynamicProperty.Kind.LONG && (id == null || ((Number) id).longValue() == 0L)) {
            record.set(key.getName(), ID.genLongId());
        }
        type.getProperties().values().stream()
            .map(property -> (DynamicProperty) property)
            .filter(property -> property.getKind() == DynamicProperty.Kind.ENTRY || property.getKind() == DynamicProperty.Kind.MREF)
            .map(property -> (DynamicObjectCollection) record.get(property.getName()))
            .filter(Objects::nonNull)
            .forEach(rows -> rows.forEach(DataStore::assignIds));
    }

    private static void loadBaseData() {
        try (InputStream in = DataStore.class.getClassLoader().getResourceAsStream("basedata.json")) {
            if (in == null) {
                return;
            }
            JSONObject data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            data.forEach((entity, records) -> {
                MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
                List<DynamicObject> rows = new ArrayList<>();
                for (Object fields : (List<?>) records) {
                    DynamicObject row = new DynamicObject(type);
                    ((JSONObject) fields).forEach(row::set);
                    rows.add(row);
                }
                save(entity, rows);
            });
        } catch (IOException e) {
            throw new IllegalStateException("cannot read basedata.json", e);
        }
    }
}
