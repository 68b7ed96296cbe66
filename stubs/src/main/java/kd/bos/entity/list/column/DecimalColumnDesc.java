// Stand-in for the host platform (kd.bos): decimal column.
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DecimalColumnDesc extends NumberColumnDesc {

    public DecimalColumnDesc(String path, IDataEntityProperty fieldProp) {
        super(path, fieldProp);
    }
}
