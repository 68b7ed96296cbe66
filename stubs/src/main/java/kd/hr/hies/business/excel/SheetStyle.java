// Stand-in for the HR module kd.hr.hies: style factory handed to export plug-ins (new styles on the export workbook).
package kd.hr.hies.business.excel;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class SheetStyle {
    private final SXSSFWorkbook wb;

    public SheetStyle(SXSSFWorkbook wb) {
        this.wb = wb;
    }

    /** 新建样式；copyBase 为 true 时复制 base 的格式 */
    public CellStyle buildNewStyle(CellStyle base, boolean copyBase) {
        CellStyle style = wb.createCellStyle();
        if (copyBase && base != null) {
            style.cloneStyleFrom(base);
        }
        return style;
    }

    public CellStyle buildNewStyle4DecimalFormat(CellStyle base, boolean copyBase, int scale) {
        CellStyle style = buildNewStyle(base, copyBase);
        style.setDataFormat(wb.createDataFormat().getFormat(scale > 0 ? "#,##0." + "0".repeat(scale) : "#,##0"));
        return style;
    }
}
