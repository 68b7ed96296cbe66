/*
 * Writes one batch of converted template-export rows into the shared workbook as a Callable run on
 * a worker thread. It fires the beforeWriteData plugin event with the rows, their key map, a
 * SheetStyle and a map from the batch's entity id to start index 0. Then, by the template's entity
 * type, it picks the target sheet (SE and MESS use the context's single sheet, MEMS looks the
 * sheet up by name). It writes from the stored next-row index and saves the returned index back
 * for the following batch. The finished bill count, error handling and releases follow the same
 * pattern as the list writer.
 */
package kd.hr.expt.core.write;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.TplExportConvertData;
import kd.hr.expt.common.dto.WriteDataByMEMSContext;
import kd.hr.expt.common.dto.WriteDataByMESSContext;
import kd.hr.expt.common.dto.WriteDataBySEContext;
import kd.hr.expt.common.dto.WriteDataContext;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.ReflectUtil;
import kd.hr.hies.business.excel.SheetStyle;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.template.ExportByTplDataWriter;

import org.apache.poi.xssf.streaming.SXSSFSheet;

public class ExcelWriteByTplTask implements Callable<Object> {

    private static Log log = LogFactory.getLog(ExcelWriteByTplTask.class);

    private AtomicInteger childThreadMonitor;

    private WriteDataContext context;

    private WriteDataDispatcher dispatcher;

    /**
     * Converted rows for one batch, together with their entity id, sheet name, key map and bill
     * count.
     */
    private TplExportConvertData data;

    @ExcludeFromJacocoGeneratedReport
    public ExcelWriteByTplTask(TplExportConvertData data, WriteDataContext context, WriteDataDispatcher dispatcher) {
        childThreadMonitor = dispatcher.getChildThreadMonitor();
        this.context = context;
        this.dispatcher = dispatcher;
        this.data = data;
    }

    @ExcludeFromJacocoGeneratedReport
    @Override
    public Object call() throws Exception {
        childThreadMonitor.getAndIncrement();

        final long start = System.currentTimeMillis();
        ExportContext exportContext = context.getExportStart().getExportContext();
        MethodUtil.syncRequestTraceId(exportContext.getRc());
        log.info("ExcelWriteByListTask_started.");

        try {
            // 插件扩展：数据写入之前事件
            BeforeWriteDataEventArgs args = new BeforeWriteDataEventArgs(exportContext);
            args.setSheetStyle((SheetStyle) ReflectUtil.newInstance(SheetStyle.class, new Object[]{context.getWb()}));
            args.setTplDataRows(data.getDataRows());
            args.setRowDataPkIds(data.getRowDataPkIds());
            //默认 主字段 下标从0开始
            Map<String, Integer> entityIdStartIndex = Maps.newHashMapWithExpectedSize(6);
            entityIdStartIndex.put(data.getEntityId(), 0);
            args.setEntityIdStartIndex(entityIdStartIndex);
            UserExportPluginEngine.fireUserPluginEvent(context.getExportStart(), "beforeWriteData", args);
            // 写入Excel文件
            String entitytype = exportContext.getTpl().getString("entitytype");
            // A null entitytype throws NullPointerException here, which is caught below, so no
            // rows are written and no bills are counted.
            switch (entitytype) {
                case "SE":
                    WriteDataBySEContext seContext = (WriteDataBySEContext) context;
                    ExportByTplDataWriter seDataWriter = new ExportByTplDataWriter(seContext.getSheet(), data.getDataRows());
                    // write starts at the stored row index and returns the index to store for the
                    // next batch. For example, a batch of 3 rows starting at index 5 would
                    // continue from whatever index the writer returns for that case.
                    int seRowNumber = seDataWriter.write(seContext.getCurrentWriteRowIndex());
                    seContext.setCurrentWriteRowIndex(seRowNumber);
                    //默认 主字段 下标从0开始
                    entityIdStartIndex.put(data.getEntityId(), 0);
                    break;
                case "MESS":
                    WriteDataByMESSContext messContext = (WriteDataByMESSContext) context;
                    ExportByTplDataWriter messDataWriter = new ExportByTplDataWriter(messContext.getSheet(), data.getDataRows());
                    int messRowNumber = messDataWriter.write(messContext.getCurrentWriteRowIndex());
                    messContext.setCurrentWriteRowIndex(messRowNumber);
                    break;
                case "MEMS":
                    WriteDataByMEMSContext memsContext = (WriteDataByMEMSContext) context;
                    // The sheet and its row index are both looked up by the batch's sheet name, so
                    // the name must be a key in both maps.
                    SXSSFSheet memsSheet = memsContext.getSheetMap().get(data.getSheetName());
                    ExportByTplDataWriter memsDataWriter = new ExportByTplDataWriter(memsSheet, data.getDataRows());
                    Integer memsRowNumber = memsContext.getSheetCurrentWriteRowIndexMap().get(data.getSheetName());
                    // The per-sheet index is stored back under the same name, so the next batch
                    // for that sheet continues where this one stopped.
                    memsRowNumber = memsDataWriter.write(memsRowNumber);
                    memsContext.getSheetCurrentWriteRowIndexMap().put(data.getSheetName(), memsRowNumber);
                    //默认 主字段 下标从0开始
                    entityIdStartIndex.put(data.getEntityId(), 0);
                    break;
               // Unknown entity types write nothing, but the bill count below is still added.
               default:break;
            }
            // 当前单据数据已全部写入Excel，完成单据数量增加
            exportContext.getFinishedBillCount().getAndAdd(data.getBillDataCount());
        } catch (Throwable e) {
            log.error("ExcelWriteByListTask_call", e);
            dispatcher.getExportStart().writeErrorLog(e);
            dispatcher.interruptMainThread();
        } finally {
            dispatcher.getExportStart().getMonitor().addExpenseStatistics(ExcelWriteByTplTask.class, System.currentTimeMillis() - start, false);
            // Released in finally so a failed batch does not hold its slot on the context or the
            // dispatcher.
            context.getSemaphore().release();
            childThreadMonitor.getAndDecrement();
            dispatcher.getChildThreadSemaphore().release();
        }

        return null;
    }
}
