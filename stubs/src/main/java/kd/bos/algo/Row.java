// Stand-in for the host platform (kd.bos): one row of a DataSet, values by position or selected name/alias.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject data;

    // stand-in: rows are made by DataSet over query rows
    public Row(DynamicObject data) {
        this.data = data;
    }

    public Object get(int index) {
        return data.get(index);
    }

    public Object get(String field) {
        return data.get(field);
    }
}
