/*
 * Demonstrates a template export that adds two columns. Before headers are built, it appends the
 * controlFlag and cusfield fields to each header format and shifts the formats that follow right
 * by two. After the query, it adds a suffix to each record's number. Before writing, it replaces
 * the value of every cell whose column is 2 with "777". DemoDynamicExportByTplPlugin registers
 * this plugin when user plugins load.
 */
package kd.hr.expt.formplugin.plugindemo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;

/**
 * 通过模板导出的demo
 */
@ExcludeFromJacocoGeneratedReport
public class DemoExportByTplPlugin extends HRDataBaseList implements HRExportPlugin {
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
        HRExportPlugin.super.beforeCreateHeaderColumn(args);
        List<ExportHeaderWriterFormat> headerWriterFormats = args.getHeaderWriterFormats();
        headerWriterFormats.forEach(x->{
            // Two fields are added here, so each following header format must start two columns
            // later to avoid overlapping them; if the number of added fields changes, the offset
            // of 2 below must change with it.
            x.getFields().add(CONTROL_FLAG);
            x.getFields().add(CUS_FIELD);
            // A format whose next list is null or empty has nothing to shift.
            if (CollectionUtils.isNotEmpty(x.getNext())) {
                x.getNext().forEach(n ->
                        n.setStartColNumber(n.getStartColNumber()+2)
                );
            }
        });



    }
    @Override
    public void afterQueryData(AfterQueryDataEventArgs args) {
        HRExportPlugin.super.afterQueryData(args);
        List<DynamicObject> dataList = args.getDataList();
        for (DynamicObject dynamicObject : dataList) {
            // A null number becomes "null_777" through concatenation.
            String number = dynamicObject.getString("number");
            dynamicObject.set("number", number + "_777");
        }
    }

    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        HRExportPlugin.super.beforeWriteData(args);
        List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();
        for (Map<Integer, Map<String, Object>> row : tplDataRows) {
            Iterator<Map.Entry<Integer, Map<String, Object>>> iterator = row.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<Integer, Map<String, Object>> next = iterator.next();
                Map<String, Object> map = next.getValue();
                // Each cell map must hold an Integer under "col"; equals compares it with the
                // boxed 2.
                Integer seq = (Integer)map.get("col");
                if(seq.equals(2)){
                    map.put("val","777");
                }
            }
        }
    }
}
