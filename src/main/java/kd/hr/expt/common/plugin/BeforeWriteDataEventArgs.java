/*
 * Gives the beforeWriteData hook the rows about to be written to Excel, in template form or list
 * form, along with field captions, each entity group's start column, the sheet style and row
 * primary keys. Every field is a plain reference, null until set, so a plugin that changes a list
 * or map it receives changes what the caller still holds.
 */
package kd.hr.expt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.KeyValue;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.hies.business.excel.SheetStyle;
import kd.sdk.annotation.SdkPublic;

/**
 * 写入数据到Excel之前事件参数
 */
@SdkPublic(scriptName = "写入数据到Excel之前事件参数")
public class BeforeWriteDataEventArgs extends ExportBaseEventArgs {

    private static final long serialVersionUID = 7970925127186423246L;

    /** 存放模板导出数据  **/
    private List<Map<Integer, Map<String, Object>>> tplDataRows;

    /** 存放列表导出数据  **/
    private List<List<Object>> listDataRows;

    /** 字段实体和字段标题  **/
    private List<KeyValue> fieldCaptions;

    /** 各子实体组写入起始列 **/
    private Map<String, Integer> entityIdStartIndex;

    /** excel样式  **/
    private SheetStyle sheetStyle;

    /** 数据主键id  **/
    private Map<Integer, Map<String, Object>> rowDataPkIds;


    public BeforeWriteDataEventArgs(ExportContext context) {
        super(context);
    }

    public List<Map<Integer, Map<String, Object>>> getTplDataRows() {
        return tplDataRows;
    }

    /**
     * Each list element maps an integer key to a field-keyed value map, a different shape from the
     * nested lists taken by setListDataRows.
     */
    public void setTplDataRows(List<Map<Integer, Map<String, Object>>> tplDataRows) {
        this.tplDataRows = tplDataRows;
    }

    public List<List<Object>> getListDataRows() {
        return listDataRows;
    }

    public void setListDataRows(List<List<Object>> listDataRows) {
        this.listDataRows = listDataRows;
    }

    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }

    public void setFieldCaptions(List<KeyValue> fieldCaptions) {
        this.fieldCaptions = fieldCaptions;
    }

    public Map<String, Integer> getEntityIdStartIndex() {
        return entityIdStartIndex;
    }

    /**
     * Maps an entity id string to the integer start column of its group; the map is kept exactly
     * as passed.
     */
    public void setEntityIdStartIndex(Map<String, Integer> entityIdStartIndex) {
        this.entityIdStartIndex = entityIdStartIndex;
    }

    public SheetStyle getSheetStyle() {
        return sheetStyle;
    }

    public void setSheetStyle(SheetStyle sheetStyle) {
        this.sheetStyle = sheetStyle;
    }

    public Map<Integer, Map<String, Object>> getRowDataPkIds() {
        return rowDataPkIds;
    }

    /**
     * Keyed by an integer, each value being a map of string keys to primary key objects, stored
     * without copying.
     */
    public void setRowDataPkIds(Map<Integer, Map<String, Object>> rowDataPkIds) {
        this.rowDataPkIds = rowDataPkIds;
    }
}
