/*
 * Queries one batch of main-entity list rows through a BillList view and sends them to the
 * dispatcher's output queue as a single ListExportBillData. Selection exports slice the stored
 * selected rows and fetch them with getSelectedRowDatas; other exports page with queryBatchData
 * from startIndex. After the afterQueryData plugin may replace or filter rows, formatted row data
 * is realigned to the rows that remain. The finally block releases the serial-model semaphore in
 * serial mode, or else returns the BillList to the dispatcher's queue, then lowers the
 * child-thread counter and releases the child-thread semaphore.
 */
package kd.hr.expt.core.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.FormatRowData;
import kd.bos.entity.list.QueryResult;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.ListExportBillData;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.hies.common.util.MethodUtil;

/**
 * 根据list方式查询
 */
public class DataLoadByListTask implements Callable<Object> {

    private static Log log = LogFactory.getLog(DataLoadByListTask.class);

    /**
     * 子线程监视器
     */
    private AtomicInteger childThreadMonitor;

    /**
     * 查询数据的线程控制器
     */
    private QueryDispatcher dispatcher;

    /**
     * 当前主实体表单的列表视图
     */
    private BillList billList;

    /**
     * 列表视图通过queryBatchData获取数据的起始记录位置
     */
    private int startIndex;

    /**
     * 建议的查询批量
     */
    private int suggestBatchSize;

    static AtomicInteger index = new AtomicInteger(0);

    /**
     * 构造函数
     *
     * @param startIndex 起始记录位置
     * @param suggestBatchSize 建议的查询批量
     * @param dispatcher dispatcher
     * @param billList 列表视图
     */
    public DataLoadByListTask(
            int startIndex,
            int suggestBatchSize,
            QueryDispatcher dispatcher,
            BillList billList) {
        this.childThreadMonitor = dispatcher.getChildThreadMonitor();
        this.startIndex = startIndex;
        this.suggestBatchSize = suggestBatchSize;
        this.dispatcher = dispatcher;
        this.billList = billList;
    }

    /**
     * 根据界面获取数据
     *
     * @return 返回的结果对象
     */
    @Override
    public Object call() throws Exception {
        this.childThreadMonitor.getAndIncrement();
        long start = System.currentTimeMillis();
        MethodUtil
                .syncRequestTraceId(this.dispatcher.getExportStart().getExportContext().getRc());
        log.info("DataLoadByListTask_started.");
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
        ExportStart exportStart = this.dispatcher.getExportStart();
        QueryResult queryResult = null;
        List<ListField> listFields = null;
        ExportContext exportContext = exportStart.getExportContext();
        try {
            ListExportBillData data = new ListExportBillData();
            data.setEntityId(exportContext.getMainFormId());
            long start1 = System.currentTimeMillis();
            Object filterToSelect = exportStart.getExportContext().getExtOption().get("isFilterToSelectByList");
            // Selection exports read rows from the "selectedRows" entry of the list parameters
            // instead of paging the list view.
            if ("Select".equalsIgnoreCase(exportContext.getExportType()) || Boolean.TRUE == filterToSelect) {
                Map<String, Object> byListParam = exportContext.getByListParam();
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) byListParam
                        .get("selectedRows");
                ListSelectedRowCollection subRowSelection = new ListSelectedRowCollection();
                // Clamps the slice end to the selection size: with 2500 selected rows, start 2000
                // and batch 1000, endIndex 3000 becomes 2500 and 500 rows are fetched.
                int endIndex = this.startIndex + this.suggestBatchSize;
                if (endIndex > selectedRows.size()) {
                    endIndex = selectedRows.size();
                }
                List<ListSelectedRow> subList = selectedRows.subList(this.startIndex, endIndex);
                for (ListSelectedRow selectRow : subList) {
                    subRowSelection.add(selectRow);
                }
                listFields = this.billList.getListFields();
                // Restarting the timer makes the recorded duration cover only getSelectedRowDatas;
                // in the paging branch it spans from the earlier start1 through queryBatchData.
                start1 = System.currentTimeMillis();
                queryResult = this.billList.getSelectedRowDatas(listFields, subRowSelection);
                // Records the row count and query milliseconds as "count(ms)" in the monitor's
                // list data.
                this.dispatcher.getExportStart().getMonitor().addOtherListData("byList_queryData", subRowSelection.size() + "(" + (System.currentTimeMillis() - start1) + ")");
            } else {
                queryResult = this.billList.queryBatchData(this.startIndex, this.suggestBatchSize);
            }
            long spense = System.currentTimeMillis() - start1;
            this.dispatcher.getSuggester().addExpenseTimes(spense);
            // Keys the visible select fields by getKey; a later field with the same key replaces
            // an earlier one.
            Map<String, ListField> fieldMapping =
                    buildFieldMapping(this.billList.getListModel().getProvider().getVisibleSelectFieldList());
            data.setFieldMapping(fieldMapping);
            AfterQueryDataEventArgs args = new AfterQueryDataEventArgs(exportContext);
            args.setDataList(queryResult.getCollection());
            UserExportPluginEngine
                    .fireUserPluginEvent(this.dispatcher.getExportStart(), "afterQueryData", args);
            if (args.getDataList() == null) {
                args.setDataList(new ArrayList(0));
            }
            // 导出插件替换或过滤后的数据，格式化数据随行对应
            List<DynamicObject> rows = new ArrayList<>(args.getDataList());
            List<DynamicObject> queried = queryResult.getCollection();
            // Records each row's first position in the queried list; putIfAbsent keeps the
            // earliest index when equal rows repeat.
            Map<DynamicObject, Integer> queriedIndex = new HashMap<>(queried.size());
            for (int i = 0; i < queried.size(); i++) {
                queriedIndex.putIfAbsent(queried.get(i), i);
            }
            List<FormatRowData> formatRows = new ArrayList<>(rows.size());
            // Pairs each remaining row with its formatted data by that index, and a row not found
            // in the queried list gets null. E.g. if the plugin drops A from rows A, B, C, the
            // format rows at indexes 1 and 2 follow B and C.
            for (DynamicObject row : rows) {
                Integer index = queriedIndex.get(row);
                formatRows.add(index == null ? null : queryResult.getFormatRowDatas().get(index));
            }
            // rows was copied from the plugin's list beforehand because that list may be the same
            // object as this collection, which is cleared before the copy is added back.
            queryResult.getCollection().clear();
            queryResult.getCollection().addAll(rows);
            queryResult.getFormatRowDatas().clear();
            queryResult.getFormatRowDatas().addAll(formatRows);
            // The realigned queryResult goes out as one bill data holding the whole batch, with a
            // retry count of 100 for the queue put.
            data.setRows(queryResult);
            int retryCount = 100;
            this.dispatcher.putToOutQueue(data, retryCount);
        } catch (Throwable e) {
            // Any failure is logged, written to the export error log and interrupts the main
            // thread; the finally block still releases the permits.
            log.error("DataLoadByListTask_call.", e);
            exportStart.writeErrorLog(e);
            this.dispatcher.interruptMainThread();
            return null;
        } finally {
            // Outside serial model the BillList goes back into the LinkedBlockingQueue held as the
            // dispatcher's extension object, so another task can reuse it.
            if (exportStart.getExportContext().isSerialModel()) {
                this.dispatcher.getSerialModelSemaphore().release();
            } else {
                LinkedBlockingQueue<BillList> queue = (LinkedBlockingQueue<BillList>) this.dispatcher.getExtObject();
                queue.put(this.billList);
            }
            this.dispatcher.getExportStart().getMonitor()
                    .addExpenseStatistics(DataLoadByListTask.class,
                            System.currentTimeMillis() - start, false);
            this.childThreadMonitor.getAndDecrement();
            this.dispatcher.getChildThreadSemaphore().release();
        }
        return null;
    }

    /**
     * 创建Field映射
     *
     * @param listFields listFields
     * @return Map
     */
    private static Map<String, ListField> buildFieldMapping(List<ListField> listFields) {
        Map<String, ListField> mapping = new HashMap<>(16);
        for (ListField f : listFields) {
            mapping.put(f.getKey(), f);
        }
        return mapping;
    }
}
