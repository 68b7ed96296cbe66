// Stand-in for the host platform (kd.bos): number precision of list rows, from the scale of the row type's DecimalProp.
package kd.bos.entity;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.property.DecimalProp;

public class NumberFormatProvider {

    public NumberPrecision getFormatPrecision(String fieldKey, DynamicObject row) {
        Object prop = row.getDynamicObjectType().getProperty(fieldKey);
        Object value = row.get(fieldKey);
        if (!(prop instanceof DecimalProp) || !(value instanceof Number)) {
            return null;
        }
        int scale = ((DecimalProp) prop).getScale();
        return new NumberPrecision(new BigDecimal(value.toString()).setScale(scale, RoundingMode.HALF_UP), scale);
    }
}
