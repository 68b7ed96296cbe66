/*
 * Writes one batch of converted list rows into the streaming sheet, below the header or the
 * previous batch. Leaf columns are recovered by flattening the header captions. Each value is
 * written as a number, a date or text, with a style looked up by entity name and column key. The
 * reached row index is saved in the context after every row, so repeated write calls append.
 */
package kd.hr.expt.business.template;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.list.ListColumnType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.expt.common.dto.WriteDataByListContext;
import kd.hr.hies.business.export.ExportSheetStyle;

import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * 单据列表导出，将转换后的数据行写入Excel
 */
public class ExportByListDataWriter {
    private static final Log log = LogFactory.getLog(ExportByListDataWriter.class);
    // 数值列的列类型
    private static final int NumberColType = 2;

    private List<List<Object>> dataRows;
    private WriteDataByListContext context;

    public ExportByListDataWriter(List<List<Object>> dataRows, WriteDataByListContext context) {
        this.dataRows = dataRows;
        this.context = context;
    }

    /**
     * A null or empty batch writes nothing and leaves the stored row index unchanged.
     */
    public void write() {
        if (dataRows == null || dataRows.isEmpty()) {
            return;
        }
        // 与表头的叶子列一一对应
        List<KeyValue> columns = new ArrayList<>();
        collectColumns(context.getFieldCaptions(), columns);
        String entityName = context.getExportStart().getExportContext().getMainEntityType().getName();
        ExportSheetStyle styles = context.getStyles();
        ExportByListHeaderWriter headerWriter = new ExportByListHeaderWriter(context);
        SXSSFSheet sheet = context.getSheet();
        // 从表头（或上一批数据）的下一行开始写
        int r = Math.max(context.getCurrentWriteRowIndex(), sheet.getLastRowNum());
        // r starts at the larger of the stored index and the sheet's last row and is incremented
        // before each row: with both at 1, the first data row goes to row 2.
        for (List<Object> dataRow : dataRows) {
            SXSSFRow row = headerWriter.getRow(sheet, ++r);
            for (int c = 0; c < dataRow.size(); c++) {
                Object value = dataRow.get(c);
                // A null value leaves no cell in that column.
                if (value == null) {
                    continue;
                }
                // Data columns beyond the flattened header use their index as style key.
                KeyValue col = c < columns.size() ? columns.get(c) : null;
                String key = col == null ? String.valueOf(c) : col.key;
                SXSSFCell cell = row.createCell(c);
                // toPlainString keeps BigDecimal out of exponent notation, so 1E+3 becomes "1000",
                // and this text also drives the number format.
                String text = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
                // Parsable numbers are written as doubles with a decimal style and dates as dates;
                // everything else, including numbers rejected as too long, is written as text.
                BigDecimal number = toNumber(value, text, isNumberColumn(col));
                if (number != null) {
                    cell.setCellValue(number.doubleValue());
                    cell.setCellStyle(styles.getContentDecimalStyle(entityName, key, numberFormat(text, number)));
                } else if (value instanceof Date) {
                    cell.setCellValue((Date) value);
                    cell.setCellStyle(styles.getContentDatetimeStyle(entityName, key));
                } else {
                    cell.setCellValue(text);
                    cell.setCellStyle(styles.getContentTextStyle(entityName, key));
                }
            }
            context.setCurrentWriteRowIndex(r);
        }
        log.info("ExportByListDataWriter_write rows=" + dataRows.size() + ",lastRowIndex=" + r);
    }

    /**
     * 按表头的布局展开叶子列：合并列、动态文本列各占一列，分组展开其子列
     */
    @SuppressWarnings("unchecked")
    private static void collectColumns(List<KeyValue> captions, List<KeyValue> columns) {
        for (KeyValue kv : captions) {
            // A caption is a leaf when its value is not a KeyValue, or when its first extend entry
            // marks a merged column or a dynamic text list. Otherwise its value is a KeyValue
            // whose own value holds child captions, expanded depth-first in order.
            if (!(kv.value instanceof KeyValue) || (kv.extend != null
                    && (((Integer) kv.extend[0]).intValue() == ListColumnType.MergeColumn.getValue()
                    || ((Integer) kv.extend[0]).intValue() == ListColumnType.DynamicTextList.getValue()))) {
                columns.add(kv);
            } else {
                collectColumns((List<KeyValue>) ((KeyValue) kv.value).value, columns);
            }
        }
    }

    private static boolean isNumberColumn(KeyValue col) {
        // A column is numeric only when its first extend entry is the Integer 2; a missing or
        // empty extend array or another value means not numeric.
        return col != null && col.extend != null && col.extend.length > 0 && Integer.valueOf(NumberColType).equals(col.extend[0]);
    }

    /**
     * 数值（含格式化后的精度数值、数值列的文本）转为数字；超过15位的保持文本，避免丢失精度
     */
    private static BigDecimal toNumber(Object value, String text, boolean numberColumn) {
        // Strings count only in a number column; any other type returns null and falls to the date
        // or text branch.
        if (!(value instanceof Number || value instanceof NumberPrecision || numberColumn && value instanceof String)) {
            return null;
        }
        try {
            // Thousands separators and outer spaces are removed first, so "1,234.50" parses to
            // 1234.50; text that still fails to parse stays text.
            BigDecimal number = new BigDecimal(text.replace(",", "").trim());
            return ExportByListConvertWriteData.isDecimalTooBig(number.toPlainString()) ? null : number;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 按显示的小数位数、千分位生成数值格式
     */
    private static String numberFormat(String text, BigDecimal number) {
        // The format mirrors the shown text: "1,234.50" gives "#,##0.00" and "9500" gives "0"; a
        // negative scale, as from "1E+3", counts as no decimals.
        String format = text.contains(",") ? "#,##0" : "0";
        int scale = Math.max(number.scale(), 0);
        return scale == 0 ? format : format + "." + "0".repeat(scale);
    }
}
