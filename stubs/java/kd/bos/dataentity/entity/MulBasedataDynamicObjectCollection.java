package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform's rows of a multi-reference field; each row has pkid and fbasedataid.
 */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    public MulBasedataDynamicObjectCollection(DynamicObjectType rowType) {
        super(rowType);
    }
}
