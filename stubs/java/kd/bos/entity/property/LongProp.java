package kd.bos.entity.property;

import java.util.Collections;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform's long field.
 */
public class LongProp extends DynamicProperty {

    public LongProp(String name) {
        super(name, Kind.LONG, null, Collections.emptyMap());
    }
}
