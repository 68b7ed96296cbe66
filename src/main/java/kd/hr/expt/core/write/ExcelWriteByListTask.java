/*
 * Writes one batch of list-export rows into the shared workbook as a Callable run on a worker
 * thread. It first fires the beforeWriteData plugin event, which receives the rows, field
 * captions, row key map and a SheetStyle for the workbook. It then writes whatever rows the event
 * arguments hold afterwards and adds the batch's bill count to the export's finished total. Errors
 * are logged, reported and signalled to the main thread, and the semaphores and the running
 * counter are released in every case.
 */
package kd.hr.expt.core.write;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.expt.business.template.ExportByListDataWriter;
import kd.hr.expt.common.dto.WriteDataByListContext;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.hbp.common.util.ReflectUtil;
import kd.hr.hies.business.excel.SheetStyle;
import kd.hr.hies.common.util.MethodUtil;

public class ExcelWriteByListTask implements Callable<Object> {

    private static Log log = LogFactory.getLog(ExcelWriteByListTask.class);

    private AtomicInteger childThreadMonitor;

    private WriteDataByListContext context;

    private List<List<Object>> dataRows;
    private Map<Integer, Map<String, Object>> rowDataPkIds;
    /**
     * Number of bills this batch covers; it is added to the finished count only after a successful
     * write.
     */
    private int billDataCount;

    private WriteDataDispatcher dispatcher;

    public ExcelWriteByListTask(List<List<Object>> dataRows, Map<Integer, Map<String, Object>> rowDataPkIds,
        int billDataCount, WriteDataByListContext context,
        WriteDataDispatcher dispatcher) {
        childThreadMonitor = dispatcher.getChildThreadMonitor();

        this.context = context;
        this.dataRows = dataRows;
        this.rowDataPkIds = rowDataPkIds;
        this.billDataCount = billDataCount;
        this.dispatcher = dispatcher;
    }

    @Override
    public Object call() throws Exception {
        childThreadMonitor.getAndIncrement();

        final long start = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(context.getExportStart().getExportContext().getRc());
        log.info("ExcelWriteByListTask_started.");

        try {
            // 插件扩展：数据写入之前事件
            BeforeWriteDataEventArgs args = new BeforeWriteDataEventArgs(context.getExportStart().getExportContext());
            // SheetStyle is created by reflection, with the workbook as its single constructor
            // argument.
            args.setSheetStyle((SheetStyle) ReflectUtil.newInstance(SheetStyle.class, new Object[]{context.getWb()}));
            args.setListDataRows(dataRows);
            args.setFieldCaptions(context.getFieldCaptions());
            args.setRowDataPkIds(rowDataPkIds);
            UserExportPluginEngine.fireUserPluginEvent(context.getExportStart(), "beforeWriteData", args);

            // 写入Excel文件
            ExportByListDataWriter dataWriter = new ExportByListDataWriter(args.getListDataRows(), context);
            dataWriter.write();

            // 当前单据数据已全部写入Excel，完成单据数量增加
            context.getExportStart().getExportContext().getFinishedBillCount().getAndAdd(billDataCount);
        } catch (Throwable e) {
            log.error("ExcelWriteByListTask_call", e);
            dispatcher.getExportStart().writeErrorLog(e);
            dispatcher.interruptMainThread();
        } finally {
            dispatcher.getExportStart().getMonitor()
                .addExpenseStatistics(ExcelWriteByListTask.class.getSimpleName(), System.currentTimeMillis() - start,
                    false);
            // All three releases sit in finally, so a failed batch still frees its context slot
            // and its dispatcher slot.
            context.getSemaphore().release();
            childThreadMonitor.getAndDecrement();
            dispatcher.getChildThreadSemaphore().release();
        }

        return null;
    }

}
