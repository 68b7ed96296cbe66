/*
 * Per-file state for single-entity template export: one worksheet, the main entity's sheet name,
 * the index of the last written row and the column count, plus the per-entity column layouts
 * inherited from WriteDataByTplContext. Unlike the multi-sheet context, these are plain fields
 * because only one sheet receives data.
 */
package kd.hr.expt.common.dto;

import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * @Description 单实体导出的写入线程上下文
 */
public class WriteDataBySEContext extends WriteDataByTplContext {

    // 数据工作表
    private SXSSFSheet sheet;
    // 主实体工作表名称
    private String mainEntitySheetName;
    // 已写入的最后一行下标
    private int currentWriteRowIndex;
    // 列数
    private int columCount;

    public SXSSFSheet getSheet() {
        return sheet;
    }

    public void setSheet(SXSSFSheet sheet) {
        this.sheet = sheet;
    }

    public String getMainEntitySheetName() {
        return mainEntitySheetName;
    }

    public void setMainEntitySheetName(String mainEntitySheetName) {
        this.mainEntitySheetName = mainEntitySheetName;
    }

    public int getCurrentWriteRowIndex() {
        return currentWriteRowIndex;
    }

    public void setCurrentWriteRowIndex(int currentWriteRowIndex) {
        this.currentWriteRowIndex = currentWriteRowIndex;
    }

    public int getColumCount() {
        return columCount;
    }

    public void setColumCount(int columCount) {
        this.columCount = columCount;
    }
}
