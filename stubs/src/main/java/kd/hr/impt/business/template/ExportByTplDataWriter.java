// Stand-in for the HR module kd.hr.impt: writes converted template rows ({col, val, style, isNumber}) into a sheet.
package kd.hr.impt.business.template;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

public class ExportByTplDataWriter {
    private final SXSSFSheet sheet;
    private final List<Map<Integer, Map<String, Object>>> dataRows;

    public ExportByTplDataWriter(SXSSFSheet sheet, List<Map<Integer, Map<String, Object>>> dataRows) {
        this.sheet = sheet;
        this.dataRows = dataRows;
    }

    /** 写在 lastRowIndex（已写的最后一行，表头或上一批数据）之后，返回写入的最后一行的索引 */
    public int write(int lastRowIndex) {
        int rowIndex = lastRowIndex;
        for (Map<Integer, Map<String, Object>> rowData : dataRows) {
            rowIndex++;
            SXSSFRow row = sheet.getRow(rowIndex);
            if (row == null) {
                row = sheet.createRow(rowIndex);
            }
            for (Map.Entry<Integer, Map<String, Object>> entry : rowData.entrySet()) {
                Map<String, Object> cellData = entry.getValue();
                if (cellData == null) {
                    continue;
                }
                Object col = cellData.get("col");
                SXSSFCell cell = row.createCell(col instanceof Integer ? (Integer) col : entry.getKey());
                Object style = cellData.get("style");
                if (style instanceof CellStyle) {
                    cell.setCellStyle((CellStyle) style);
                }
                setValue(cell, cellData.get("val"), "Y".equals(cellData.get("isNumber")));
            }
        }
        return rowIndex;
    }

    private static void setValue(SXSSFCell cell, Object val, boolean isNumber) {
        if (val == null) {
            return;
        }
        if (val instanceof Number) {
            cell.setCellValue(((Number) val).doubleValue());
            return;
        }
        String text = val.toString();
        if (isNumber && !text.isEmpty()) {
            try {
                cell.setCellValue(new BigDecimal(text.replace(",", "")).doubleValue());
                return;
            } catch (NumberFormatException e) {
                // 非数字按文本写入
            }
        }
        cell.setCellValue(text);
    }
}
