// Stand-in for the host platform (kd.bos): base-data column: the row's referenced object formatted by an inner column.
package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BaseDataColumnDesc extends ColumnDesc {
    private final AbstractColumnDesc columnDesc;

    public BaseDataColumnDesc(String path, IDataEntityProperty fieldProp, AbstractColumnDesc columnDesc) {
        super(path, fieldProp);
        this.columnDesc = columnDesc;
    }

    public AbstractColumnDesc getColumnDesc() {
        return columnDesc;
    }

    @Override
    public Object getValue(DynamicObject row) {
        Object ref = super.getValue(row);
        return ref instanceof DynamicObject ? columnDesc.getValue((DynamicObject) ref) : null;
    }
}
