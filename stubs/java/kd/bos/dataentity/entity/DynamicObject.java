package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the platform's data entity: a record of one entity type (or one entry row).
 * {@link #set} converts a value to its property's kind: a reference given an id holds that id and
 * loads the record from the store when read; a multi-language field given a text holds a
 * {@link LocaleString}. Getters accept dotted paths such as "scene.number", and "x_id" reads the id
 * of reference x. Property names are matched without regard to case. An empty text, number or flag
 * reads as "", 0 or false.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get(type.getPrimaryKey().getName());
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            DynamicProperty reference = referenceOfIdAlias(name);
            Object value = values.get(reference.getName());
            return value instanceof Reference ? ((Reference) value).id : value == null ? null
                : ((DynamicObject) value).getPkValue();
        }
        String key = property.getName();
        Object value = values.get(key);
        switch (property.getKind()) {
            case ENTRY:
            case MREF:
                if (value == null && !values.containsKey(key)) {
                    value = newRows(property);
                    values.put(key, value);
                }
                return value;
            case REF:
                return value instanceof Reference ? ((Reference) value).resolve() : value;
            default:
                return value == null ? defaultValue(property) : value;
        }
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            DynamicProperty reference = referenceOfIdAlias(name);
            values.put(reference.getName(), toReference(reference, value));
            return;
        }
        values.put(property.getName(), convert(property, value));
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return 0;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : toBoolean(value);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return value == null ? new LocaleString() : new LocaleString(String.valueOf(value));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The raw id a reference holds, without loading the record; for the store's filters. */
    public Object getReferenceId(String name) {
        Object value = values.get(type.getProperty(name).getName());
        return value instanceof Reference ? ((Reference) value).id
            : value == null ? null : ((DynamicObject) value).getPkValue();
    }

    /**
     * A copy for the store: entries are copied row by row, and references keep only their id, so a
     * record read back from the store always sees the referenced record as it is now.
     */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((key, value) -> {
            DynamicProperty property = type.getProperty(key);
            switch (property.getKind()) {
                case ENTRY:
                case MREF:
                    if (value == null) {
                        copy.values.put(key, null);
                    } else {
                        DynamicObjectCollection rows = newRows(property);
                        ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
                        copy.values.put(key, rows);
                    }
                    break;
                case REF:
                    copy.values.put(key, value == null ? null : new Reference(property.getBaseEntityId(), getReferenceId(key)));
                    break;
                case MLTEXT:
                    copy.values.put(key, value == null ? null : new LocaleString((LocaleString) value));
                    break;
                case DATE:
                    copy.values.put(key, value == null ? null : new Date(((Date) value).getTime()));
                    break;
                default:
                    copy.values.put(key, value);
            }
        });
        return copy;
    }

    private DynamicProperty referenceOfIdAlias(String name) {
        DynamicProperty reference = name.toLowerCase(Locale.ROOT).endsWith("_id")
            ? type.getProperty(name.substring(0, name.length() - 3)) : null;
        if (reference == null || reference.getKind() != DynamicProperty.Kind.REF) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
        }
        return reference;
    }

    /** As on the platform, an empty text, number or flag reads as "", 0 or false rather than null. */
    private static Object defaultValue(DynamicProperty property) {
        switch (property.getKind()) {
            case TEXT:
            case COMBO:
                return "";
            case LONG:
                return 0L;
            case INT:
                return 0;
            case BOOL:
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    private static DynamicObjectCollection newRows(DynamicProperty property) {
        return property.getKind() == DynamicProperty.Kind.MREF
            ? new MulBasedataDynamicObjectCollection(property.getItemType())
            : new DynamicObjectCollection(property.getItemType());
    }

    private Object convert(DynamicProperty property, Object value) {
        if (value == null) {
            return null;
        }
        switch (property.getKind()) {
            case TEXT:
            case COMBO:
                return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : String.valueOf(value);
            case MLTEXT:
                if (value instanceof Map) {
                    Map<String, String> texts = new HashMap<>();
                    ((Map<?, ?>) value).forEach((lang, text) -> texts.put(String.valueOf(lang), text == null ? null : String.valueOf(text)));
                    return new LocaleString(texts);
                }
                return new LocaleString(String.valueOf(value));
            case LONG:
                return "".equals(value) ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value));
            case INT:
                return "".equals(value) ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(String.valueOf(value));
            case BOOL:
                return value instanceof Boolean ? value : toBoolean(value);
            case DATE:
                return value instanceof Date ? value : new Date(((Number) value).longValue());
            case REF:
                return toReference(property, value);
            default:
                DynamicObjectCollection given = (DynamicObjectCollection) value;
                if (given == values.get(property.getName())) {
                    return given;
                }
                DynamicObjectCollection rows = newRows(property);
                rows.addAll(given);
                return rows;
        }
    }

    private static Object toReference(DynamicProperty property, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if ("".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0L)) {
            return null;
        }
        return new Reference(property.getBaseEntityId(),
            DataStore.key(EntityMetadataCache.getDataEntityType(property.getBaseEntityId()), value));
    }

    private static boolean toBoolean(Object value) {
        return value != null && ("true".equalsIgnoreCase(String.valueOf(value)) || "1".equals(String.valueOf(value)));
    }

    /** A reference held by id; the record is loaded from the store the first time it is read. */
    private static final class Reference {
        private final String entity;
        private final Object id;
        private DynamicObject record;
        private boolean loaded;

        private Reference(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }

        /**
         * The record is fetched from the in-memory DataStore on the first read and then cached, so
         * later changes to the store are not seen through this reference. On the platform, a
         * record loaded through its ORM already holds its referenced records as objects.
         */
        private DynamicObject resolve() {
            if (!loaded) {
                record = DataStore.loadById(entity, id);
                loaded = true;
            }
            return record;
        }
    }
}
