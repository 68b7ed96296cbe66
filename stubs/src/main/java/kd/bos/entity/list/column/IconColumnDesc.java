// Stand-in for the host platform (kd.bos): icon column.
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class IconColumnDesc extends ColumnDesc {

    public IconColumnDesc(String path, IDataEntityProperty fieldProp) {
        super(path, fieldProp);
    }
}
