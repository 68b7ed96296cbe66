// Stand-in for the host platform (kd.bos): base class of all property metadata (*Prop).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private LocaleString displayName;
    IDataEntityType parent;

    @Override
    public String getName() {
        return name;
    }

    // stand-in: how the example/tests build metadata
    public void setName(String name) {
        this.name = name;
    }

    // stand-in: caption of the field, set by the example/tests
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    // stand-in: how the example/tests build metadata
    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(this);
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        return getValue(dataEntity);
    }

    @Override
    public String toString() {
        return name;
    }
}
