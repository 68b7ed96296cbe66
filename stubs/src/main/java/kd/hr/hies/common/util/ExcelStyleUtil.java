// Stand-in for the HR module kd.hr.hies: style sets of export workbooks.
package kd.hr.hies.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.business.export.ExportSheetStyle;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public final class ExcelStyleUtil {
    private ExcelStyleUtil() {
    }

    /** 列表导出表头样式：加粗、灰底、细边框、居中 */
    public static CellStyle getByListExportCellStyle(SXSSFWorkbook wb) {
        CellStyle style = new ExportSheetStyle(wb, null).getTitleStyle("center");
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        return style;
    }

    public static ExportSheetStyle getByListExportSheetStyle(DynamicObject tpl, SXSSFWorkbook wb) {
        return new ExportSheetStyle(wb, tpl);
    }

    public static ExportSheetStyle getExportSheetStyle(DynamicObject tpl, SXSSFWorkbook wb) {
        return new ExportSheetStyle(wb, tpl);
    }
}
