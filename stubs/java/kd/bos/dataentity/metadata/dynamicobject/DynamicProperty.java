package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the platform's property of a dynamic entity type, as read from a schema file: its
 * kind, the items of a combo, the entity a reference points at, or the row type of an entry.
 */
public class DynamicProperty implements IDataEntityProperty {

    /** The kinds a schema file may give a field. */
    public enum Kind { TEXT, LONG, INT, BOOL, DATE, MLTEXT, COMBO, REF, MREF, ENTRY }

    private final String name;
    private final Kind kind;
    private final String baseEntityId;
    private final Map<String, String> comboItems;
    private DynamicObjectType itemType;

    public DynamicProperty(String name, Kind kind, String baseEntityId, Map<String, String> comboItems) {
        this.name = name;
        this.kind = kind;
        this.baseEntityId = baseEntityId;
        this.comboItems = comboItems;
    }

    @Override
    public String getName() {
        return name;
    }

    public Kind getKind() {
        return kind;
    }

    /** The entity number a reference or multi-reference points at. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** Stored value to display name, in schema order; empty unless this is a combo. */
    public Map<String, String> getComboItems() {
        return comboItems;
    }

    /** The row type of an entry or multi-reference. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
}
