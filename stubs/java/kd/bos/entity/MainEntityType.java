package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform's main entity type: an entity (not an entry) read from a schema file.
 */
public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name, name);
    }

    public Map<String, IDataEntityProperty> getFields() {
        return getProperties();
    }
}
