// Stand-in for the host platform (kd.bos): voucher-number column.
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class VoucherNoColumnDesc extends ColumnDesc {

    public VoucherNoColumnDesc(String path, IDataEntityProperty fieldProp) {
        super(path, fieldProp);
    }
}
