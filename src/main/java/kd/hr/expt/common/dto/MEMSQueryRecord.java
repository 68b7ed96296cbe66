/*
 * Tracks what a query has already fetched: a map of found fields, a map from String keys to sets
 * of related values, and two progress markers. The markers are volatile, so a change made by one
 * thread is seen by others. The two maps are plain fields whose thread safety depends on the map
 * instances handed to the setters.
 */
package kd.hr.expt.common.dto;

import java.util.Map;
import java.util.Set;

/**
 *
 * 记录查询器已查询结果的信息
 */
public class MEMSQueryRecord {

    // 记录已查询到的字段
    private Map<String,String> fieldMap;

    // 存放子实体间的关联关系
    private Map<String,Set<Object>> childRelateValus;

    // 是否主实体已经查询完毕
    private volatile boolean mainEntityHasFinished;

    // 当前处理中的子实体标识
    private volatile String currentChildEnitytId;


    public Map<String, String> getFieldMap() {
        return fieldMap;
    }

    public void setFieldMap(Map<String, String> fieldMap) {
        this.fieldMap = fieldMap;
    }

    public Map<String, Set<Object>> getChildRelateValus() {
        return childRelateValus;
    }

    public void setChildRelateValus(Map<String, Set<Object>> childRelateValus) {
        this.childRelateValus = childRelateValus;
    }

    public boolean isMainEntityHasFinished() {
        return mainEntityHasFinished;
    }

    public void setMainEntityHasFinished(boolean mainEntityHasFinished) {
        this.mainEntityHasFinished = mainEntityHasFinished;
    }

    public String getCurrentChildEnitytId() {
        return currentChildEnitytId;
    }

    public void setCurrentChildEnitytId(String currentChildEnitytId) {
        this.currentChildEnitytId = currentChildEnitytId;
    }
}
