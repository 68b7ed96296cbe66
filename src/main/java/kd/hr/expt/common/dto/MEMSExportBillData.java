/*
 * Wraps one generated DynamicObject as a BaseExportBillData subtype that adds only this field, so
 * it can be passed wherever the base package type is expected.
 */
package kd.hr.expt.common.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 单体多列表数据包
 */
public class MEMSExportBillData extends BaseExportBillData{
    private static final long serialVersionUID = 8051352877529492687L;

    // 生成的单据数据
    private DynamicObject data;

    public DynamicObject getData() {
        return data;
    }

    public void setData(DynamicObject data) {
        this.data = data;
    }
}
