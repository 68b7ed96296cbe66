// Stand-in for the host platform (kd.bos): multi-select base-data field; its value is a MulBasedataDynamicObjectCollection of link rows
// (pkid, fbasedataid = the referenced object at index 1, fbasedataid_id).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty implements IBasedataField {
    private final DynamicObjectType itemType = new DynamicObjectType("mulbasedata");
    private final BasedataProp basedata = new BasedataProp();

    public MulBasedataProp() {
        itemType.addProperty(new FieldProp()).setName("pkid");
        itemType.addProperty(basedata).setName("fbasedataid");
        itemType.addProperty(new FieldProp()).setName("fbasedataid_id");
    }

    @Override
    public String getBaseEntityId() {
        return basedata.getBaseEntityId();
    }

    // stand-in: how the example/tests build metadata
    public void setBaseEntityId(String baseEntityId) {
        basedata.setBaseEntityId(baseEntityId);
    }

    // stand-in: type of the link rows
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
