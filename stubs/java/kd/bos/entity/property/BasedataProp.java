package kd.bos.entity.property;

import java.util.Collections;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform's reference (base data) field.
 */
public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name, String baseEntityId) {
        super(name, Kind.REF, baseEntityId, Collections.emptyMap());
    }
}
