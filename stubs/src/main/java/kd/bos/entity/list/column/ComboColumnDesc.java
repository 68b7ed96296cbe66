// Stand-in for the host platform (kd.bos): drop-down column (value = option value).
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.ComboProp;

public class ComboColumnDesc extends ColumnDesc {

    public ComboColumnDesc(String path, IDataEntityProperty fieldProp) {
        super(path, fieldProp);
    }

    public ComboProp getComboProp() {
        return (ComboProp) getFieldProp();
    }
}
