package kd.bos.dataentity.metadata.dynamicobject;

/**
 * Stand-in for the platform's dynamic entity type: an entity, an entry or a multi-reference row,
 * with its properties and primary key.
 */
public class DynamicObjectType {
    private final String name;
    private final String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicProperty primaryKey;

    public DynamicObjectType(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propertyName) {
        return properties.find(propertyName);
    }

    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    public void addProperty(DynamicProperty property, boolean isPrimaryKey) {
        properties.add(property);
        if (isPrimaryKey) {
            primaryKey = property;
        }
    }
}
