/*
 * Holds one mutable value, the entity identifier, behind a getter and setter; the fixed
 * serialVersionUID keeps serialized instances of this class and its subclasses compatible.
 */
package kd.hr.expt.common.dto;

import java.io.Serializable;

/**
 * @Description 导出队列中传递的数据包基类
 */
public class BaseExportBillData implements Serializable {
    private static final long serialVersionUID = 3418569062395081217L;

    // 数据包所属实体标识
    private String entityId;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
