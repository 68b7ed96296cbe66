/*
 * Bundles the inputs of an export query: a set of fields to select, a sort string, an array of
 * platform QFilter objects and a list of strings holding filters as JSON. State is set through the
 * constructor or setters with no checks, so nulls are kept as given.
 */
package kd.hr.expt.common.dto;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * @Description 导出需要的信息类
 */
public class ExportConditionParam {

    private Set<String> selectFields; // 查询字段集合
    private String orderby; // 排序字段
    /**
     * Skipped by both Jackson and fastjson when serialized, so a JSON copy carries no QFilter
     * objects; qFiltersJson has no such mark.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private QFilter[] qFilters;

    private List<String> qFiltersJson;

    /**
     * Keeps the given references without copying them, and qFiltersJson stays null until its
     * setter is called.
     */
    public ExportConditionParam(Set<String> selectFields, String orderby, QFilter[] qFilters) {
        this.selectFields = selectFields;
        this.orderby = orderby;
        this.qFilters = qFilters;
    }

    public Set<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(Set<String> selectFields) {
        this.selectFields = selectFields;
    }

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }

    public QFilter[] getqFilters() {
        return qFilters;
    }

    public void setqFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }

    public List<String> getqFiltersJson() {
        return qFiltersJson;
    }

    public void setqFiltersJson(List<String> qFiltersJson) {
        this.qFiltersJson = qFiltersJson;
    }
}
