package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Locale;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the platform's property collection of an entity type. Names are matched without
 * regard to case, as the platform's field keys are.
 */
public class DataEntityPropertyCollection extends LinkedHashMap<String, IDataEntityProperty> {

    public boolean containsKey(String name) {
        return name != null && super.containsKey(name.toLowerCase(Locale.ROOT));
    }

    public DynamicProperty find(String name) {
        return name == null ? null : (DynamicProperty) super.get(name.toLowerCase(Locale.ROOT));
    }

    void add(DynamicProperty property) {
        super.put(property.getName().toLowerCase(Locale.ROOT), property);
    }
}
