// Stand-in for the host platform (kd.bos): flex (auxiliary property) column.
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FlexColumnDesc extends ColumnDesc {
    private final String basePropKey;

    public FlexColumnDesc(String path, IDataEntityProperty fieldProp, String basePropKey) {
        super(path, fieldProp);
        this.basePropKey = basePropKey;
    }

    public String getBasePropKey() {
        return basePropKey;
    }
}
