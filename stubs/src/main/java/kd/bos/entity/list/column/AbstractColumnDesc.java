// Stand-in for the host platform (kd.bos): cell formatter of a list column.
package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.format.FormatObject;

public abstract class AbstractColumnDesc {
    protected FormatObject userFormat;

    // 列表显示的值：数值 {原值, 格式化值}、日期 {格式化值, 原值}，其他为原值
    public abstract Object getValue(DynamicObject row);

    public void setUserFormat(FormatObject format) {
        userFormat = format;
    }
}
