// Stand-in for the host platform (kd.bos): base class of simple field properties.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty implements ISimpleProperty {
    private boolean zeroShow;

    public String getClientType() {
        return "text";
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    // stand-in: how the example/tests build metadata
    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
