// Stand-in for the host platform (kd.bos): text column.
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class TextColumnDesc extends ColumnDesc {

    public TextColumnDesc(String path, IDataEntityProperty fieldProp) {
        super(path, fieldProp);
    }
}
