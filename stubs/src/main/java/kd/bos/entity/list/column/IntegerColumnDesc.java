// Stand-in for the host platform (kd.bos): integer column.
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class IntegerColumnDesc extends NumberColumnDesc {

    public IntegerColumnDesc(String path, IDataEntityProperty fieldProp) {
        super(path, fieldProp);
    }
}
