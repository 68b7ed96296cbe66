/*
 * Carries rows for several entities in one package, as a map from a String key to an array of
 * DynamicObject rows; the map is null until set.
 */
package kd.hr.expt.common.dto;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 多体单列表数据包
 */
public class MESSExportBillData extends BaseExportBillData{
    private static final long serialVersionUID = 6035720097071160756L;

    // 实体标识：实体中的一行数据
    private Map<String,DynamicObject[]> entityData;

    public Map<String, DynamicObject[]> getEntityData() {
        return entityData;
    }

    public void setEntityData(Map<String, DynamicObject[]> entityData) {
        this.entityData = entityData;
    }
}
