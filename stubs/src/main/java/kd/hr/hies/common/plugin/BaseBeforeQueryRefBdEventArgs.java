// Stand-in for the HR module kd.hr.hies: args of the "before query F7 basedata" plug-in event.
package kd.hr.hies.common.plugin;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;

public class BaseBeforeQueryRefBdEventArgs implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String extParams;
    private final ConcurrentHashMap<String, Object> customParams;
    private String entityId;
    private String fieldId;
    private String baseDataName;
    private transient QFilter[] filters;
    private Set<String> selectFields;

    public BaseBeforeQueryRefBdEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        this.extParams = extParams;
        this.customParams = customParams;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public void setBaseDataName(String baseDataName) {
        this.baseDataName = baseDataName;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public void setSelectFields(Set<String> selectFields) {
        this.selectFields = selectFields;
    }
}
