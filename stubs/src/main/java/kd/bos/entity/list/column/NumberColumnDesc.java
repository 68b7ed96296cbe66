// Stand-in for the host platform (kd.bos): numeric column; values are {raw, text with the field's decimals}.
package kd.bos.entity.list.column;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DecimalProp;

public class NumberColumnDesc extends ColumnDesc {

    public NumberColumnDesc(String path, IDataEntityProperty fieldProp) {
        super(path, fieldProp);
    }

    @Override
    public Object getValue(DynamicObject row) {
        Object v = super.getValue(row);
        return v == null ? null : formatCell(row, v, true);
    }

    public Object formatCell(DynamicObject row, Object value, boolean flag) {
        int scale = getFieldProp() instanceof DecimalProp ? ((DecimalProp) getFieldProp()).getScale() : 0;
        return new Object[]{value, new BigDecimal(value.toString()).setScale(scale, RoundingMode.HALF_UP).toPlainString()};
    }
}
