/*
 * Carries one generated DynamicObject plus a separate String-keyed map of extra values, so values
 * not stored in the object travel with it in the same package.
 */
package kd.hr.expt.common.dto;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 单体单列表数据包
 */
public class SingleExportBillData extends BaseExportBillData{
    private static final long serialVersionUID = -4395186627115718608L;

    // 生成的单据数据
    private DynamicObject data;

    /**
     * Null until setHrVirtualFieldVal is called; kept apart from data rather than written into the
     * DynamicObject.
     */
    private Map<String,Object> hrVirtualFieldVal;

    public DynamicObject getData() {
        return data;
    }

    public void setData(DynamicObject data) {
        this.data = data;
    }

    public Map<String, Object> getHrVirtualFieldVal() {
        return hrVirtualFieldVal;
    }

    public void setHrVirtualFieldVal(Map<String, Object> hrVirtualFieldVal) {
        this.hrVirtualFieldVal = hrVirtualFieldVal;
    }
}
