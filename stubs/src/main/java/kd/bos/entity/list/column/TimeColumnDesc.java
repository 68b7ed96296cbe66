// Stand-in for the host platform (kd.bos): time-of-day column; values are {raw, seconds of the day}.
package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class TimeColumnDesc extends ColumnDesc {

    public TimeColumnDesc(String path, IDataEntityProperty fieldProp) {
        super(path, fieldProp);
    }

    @Override
    public Object getValue(DynamicObject row) {
        Object v = super.getValue(row);
        return v instanceof Number ? new Object[]{v, ((Number) v).intValue()} : v;
    }
}
