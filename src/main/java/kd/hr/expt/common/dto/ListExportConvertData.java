/*
 * Holds one converted batch of list-export rows, where each inner list is the cell values of one
 * row. It also keeps a bill count and a map from row index to the pk ids behind that row.
 */
package kd.hr.expt.common.dto;

import java.util.List;
import java.util.Map;

/**
 * @Description 列表导出vo转换数据包实体
 */
public class ListExportConvertData extends BaseExportBillData{

    private static final long serialVersionUID = -8071562263044652866L;

// 经过转换处理后待写入excel的数据行
    private List<List<Object>> dataRows;

    /**
     * Not computed from dataRows: it holds whatever the producer sets, and is 0 if never set.
     */
    private int billDataCount;

    // 记录每一行所对应的主pkid与分录的pkid
    // 1：{"主pkid":11,"ass1":[1,2,3...]}
    private Map<Integer, Map<String,Object>> rowDataPkIds;

    public List<List<Object>> getDataRows() {
        return dataRows;
    }

    public void setDataRows(List<List<Object>> dataRows) {
        this.dataRows = dataRows;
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
