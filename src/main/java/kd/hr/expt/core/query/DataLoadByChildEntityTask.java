/*
 * Loads one batch of child-entity records by primary key and pushes each record into the
 * dispatcher's output queue as a MEMSExportBillData tagged with the child entity ID. The
 * dispatcher's child-thread counter is raised on entry and lowered on exit. The finally block
 * releases the child-thread semaphore, plus the serial-model semaphore in serial mode, on both
 * success and failure.
 */
package kd.hr.expt.core.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.MEMSExportBillData;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.MethodUtil;

/**
 * 子实体查询数据的工作线程
 */
public class DataLoadByChildEntityTask extends DataLoadByTplTask {

    private static Log log = LogFactory.getLog(DataLoadByChildEntityTask.class);

    /**
     * 当前运行的子实体线程计数器
     */
    private AtomicInteger childThreadMonitor;

    /**
     * 当前查询的子实体ID
     */
    private String childEntityId;

    /**
     * 构造函数
     *
     * @param childEntityId 当前查询的子实体ID
     * @param subPkids 当前查询的子实体主键集合
     * @param dispatcher 查询数据分发器
     */
    @ExcludeFromJacocoGeneratedReport
    public DataLoadByChildEntityTask(String childEntityId, List<Object> subPkids, QueryDispatcher dispatcher) {
        super(subPkids, dispatcher);
        this.childThreadMonitor = dispatcher.getChildThreadMonitor();
        this.childEntityId = childEntityId;
    }

    /**
     * 子实体主键列表查询多层数据处理线程
     *
     * @return null
     * @throws Exception 查询多层数据异常
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public Object call() throws Exception {
        this.childThreadMonitor.getAndIncrement();
        long start = System.currentTimeMillis();
        log.info(DataLoadByChildEntityTask.class.getSimpleName() + "_started.");
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
        ExportContext exportContext = super.getDispatcher().getExportStart().getExportContext();
        MethodUtil.syncRequestTraceId(exportContext.getRc());
        try {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(this.childEntityId);
            long start1 = System.currentTimeMillis();
            DynamicObject[] datas = BusinessDataServiceHelper
                    .load(this.getSubPkids().toArray(), dataEntityType);
            AfterQueryDataEventArgs args = new AfterQueryDataEventArgs(exportContext);
            args.setDataList(Arrays.asList(datas));
            UserExportPluginEngine
                    .fireUserPluginEvent(super.getDispatcher().getExportStart(), "afterQueryData", args);
            // The measured span covers both the load and the afterQueryData plugin event, and the
            // result feeds the suggester's window.
            long spense = System.currentTimeMillis() - start1;
            getDispatcher().getSuggester().addExpenseTimes(spense);
            // A plugin may set the list to null; substituting an empty list lets the loop below
            // run with no rows.
            if (args.getDataList() == null) {
                args.setDataList(new ArrayList<DynamicObject>(0));
            }
            for (DynamicObject data : args.getDataList()) {
                MEMSExportBillData billData = new MEMSExportBillData();
                billData.setData(data);
                billData.setEntityId(this.childEntityId);
                int retryCount = 100;
                // Each row is enqueued on its own with a retry count of 100, so one batch yields
                // as many queue entries as rows remain after the plugin.
                this.getDispatcher().putToOutQueue(billData, retryCount);
            }
        } catch (Throwable e) {
            // Any Throwable, including Errors, is logged, written to the export error log and
            // stops the export by interrupting the main thread; the task returns null either way.
            log.error(e);
            super.getDispatcher().getExportStart().writeErrorLog(e);
            super.getDispatcher().interruptMainThread();
            return null;
        } finally {
            super.getDispatcher().getExportStart().getMonitor()
                    .addExpenseStatistics(DataLoadByChildEntityTask.class,
                            System.currentTimeMillis() - start, false);
            // The serial-model permit is released only when the export runs in serial model, while
            // the child-thread permit below is released in every case.
            if (super.getDispatcher().getExportStart().getExportContext().isSerialModel()) {
                super.getDispatcher().getSerialModelSemaphore().release();
            }
            this.childThreadMonitor.getAndDecrement();
            this.getDispatcher().getChildThreadSemaphore().release();
        }
        return null;
    }
}
