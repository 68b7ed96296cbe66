/*
 * Exposes queried export data to the afterQueryData hook in two shapes, a flat DynamicObject list
 * and a list of maps from string keys to object-keyed DynamicObject maps, plus virtual field
 * values keyed by an object and then a field string. All three start null and are plain references
 * set and read through accessors.
 */
package kd.hr.expt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.expt.common.dto.ExportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 查询数据源后事件参数
 */
@SdkPublic(scriptName = "查询数据源后事件参数")
public class AfterQueryDataEventArgs extends ExportBaseEventArgs {

    private static final long serialVersionUID = 2149435514925113329L;

    /** 列表导出数据源 **/
    private List<DynamicObject> dataList;

    /** 模板导出数据源 **/
    private List<Map<String, Map<Object, DynamicObject>>> queryDataList;

    /** 查询到的虚拟字段表达式数据 **/
    private Map<Object , Map<String, Object>> hrVirtualFieldValList;

    public AfterQueryDataEventArgs(ExportContext context) {
        super(context);
    }

    public List<DynamicObject> getDataList() {
        return dataList;
    }

    public void setDataList(List<DynamicObject> dataList) {
        this.dataList = dataList;
    }

    public List<Map<String, Map<Object, DynamicObject>>> getQueryDataList() {
        return queryDataList;
    }

    /**
     * Each outer list element maps a string key to DynamicObjects indexed by an object key; the
     * list is stored as given, without copying.
     */
    public void setQueryDataList(List<Map<String, Map<Object, DynamicObject>>> queryDataList) {
        this.queryDataList = queryDataList;
    }

    public Map<Object, Map<String, Object>> getHrVirtualFieldValList() {
        return hrVirtualFieldValList;
    }

    public void setHrVirtualFieldValList(Map<Object, Map<String, Object>> hrVirtualFieldValList) {
        this.hrVirtualFieldValList = hrVirtualFieldValList;
    }
}
