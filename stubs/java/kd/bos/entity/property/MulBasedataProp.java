package kd.bos.entity.property;

import java.util.Collections;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform's multi-reference (multiple base data) field.
 */
public class MulBasedataProp extends DynamicProperty {

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, Kind.MREF, baseEntityId, Collections.emptyMap());
    }
}
