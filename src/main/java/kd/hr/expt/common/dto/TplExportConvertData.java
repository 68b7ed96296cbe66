/*
 * Holds one converted batch of template-export rows, along with the pk ids behind each row, the
 * bill count of the batch and a sheet name.
 */
package kd.hr.expt.common.dto;

import java.util.List;
import java.util.Map;

/**
 * @Description 模板导出vo转换数据包实体
 */
public class TplExportConvertData extends BaseExportBillData{
    private static final long serialVersionUID = -8071562263044652866L;
    
// 经过转换处理后待写入excel的数据行
    private List<Map<Integer, Map<String,Object>>> dataRows;

    // 记录每一行所对应的pkid
    private Map<Integer, Map<String,Object>> rowDataPkIds;

    //该批次导出条数
    private int billDataCount;

    // sheet页切换标志
    private String sheetName;


    /**
     * Each row is a map keyed by Integer rather than a positional list as in
     * ListExportConvertData, so a row may lack some indexes; the getter returns the live list.
     */
    public List<Map<Integer, Map<String, Object>>> getDataRows() {
        return dataRows;
    }

    public void setDataRows(List<Map<Integer, Map<String, Object>>> dataRows) {
        this.dataRows = dataRows;
    }

    public String getSheetName() {
        return sheetName;
    }

    /**
     * Stored as given, with no check for null or empty names.
     */
    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public int getBillDataCount() {
        return billDataCount;
    }

    public void setBillDataCount(int billDataCount) {
        this.billDataCount = billDataCount;
    }

    public Map<Integer, Map<String, Object>> getRowDataPkIds() {
        return rowDataPkIds;
    }

    public void setRowDataPkIds(Map<Integer, Map<String, Object>> rowDataPkIds) {
        this.rowDataPkIds = rowDataPkIds;
    }
}
