/*
 * Recolours every cell of the template data rows before they are written. Each cell's style is
 * copied, the copy's fill foreground is set to red, and the copy is stored back under the same
 * "style" key.
 */
package kd.hr.expt.formplugin.plugindemo;

import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;

@ExcludeFromJacocoGeneratedReport
public class BeforeWriteDataPlugin extends HRDataBaseList implements HRExportPlugin {
    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        args.getTplDataRows().forEach(x->{
            x.forEach((key,val)->{
                CellStyle oriStyle = (CellStyle)val.get("style");
                // Colour is set on the derived style rather than on the cell's original, so this
                // code leaves the original style object unchanged.
                CellStyle style = args.getSheetStyle().buildNewStyle(oriStyle, true);
                style.setFillForegroundColor(IndexedColors.RED.getIndex());
                // 放回
                val.put("style", style);
            });
        });
    }
}
