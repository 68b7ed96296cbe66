// Stand-in for the host platform (kd.bos): check-box column, shown as a tick (style 0, no O/X titles).
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BooleanColumnDesc extends ColumnDesc {

    public BooleanColumnDesc(String path, IDataEntityProperty fieldProp) {
        super(path, fieldProp);
    }

    public long getCheckBoxItemShowStyle() {
        return 0L;
    }

    public Object getOTitle() {
        return null;
    }

    public Object getXTitle() {
        return null;
    }
}
