// Stand-in for the host platform (kd.bos): amount column.
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class AmountColumnDesc extends DecimalColumnDesc {

    public AmountColumnDesc(String path, IDataEntityProperty fieldProp) {
        super(path, fieldProp);
    }
}
