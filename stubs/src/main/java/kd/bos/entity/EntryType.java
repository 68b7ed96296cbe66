// Stand-in for the host platform (kd.bos): entity type of an entry (rows with "id" and "seq").
package kd.bos.entity;

import kd.bos.entity.property.FieldProp;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
        addProperty(new FieldProp()).setName("seq");
    }
}
