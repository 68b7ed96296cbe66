// Stand-in for the host platform (kd.bos): base-data (reference) field; its value on a row is the referenced DynamicObject.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends FieldProp implements IBasedataField {
    private String baseEntityId;

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    // stand-in: how the example/tests build metadata
    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    // client type of the displayed sub-property of "<key>.<sub>"
    public String getClientType(String listFieldKey) {
        DynamicObjectType type = getDynamicComplexPropertyType();
        DynamicProperty sub = type == null || listFieldKey == null ? null
                : type.getProperty(listFieldKey.substring(listFieldKey.lastIndexOf('.') + 1));
        return sub instanceof FieldProp ? ((FieldProp) sub).getClientType() : null;
    }
}
