// Stand-in for the host platform (kd.bos): multi-select base-data column.
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MulBaseDataColumnDesc extends BaseDataColumnDesc {

    public MulBaseDataColumnDesc(String path, IDataEntityProperty fieldProp, AbstractColumnDesc columnDesc) {
        super(path, fieldProp, columnDesc);
    }
}
