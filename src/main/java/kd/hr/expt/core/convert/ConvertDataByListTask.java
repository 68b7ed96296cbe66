/*
 * Converts one list-export data package into formatted rows on a child thread and forwards the
 * result to the dispatcher's output queue. Along with the rows it records the entity id, the
 * number of distinct bills, and a map from row number to primary key. The finally block always
 * gives back what the task holds: the serial-mode gate when serial mode is on, the running-task
 * counter, and one child-thread permit. This lets the dispatcher's waits complete even after a
 * failure.
 */
package kd.hr.expt.core.convert;

import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.list.QueryResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.expt.business.template.ExportByListConvertWriteData;
import kd.hr.expt.common.dto.ListExportBillData;
import kd.hr.expt.common.dto.ListExportConvertData;
import kd.hr.expt.common.dto.WriteDataByListContext;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.MethodUtil;

/**
 * <p>Title: ConvertDataByListTask</p>
 *
 * <p>Description: 列表导数转化 任务类</p>
 */
public class ConvertDataByListTask implements Callable<Object> {
    private static Log log = LogFactory.getLog(ConvertDataByListTask.class);
    private AtomicInteger childThreadMonitor;
    private WriteDataByListContext context;
    private ConvertDataDispatcher dispatcher;
    private ListExportBillData data;

    public ConvertDataByListTask(ListExportBillData data, WriteDataByListContext context, ConvertDataDispatcher dispatcher) {
        this.childThreadMonitor = dispatcher.getChildThreadMonitor();
        this.data = data;
        this.context = context;
        this.dispatcher = dispatcher;
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public Object call() throws Exception {
        // The counter is raised first and lowered in finally, so it shows the tasks currently
        // running.
        childThreadMonitor.getAndIncrement();
        long start = System.currentTimeMillis();
        //保障子线程（任务或worker）之间的链路票据requestContext_traceId同步
        MethodUtil.syncRequestTraceId(dispatcher.getExportStart().getExportContext().getRc());
        log.info("{}_started.", ConvertDataByListTask.class.getSimpleName());
        try {
            ExportByListConvertWriteData writeData = new ExportByListConvertWriteData(data, context);
            List<List<Object>> formatRows = writeData.formatRows();
            ListExportConvertData convertData = new ListExportConvertData();
            convertData.setDataRows(formatRows);
            convertData.setEntityId(data.getEntityId());
            convertData.setBillDataCount(countBillData(data.getRows()));
            convertData.setRowDataPkIds(getRowDataPkIds(data.getRows()));
            int retryCount = 100;
            dispatcher.putToOutQueue(convertData, retryCount);
        } catch (Throwable e) {
            log.error(ConvertDataByListTask.class.getSimpleName() + "_call", e);
            dispatcher.getExportStart().writeErrorLog(e);
            // A conversion failure aborts the whole export, not just this package.
            dispatcher.interruptMainThread();
        } finally {
            //释放串行模式门
            if (dispatcher.getExportStart().getExportContext().isSerialModel()) {
                // In serial mode the gate is returned whether or not the conversion succeeded.
                dispatcher.getSerialModelSemaphore().release();
            }
            dispatcher.getExportStart().getMonitor().addExpenseStatistics(ConvertDataByListTask.class, System.currentTimeMillis() - start, false);
            childThreadMonitor.getAndDecrement();
            // This is released last, after the counter and statistics, so a waiter taking all
            // permits sees this task fully finished.
            dispatcher.getChildThreadSemaphore().release();
        }
        return null;
    }

    /**
     * 统计涉及的单据数量（按id去重）
     */
    private int countBillData(QueryResult queryResult) {
        Set<Object> idSet = new HashSet<>(16);
        for (DynamicObject dy : queryResult.getCollection()) {
            // Rows that share a bill id count once; for example, rows with ids 5, 5 and 7 give 2.
            idSet.add(dy.get("id"));
        }
        return idSet.size();
    }

    /**
     * 获取每行数据对应的单据主键id，行号从1开始
     */
    private Map<Integer, Map<String, Object>> getRowDataPkIds(QueryResult queryResult) {
        Map<Integer, Map<String, Object>> rowDataPkIds = Maps.newHashMapWithExpectedSize(queryResult.getCollection().size());
        int index = 1;
        for (DynamicObject dy : queryResult.getCollection()) {
            // The index is new on each pass, so computeIfAbsent always creates a fresh map. Rows
            // are numbered from 1 in collection order, so three rows give keys 1, 2 and 3, each
            // holding its pk under default.
            Map<String, Object> map = rowDataPkIds.computeIfAbsent(index, val -> Maps.newHashMapWithExpectedSize(3));
            map.put("default", dy.getPkValue());
            index++;
        }
        return rowDataPkIds;
    }
}
