/*
 * Per-file state when several entities are exported to several worksheets of one workbook.
 * Entities and sub-entities are mapped to sheet names, and a sheet name in turn keys the sheet
 * object, the last written row index and the column count. A writer resolves an entity id to its
 * sheet name, then uses that name in the other maps. Only the column-count map is created here;
 * the other four maps stay null until their setters are called.
 */
package kd.hr.expt.common.dto;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * @Description 多实体多工作表导出的写入线程上下文
 */
public class WriteDataByMEMSContext extends WriteDataByTplContext {

    // 工作表名称 - 工作表
    private Map<String, SXSSFSheet> sheetMap;
    // 实体id - 工作表名称
    private Map<String, String> entitySheetMap;
    // 子实体id - 工作表名称
    private Map<String, String> sheetNameMap;
    // 工作表名称 - 已写入的最后一行下标
    private Map<String, Integer> sheetCurrentWriteRowIndexMap;
    // 工作表名称 - 列数
    private Map<String, Integer> sheetColumCountMap = new HashMap<>(16);

    public Map<String, SXSSFSheet> getSheetMap() {
        return sheetMap;
    }

    public void setSheetMap(Map<String, SXSSFSheet> sheetMap) {
        this.sheetMap = sheetMap;
    }

    public Map<String, String> getEntitySheetMap() {
        return entitySheetMap;
    }

    public void setEntitySheetMap(Map<String, String> entitySheetMap) {
        this.entitySheetMap = entitySheetMap;
    }

    public Map<String, String> getSheetNameMap() {
        return sheetNameMap;
    }

    public void setSheetNameMap(Map<String, String> sheetNameMap) {
        this.sheetNameMap = sheetNameMap;
    }

    public Map<String, Integer> getSheetCurrentWriteRowIndexMap() {
        return sheetCurrentWriteRowIndexMap;
    }

    public void setSheetCurrentWriteRowIndexMap(Map<String, Integer> sheetCurrentWriteRowIndexMap) {
        this.sheetCurrentWriteRowIndexMap = sheetCurrentWriteRowIndexMap;
    }

    public Map<String, Integer> getSheetColumCountMap() {
        // Returns the live map, so column counts put by a caller are seen by every later reader of
        // this context.
        return sheetColumCountMap;
    }

    public void setSheetColumCountMap(Map<String, Integer> sheetColumCountMap) {
        this.sheetColumCountMap = sheetColumCountMap;
    }
}
