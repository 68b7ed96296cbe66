// Stand-in for the host platform (kd.bos): runtime type of a DynamicObject (name, parent, properties).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    IDataEntityType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    // stand-in: how the example/tests build metadata; an EntryProp makes this type the parent of its entry type
    public <T extends DynamicProperty> T addProperty(T prop) {
        prop.parent = this;
        properties.add(prop);
        if (prop instanceof EntryProp) {
            ((DynamicObjectType) ((EntryProp) prop).getItemType()).parent = this;
        }
        return prop;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        IDataEntityProperty id = properties.get("id");
        return id instanceof ISimpleProperty ? (ISimpleProperty) id : null;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
