/*
 * Demonstrates export hooks for a list-based export. Before the confirm prompt, "demo" is put in
 * front of the tips and after the entity description. After the query, each record's number and
 * its property at index 1 get text suffixes. Before writing, every cell in template column 5 gets
 * one shared style, derived from the first row's column-5 style, and a fixed value.
 */
package kd.hr.expt.formplugin.plugindemo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.BeforeQueryPrimaryKeysEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

import org.apache.poi.ss.usermodel.CellStyle;

/**
 * 通过列表导出的demo
 */
@ExcludeFromJacocoGeneratedReport
public class DemoExportByListPlugin extends HRDataBaseList implements HRExportPlugin {
    public final static String ENTITY_NAME = "jnc_course";
    public final static String ENTITY_FIELD = "textfield";
    public final static String CUS_FIELD = "cusfield";
    public final static String CONTROL_FLAG = "controlFlag";

    @Override
    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
        HRExportPlugin.super.beforeShowConfirmMessage(args);
        args.setTips("demo"+args.getTips());
        args.setEntityNameDesc(args.getEntityNameDesc() + "demo");
    }

    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        args.getFieldCaptions();
    }

    @Override
    public void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs args) {
        HRExportPlugin.super.beforeQueryPrimaryKeys(args);
    }

    @Override
    public void afterQueryData(AfterQueryDataEventArgs args) {
        HRExportPlugin.super.afterQueryData(args);
        List<DynamicObject> dataList = args.getDataList();
        for (DynamicObject dynamicObject : dataList) {
            // Concatenation turns a null number into "null_777"; the suffix is written onto the
            // queried objects themselves.
            String number = dynamicObject.getString("number");
            dynamicObject.set("number", number + "_777");
            // Index 1 addresses the property at that position in the object's type, whatever it
            // is; its value becomes text through concatenation, e.g. 42 becomes "42_999".
            dynamicObject.set(1,dynamicObject.get(1)+"_999");
        }
    }

    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        HRExportPlugin.super.beforeWriteData(args);
        List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();
        // With no rows there is nothing to restyle, and get(0) below needs at least one row.
        if (CollectionUtils.isEmpty(tplDataRows)){
            return;
        }
        // The style template comes only from the cell keyed 5 in the first row; if that row has no
        // such key, no row is changed.
        Map<Integer, Map<String, Object>> firstRowDataMap = tplDataRows.get(0);
        Map<String, Object> colDataMap = firstRowDataMap.get(5);
        if (colDataMap == null){
            return;
        }
        CellStyle oriStyle = (CellStyle)colDataMap.get("style");
        // The style is built once and reused for all matching cells, so every column-5 cell gets
        // the same style object.
        CellStyle newStyle = args.getSheetStyle().buildNewStyle4DecimalFormat(oriStyle, true, 3);
        for (Map<Integer, Map<String, Object>> tplDataRow : tplDataRows) {
            for(Map.Entry<Integer, Map<String, Object>> integerMapEntry : tplDataRow.entrySet()){
                Map<String, Object> colMap = integerMapEntry.getValue();
                // Cells are matched by their "col" entry, not by the map key used above; a cell
                // whose col is 5 gets the shared style and a fixed text value.
                if(colMap.get("col").equals(5)){
                    colMap.put("style", newStyle);
                    colMap.put("val","-111222333.1415");
                }
            }
        }
    }
}
