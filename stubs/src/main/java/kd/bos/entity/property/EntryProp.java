// Stand-in for the host platform (kd.bos): an entry (one-to-many child rows) of an entity; adding it to a type makes that type the entry's parent.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
    private final EntryType itemType;

    // stand-in: how the example/tests declare an entry
    public EntryProp(String name, EntryType itemType) {
        this.itemType = itemType;
        setName(name);
    }

    // stand-in: type of the entry rows
    public EntryType getItemType() {
        return itemType;
    }
}
