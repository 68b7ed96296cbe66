// Stand-in for the host platform (kd.bos): date / date-time column; values are {text, raw}.
package kd.bos.entity.list.column;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DateProp;

public class DateTimeColumnDesc extends ColumnDesc {

    public DateTimeColumnDesc(String path, IDataEntityProperty fieldProp) {
        super(path, fieldProp);
    }

    @Override
    public Object getValue(DynamicObject row) {
        Object v = super.getValue(row);
        String pattern = getFieldProp() instanceof DateProp ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
        return v instanceof Date ? new Object[]{new SimpleDateFormat(pattern).format((Date) v), v} : v;
    }
}
