/*
 * Carries one batch of list-query results as a platform QueryResult together with a map from field
 * name to ListField for the columns that were fetched. Both fields start null and are filled only
 * through the setters.
 */
package kd.hr.expt.common.dto;

import java.util.Map;

import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryResult;

/**
 * @Description 列表导出单据对象传递实体类
 */
public class ListExportBillData extends BaseExportBillData{

    private static final long serialVersionUID = -8071562263044652866L;

    // 从数据库里面取出来的单据集合
    private QueryResult rows;

    // 字段名与列表字段标识集合,数据查出来是以字段名为key，字段名和列表标识为value的集合
    //这里面包含的字段表示取出来的字段
    private Map<String, ListField> fieldMapping;

    public QueryResult getRows() {
        return rows;
    }

    public void setRows(QueryResult rows) {
        this.rows = rows;
    }

    public Map<String, ListField> getFieldMapping() {
        return fieldMapping;
    }

    public void setFieldMapping(Map<String, ListField> fieldMapping) {
        this.fieldMapping = fieldMapping;
    }
}
