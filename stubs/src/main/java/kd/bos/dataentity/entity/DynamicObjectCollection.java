// Stand-in for the host platform (kd.bos): a list of DynamicObject rows (entry rows, query results) with their row type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType itemType;

    public DynamicObjectCollection() {
    }

    // stand-in: a collection whose rows are of the given type
    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType != null || isEmpty() ? itemType : get(0).getDynamicObjectType();
    }

    // stand-in: how the example/tests add entry rows
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        add(row);
        return row;
    }
}
