// Stand-in for the host platform (kd.bos): display items of a flex field (its value is an object with one property per dimension).
package kd.bos.form.flex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FlexProp;

public class FlexValueFormatUtils {
    public static Object getListDisplayValue(DynamicObject row, FlexProp prop, String basePropKey) {
        Object value = row.get(basePropKey == null || basePropKey.isEmpty() ? prop.getName() : basePropKey);
        if (!(value instanceof DynamicObject)) {
            return value == null ? Collections.emptyList() : List.of(Map.of("alias", String.valueOf(value)));
        }
        DynamicObject flex = (DynamicObject) value;
        List<Map<String, Object>> items = new ArrayList<>();
        for (IDataEntityProperty p : flex.getDataEntityType().getProperties()) {
            Object v = "id".equals(p.getName()) ? null : flex.get(p.getName());
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).get("name");
            }
            if (v != null) {
                items.add(Map.of("alias", String.valueOf(v)));
            }
        }
        return items;
    }
}
