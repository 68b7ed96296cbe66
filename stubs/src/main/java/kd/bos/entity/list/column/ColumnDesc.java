// Stand-in for the host platform (kd.bos): column formatter bound to one field; reads the row's property "path".
package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ColumnDesc extends AbstractColumnDesc {
    private final String path;
    private final IDataEntityProperty fieldProp;

    // stand-in: made by ListField.getColumnDesc
    public ColumnDesc(String path, IDataEntityProperty fieldProp) {
        this.path = path;
        this.fieldProp = fieldProp;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return fieldProp;
    }

    @Override
    public Object getValue(DynamicObject row) {
        Object v = row == null ? null : row.get(path);
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v;
    }
}
