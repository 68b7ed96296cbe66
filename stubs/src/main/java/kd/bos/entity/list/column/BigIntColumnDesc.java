// Stand-in for the host platform (kd.bos): big-integer column.
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BigIntColumnDesc extends NumberColumnDesc {

    public BigIntColumnDesc(String path, IDataEntityProperty fieldProp) {
        super(path, fieldProp);
    }
}
