// Stand-in for the host platform (kd.bos): value of a multi-select base-data field, link rows holding the referenced object at index 1.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    // stand-in: created by DynamicObject for a MulBasedataProp
    public MulBasedataDynamicObjectCollection(DynamicObjectType itemType) {
        super(itemType);
    }
}
