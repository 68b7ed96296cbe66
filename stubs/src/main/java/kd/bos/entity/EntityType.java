// Stand-in for the host platform (kd.bos): metadata of an entity (main entity, entry, sub-entry); has the "id" key.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
        addProperty(new FieldProp()).setName("id");
    }
}
