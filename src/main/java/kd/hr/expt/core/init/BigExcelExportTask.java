/*
 * Runs one large Excel export job on a worker thread and records its outcome. call() restores the
 * caller's RequestContext from the params map and marks the task as in progress. It then fills an
 * ExportContext in a fixed order: system parameters, extra options, template and HR virtual
 * fields, form view, bill list and clone, list filters, user plugins and primary keys. Each later
 * step reads fields set by the earlier ones. ExportStart.start() then does the export. The finally
 * block writes the result map and progress to the "hies" app cache, saves the TaskInfo and
 * releases this task's slot in the shared thread counter and the dispatcher's semaphore.
 */
package kd.hr.expt.core.init;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Maps;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.NetAddressUtils;
import kd.hr.expt.business.ExportListHelper;
import kd.hr.expt.business.template.ExportByListHeaderWriter;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.ExportLog;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.expt.common.util.ExportUtil;
import kd.hr.expt.common.util.UserExportPluginUtil;
import kd.hr.expt.core.monitor.Monitor;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hies.business.TaskInfoHelper;
import kd.hr.hies.business.TaskService;
import kd.hr.hies.business.TemplateConfService;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.dto.TaskInfo;
import kd.hr.hies.common.enu.TaskResult;
import kd.hr.hies.common.enu.TaskState;
import kd.hr.hies.common.task.IEGlobalTaskUtil;
import kd.hr.hies.common.util.MethodUtil;

public class BigExcelExportTask implements Callable<Object> {
    private static final Log logger = LogFactory.getLog(BigExcelExportTask.class);
    /**
     * Counter shared with the dispatcher: incremented when call() begins and decremented in its
     * finally block, so it counts tasks that are still running.
     */
    private AtomicInteger childThreadMonitor;
    private ExportTaskDispatcher dispatcher;
    private Map<String, Object> params;
    /**
     * Set only when initFormView rebuilds a view from recovery data; the finally block releases
     * the view only then, so a view taken from the session is left alone.
     */
    private boolean isNewView = false;

    public BigExcelExportTask(Map<String, Object> params, ExportTaskDispatcher dispatcher,
                              AtomicInteger childThreadMonitor) {
        this.childThreadMonitor = childThreadMonitor;
        this.dispatcher = dispatcher;
        this.params = params;
    }

    @Override
    public Object call() throws Exception {
        // Paired with getAndDecrement in the finally block; both run once per call.
        childThreadMonitor.getAndIncrement();
        long start = System.currentTimeMillis();
        ExportContext exportContext = new ExportContext();
        exportContext.setRecoveryTask((Boolean) params.get("isRecoveryTask"));
        ExportStart exportStart = new ExportStart(exportContext);
        try {
            Long taskPkid = (Long) params.get("taskPkId");
            // 性能监控
            Monitor monitor = new Monitor(exportStart);
            exportStart.getWorkers().put(monitor.getName(), monitor);
            // 跟踪日志
            recordTraceLog(exportStart, params, start);

            // 【！恢复trace_id】【！恢复上下文】
            Object sourceRc = params.remove("requestContext");
            if (sourceRc instanceof RequestContext) {
                RequestContext.set((RequestContext) sourceRc);
            } else {
                RequestContext.set(JSONObject.parseObject(sourceRc.toString(), RequestContext.class));
            }
            // Copies the restored context's trace id to this thread, so the logs of this task
            // share the caller's trace.
            MethodUtil.syncRequestTraceId(RequestContext.get());
            ConcurrentHashMap<String, Object> other =
                exportStart.getMonitor().getExportTrace().getOther();
            other.put("traceId", RequestContext.get().getTraceId());
            logger.info("BigExcelExportTask_started!trace_id="+ RequestContext.get().getTraceId()
                + ",params=".concat(JSONObject.toJSONString(params)));

            exportContext.setRc(RequestContext.get());

            // The task is marked as running before the costly initialisation, so its status
            // changes even if a later step throws.
            TaskService.updateTaskAFOOTStatus(taskPkid);

            // 全局系统参数
            initGlobalSysParam(exportContext);
            exportContext.setExportLog(new ExportLog());

            // extOption must exist before initUserPlugin reads "extParam" and before the finally
            // block writes "userEndTime".
            exportContext.setExtOption(initExtOption(params));
            exportContext.setTaskPkId(taskPkid);

            String tplpkid = (String) params.get("tplpkid");
            // A template is loaded only when tplpkid is non-empty. Otherwise tpl stays null, and
            // initUserPlugin falls back to the main form id. A non-numeric id throws here and ends
            // in the Throwable handler.
            if (StringUtils.isNotEmpty(tplpkid)) {
                exportContext.setTplPkid(Long.parseLong(tplpkid));
                exportContext.setTpl(TemplateConfService.load(exportContext.getTplPkid()));
                exportContext.setHrVirtualFieldRegister(TemplateConfService.getHRVirtualEntityConfig(
                    exportContext.getTpl().getString("queryentity.number")));
                exportContext.setTplHRVirtualFields(getTplHRVirtualField(exportContext.getTpl()));
                exportContext.setTplHRVirtualFieldAliasMap(getTplHRVirtualFieldAliasMap());
            }

            exportContext.setAppId((String) params.get("ServiceAppId"));
            String formId = (String) params.get("formId");
            exportContext.setMainFormId(formId);
            exportContext.setQueryEntityId((String) params.get("queryEntityId"));

            exportContext.setFileName((String) params.get("exportFileName"));
            exportContext.setExportModle((String) params.get("exportModle"));
            exportContext.setExportType((String) params.get("exportType"));
            exportContext.setCurrentList((Boolean) params.get("isCurrentList"));

            exportContext.setPwdport((String) params.get("pwdport"));
            String pageId = (String) params.get("pageId");
            exportContext.setPageId(pageId);
            // recoveryInfo is read only when the session has no view for pageId and the task is a
            // recovery task.
            exportContext.setFormView(initFormView(exportContext, (Map<String, Object>) params.get("recoveryInfo")));
            // 如果不是当前列表的数据就不用考虑列表的动态属性等信息了
            if (exportContext.isCurrentList()) {
                // Order matters: initByListParam queries the bill list set here, and the clone is
                // made from the same bill list.
                exportContext.setBillList(initBillList(exportContext.getFormView()));
                exportContext.setByListParam(initByListParam(exportContext));
                exportContext.setBillListClone(initBillListClone(exportContext.getBillList(), exportStart));
            }

            exportContext.setMainEntityType(MetadataServiceHelper.getDataEntityType(exportContext.getMainFormId()));

            // 按模板导出
            if (!"ByList".equalsIgnoreCase(exportContext.getExportModle())) {
                exportContext.setTplQueryEntityType(getTplQueryEntityType(exportContext.getTpl()));
            }
            // List filters are taken only for a current-list export that names a query entity.
            if (StringUtils.isNotEmpty(exportContext.getQueryEntityId()) && exportContext.isCurrentList()) {
                ExportListHelper exportListHelper = new ExportListHelper(exportStart);
                exportContext.setListFilters(exportListHelper.getListQueryBuilder().getFilters());
            }
            initUserPlugin(exportStart, (String) params.get("opPlugins"), (String) params.get("listPlugins"));
            // Runs after the plugins are set up; when it finds any keys, it replaces the total
            // count set by initByListParam.
            exportContext.setAllPkIds(initAllPkid(exportStart));

            // 启动导出的主要逻辑实现流程
            exportStart.start();

            // Reached only when start() returns normally, so "finished" is written only for a
            // completed export.
            IHRAppCache cache = HRAppCache.get("hies");
            cache.put(MethodUtil.getTaskCachePath(String.valueOf(exportContext.getTaskPkId()),
                ImportCacheKeyType.EXPORT, "status"), "finished");

        } catch (InterruptedException e) {
            boolean sysTerminator = exportContext.isSysTerminator();
            boolean userHasTerminator = exportContext.isUserHasTerminator();
            exportStart.getMonitor().getExportTrace().getOther().put("sysTerminator", sysTerminator);
            exportStart.getMonitor().getExportTrace().getOther().put("userHasTerminator", userHasTerminator);

            if (sysTerminator || (userHasTerminator && exportStart != null)) {
                exportStart.end();
                IHRAppCache cache = HRAppCache.get("hies");
                cache.put(MethodUtil.getTaskCachePath(String.valueOf(exportContext.getTaskPkId()),
                    ImportCacheKeyType.EXPORT, "status"), "stop");
                logger.info(BigExcelExportTask.class.getSimpleName() + "_user_normally_InterruptedException.");
            } else {
                logger.error(BigExcelExportTask.class.getSimpleName() + "_InterruptedException.", e);
                exportStart.end();
                exportStart.writeErrorLog(e);
                exportContext.setSysTerminator(true);
            }
        } catch (Throwable throwable) {
            logger.error(throwable);
            if (exportStart != null) {
                exportStart.end();
            }
            exportStart.writeErrorLog(throwable);
            exportStart.getExportContext().setSysTerminator(true);
            throw new KDException(new ErrorCode("001", BigExcelExportTask.class.getSimpleName() + "_start failed."),
                "", throwable);
        } finally {
            // 全局结束.
            try {
                // Written first because collectAppCacheData and saveTaskInfo both read userEndTime
                // from extOption.
                exportContext.getExtOption().put("userEndTime", System.currentTimeMillis());
                collectAppCacheData(exportStart, start);
                // Progress is set to 100 on every path, including stopped and failed ones.
                IEGlobalTaskUtil.feedbackProgress(String.valueOf(exportContext.getTaskPkId()), 100,
                    ImportCacheKeyType.EXPORT);
                exportStart.getMonitor().addExpenseStatistics(BigExcelExportTask.class,
                    System.currentTimeMillis() - start, true);
                // Only a view this task rebuilt itself is released, and the outcome of the release
                // is kept in the trace.
                if (isNewView && exportContext.getFormView() != null) {
                    boolean ret = MethodUtil.releaseView(exportContext.getFormView());
                    ConcurrentHashMap<String, Object> other =
                        exportStart.getMonitor().getExportTrace().getOther();
                    other.put("releaseView", ret);
                }
                TaskInfo info = saveTaskInfo(exportStart, start);
                logger.info(String.format("Systemerrlog-> %s", info.getSystemerrlog()));
                // Releases this task's slot: one less in the shared counter and one permit
                // returned to the dispatcher's child-thread semaphore.
                childThreadMonitor.getAndDecrement();
                dispatcher.getChildThreadSemaphore().release();
                OperateLogService.commonWriteLog(exportContext.getAppId(), exportContext.getMainFormId(),
                    "bigExcelExport", new MultiLangEnumBridge("开始导出", "BigExcelExportTask_2",
                        "hrmp-hies-export"),
                    new MultiLangEnumBridge("导出完成", "BigExcelExportTask_1",
                        "hrmp-hies-export"), new String[0]);
            } catch (Throwable throwable) {
                logger.error(BigExcelExportTask.class.getSimpleName() + "_finally_error.", throwable);
            }
        }
        return null;
    }

    // ======================================= 初始化动作 start ====================================================
    private IFormView initFormView(ExportContext exportContext, Map<String, Object> recoveryInfo) {
        // 1. 先按request的pageid去取缓存中的formview出来
        IFormView view = SessionManager.getCurrent().getView(exportContext.getPageId());
        // For a recovery task with no cached view, the view is rebuilt from the saved page JSON
        // and the preloaded cache map. The cache map's JSON is parsed into String-to-String
        // entries.
        if (view == null && exportContext.isRecoveryTask()) {
            // 说明需要用pageJson，以及预加载缓存cacheMap恢复出一个view
            Object pageJson = recoveryInfo.get("pageJson");
            Object cacheMap = recoveryInfo.get("cacheMap");
            view = MethodUtil.recoveryView((String) pageJson, JSONObject.parseObject((String) cacheMap,
                new TypeReference<Map<String, String>>() { // 必须是String
                }));
            isNewView = true;
        }
        // A view found or rebuilt gets its controller listeners registered. Without a view this
        // returns null, and then initBillList and initAllPkid both return null.
        if (view != null) {
            IFormController srv = view.getService(IFormController.class);
            srv.registerListener();
            return view;
        }
        return null;
    }

    /**
     * Gathers plugin sources and hands them to UserExportPluginUtil: comma-separated list plugin
     * names, the template's "plugin" string, the operation plugin string, extParam, custom params
     * and the entities the template uses. The resulting instances are stored on the context.
     */
    private void initUserPlugin(ExportStart exportStart, String opPluginsstr, String listPluginstr) {
        ExportContext exportContext = exportStart.getExportContext();
        String templatePlugins = null;
        if (exportContext.getTpl() != null) {
            templatePlugins = exportContext.getTpl().getString("plugin");
        }
        String[] splitPl = new String[0];
        if (StringUtils.isNotBlank(listPluginstr)) {
            splitPl = StringUtils.split(listPluginstr, ",");
        }
        List<HRExportPlugin> listPlugins =
            UserExportPluginUtil.getListPlugin(Arrays.asList(splitPl));
        // 模板用到的实体
        List<String> tplAllEntitys = new LinkedList<>();
        // Without a template, the only entity considered is the main form.
        if (exportContext.getTpl() == null) {
            tplAllEntitys.add(exportContext.getMainFormId());
        } else {
            tplAllEntitys = MethodUtil.getTplAllEntitys(exportContext.getTpl());
        }
        List<HRExportPlugin> hrExportPlugin = UserExportPluginUtil.getHRExportPlugin(opPluginsstr,
            templatePlugins, listPlugins,
            // 自定义参数extParam
            (String) exportContext.getExtOption().get("extParam"), exportContext.getCustomParams(),
            tplAllEntitys);
        exportContext.setUserPluginInstances(hrExportPlugin);
    }

    /**
     * Returns either "selectedRows" or "realCount" and sets the total bill count; with no bill
     * list it returns an empty map and leaves the count unset.
     */
    private Map<String, Object> initByListParam(ExportContext exportContext) {
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);

        BillList billList = exportContext.getBillList();
        if (billList == null) {
            return map;
        }
        // Fetches a single row only to inspect the row type, which decides whether fseq and seq
        // columns exist.
        QueryResult queryResult = billList.queryBatchData(0, 1);
        exportContext.setExistFSeq(queryResult.getCollection().getDynamicObjectType().getProperty("fseq") != null);
        exportContext.setExistSeq(queryResult.getCollection().getDynamicObjectType().getProperty("seq") != null);
        // In Select mode, the count is the number of distinct primary keys: rows with keys 1, 1
        // and 2 give a total of 2.
        if ("Select".equalsIgnoreCase(exportContext.getExportType())) {
            // 记录选中的行[主键可能重复,因此需要去重]
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            map.put("selectedRows", selectedRows);
            Map<Object, Object> temp = Maps.newHashMapWithExpectedSize(selectedRows.size());
            for (ListSelectedRow row : selectedRows) {
                temp.put(row.getPrimaryKeyValue(), null);
            }
            // 设置导出的总数
            exportContext.setTotalBillCount(new AtomicInteger(temp.size()));
        } else {
            int realCount = billList.getListModel().getRealCount();
            map.put("realCount", realCount);
            // With a query entity the total is the list's real row count; without one it is the
            // bill data count.
            if (StringUtils.isNotEmpty(exportContext.getQueryEntityId())) {
                exportContext.setTotalBillCount(new AtomicInteger(realCount));
            } else {
                exportContext.setTotalBillCount(new AtomicInteger(billList.getListModel().getBillDataCount()));
            }
        }
        return map;
    }

    /**
     * Publishes the task's result map to the "hies" app cache under the task's "result" key.
     * spendTotalTime is measured from this task's start, while totalCostStr uses the user start
     * and end times from extOption. userHasTerminator is stored as a boolean, the other values as
     * strings.
     */
    private void collectAppCacheData(ExportStart exportStart, long start) {
        ExportContext exportContext = exportStart.getExportContext();
        int finishedBillCount = exportContext.getFinishedBillCount().get();
        int totalBillCount = exportContext.getTotalBillCount().get();
        long spense = System.currentTimeMillis() - start;
        Long startTime = (Long) exportContext.getExtOption().get("userStartTime");
        Long endTime = (Long) exportContext.getExtOption().get("userEndTime");

        Map<String, Object> customData = Maps.newHashMapWithExpectedSize(2);
        customData.put("spendTotalTime", String.valueOf(spense));
        customData.put("finishedBillCount", String.valueOf(finishedBillCount));
        customData.put("totalBillCount", String.valueOf(totalBillCount));
        // 文件存放/下载的地方
        customData.put("filePatch", exportContext.getFilePath());
        boolean userHasTerminator = exportContext.isUserHasTerminator();
        customData.put("userHasTerminator", userHasTerminator);
        boolean isSysTerminator = exportContext.isSysTerminator();
        customData.put("sysTerminator", String.valueOf(isSysTerminator));
        customData.put("userEndTime", String.valueOf(endTime));
        customData.put("totalCostStr", TaskInfoHelper.costTimeIgnoreMs(endTime, startTime));
        IHRAppCache cache = HRAppCache.get("hies");
        cache.put(MethodUtil.getTaskCachePath(String.valueOf(exportContext.getTaskPkId()),
            ImportCacheKeyType.EXPORT, "result"), customData);
    }

    /**
     * Defaults for per-task options. Only userStartTime and extParam come from the request; the
     * rest are fixed values or configured limits, including the maximum rows per Excel file.
     */
    private Map<String, Object> initExtOption(Map<String, Object> map) {
        Map<String, Object> option = new HashMap<String, Object>();
        option.put("userStartTime", map.get("userStartTime"));// 开始
        option.put("extParam", map.get("extParam"));// 自定义参数extParam
        option.put("queryStandexpense", MCConfigConstant.getStandExpense());//标准耗时
        option.put("isFilterToSelectByList", true);// 选择按列表导出时是否过滤掉包含在选择数据中
        option.put("allowUseTempTableBySelect", false);//选择按列表导出时，允许使用临时表
        option.put("splitExcelMaxRowCount", ExportByListHeaderWriter.MAX_ROW_SIZE);//单个excel最大行数
        return option;
    }

    /**
     * Looks for the list control "billlistap" on the view; returns null when there is no view or
     * no such control.
     */
    private BillList initBillList(IFormView view) {
        if (view == null) {
            return null;
        }
        BillList billList = view.getControl("billlistap");
        if (billList == null) {
            return null;
        }
        IListModel listModel = billList.getListModel();
        // The list model is set up only when it has no provider yet: filter parameter, key fields
        // and the list's fields.
        if (listModel.getProvider() == null) {
            listModel.setFilterParameter(billList.generalFilterParameter());
            listModel.setNeedKeyFields(true);
            try {
                // 若出现异常不影响导出使用默认字段
                // 可能列表元数据存在已经被删除的字段导致异常.
                listModel.setListFields(billList.getListFields());
            } catch (KDBizException e) {
                logger.warn("可能列表元数据存在已经被删除的字段导致异常.", e);
            }
        }
        return billList;
    }

    /**
     * A clone is made only in ByList mode. A cloning failure is logged and added to the export
     * error log, and null is returned instead of failing the export.
     */
    private BillList initBillListClone(BillList billList, ExportStart exportStart) {
        if (!"ByList".equalsIgnoreCase(exportStart.getExportContext().getExportModle())) {
            return null;
        }
        try {
            long start = System.currentTimeMillis();
            BillList billListClone = ExportUtil.cloneBillList(billList);
            exportStart.getMonitor().addExpenseStatistics("initBillListClone", System.currentTimeMillis() - start,
                true);
            return billListClone;
        } catch (Throwable throwable) {
            logger.error(throwable);
            exportStart.writeErrorLog(throwable);
        }
        return null;
    }

    /**
     * Needs a form view; without one it returns null. A current-list export and any other export
     * use different key queries.
     */
    private List<Object> initAllPkid(ExportStart exportStart) {
        ExportContext exportContext = exportStart.getExportContext();
        long start = System.currentTimeMillis();
        ExportListHelper exportListHelper = new ExportListHelper(exportStart);
        if (exportContext.getFormView() != null) {
            List<Object> allPkIds = exportContext.isCurrentList() ? exportListHelper.getAllPkIds() :
                    exportListHelper.getAllPkIdsForNotCurrentList();
            exportStart.getMonitor().addExpenseStatistics("initAllPkid",
                    System.currentTimeMillis() - start, true);
            // An empty key list keeps the total count set earlier, so only a non-empty result
            // overrides it.
            if (allPkIds.size() > 0) {
                exportContext.setTotalBillCount(new AtomicInteger(allPkIds.size()));
            }
            return allPkIds;
        }
        return null;
    }

    /**
     * Builds the final TaskInfo and stores it through TaskInfoHelper.doUpdate. Any failure is only
     * logged, so the caller still gets the info as far as it was filled.
     */
    private TaskInfo saveTaskInfo(ExportStart exportStart, long start) {
        TaskInfo info = new TaskInfo();
        try {
            ExportContext exportContext = exportStart.getExportContext();
            info.setId(exportContext.getTaskPkId());
            info.setTotalamount(exportContext.getTotalBillCount().get());
            info.setSucamount(exportContext.getFinishedBillCount().get());
            // Failures are total minus finished, floored at zero: 100 total with 97 finished gives
            // 3, and 100 with 105 gives 0.
            int failCount = exportContext.getTotalBillCount().get() - exportContext.getFinishedBillCount().get();
            info.setFailamount(failCount < 0 ? 0 : failCount);
            Long starttime = (Long) exportContext.getExtOption().get("userStartTime");
            Long endtime = (Long) exportContext.getExtOption().get("userEndTime");
            // Both times come from extOption, and the total cost is their difference in
            // milliseconds, cast to int.
            info.setEtime(new Date(endtime));
            info.setTotalcost((int) (endtime - starttime));
            info.setProgress(100);
            info.setDownloadfileurl(exportContext.getFilePath());
            boolean sysTerminator = exportContext.isSysTerminator();
            boolean userHasTerminator = exportContext.isUserHasTerminator();
            // Any stop marks the task TERMINATED with no result set. Otherwise it is FINISHED,
            // with SUCCESS only when no bills failed: 3 failures give FAIL.
            if (sysTerminator || userHasTerminator) {
                info.setStatus(TaskState.TERMINATED);
            } else {
                info.setStatus(TaskState.FINISHED);
                if (info.getFailamount() == 0) {
                    info.setResult(TaskResult.SUCCESS);
                } else {
                    info.setResult(TaskResult.FAIL);
                }
            }
            // A user stop also records the current time as the interruption time.
            if (userHasTerminator) {
                info.setInttime(new Date());
            }
            long spense = System.currentTimeMillis() - start;
            exportStart.getMonitor().addExpenseStatistics("total", spense, true);
            int finishedBillCount = exportStart.getExportContext().getFinishedBillCount().get();
            int totalBillCount = exportStart.getExportContext().getTotalBillCount().get();
            HashMap<String, Object> billCount =
                    exportStart.getMonitor().getExportTrace().getBillCount();
            billCount.put("totalBillCount", totalBillCount);
            billCount.put("finishedBillCount", finishedBillCount);
            ConcurrentHashMap<String, Object> other =
                    exportStart.getMonitor().getExportTrace().getOther();
            other.put("jvm", SerializationUtils.toJsonString(ManagementFactory.getRuntimeMXBean().getInputArguments()));
            // Averages are computed after the "total" expense is added, so they include it.
            exportStart.getMonitor().computeAverageExpense();
            info.setPerformancelog(exportStart.getMonitor().getPerformancelog());
            info.setSystemerrlog(SerializationUtils.toJsonString(exportContext.getExportLog().getErrorLogs()));
            StringBuilder str = new StringBuilder();
            // Each plugin class name is followed by a comma, so two plugins give "A,B,".
            exportContext.getUserPluginInstances().forEach(pl -> {
                str.append(pl.getClass().getName());
                str.append(",");
            });
            info.setPluginrunlog(str.toString());
            TaskInfoHelper.doUpdate(info);
        } catch (Throwable throwable) {
            logger.error("saveTaskInfo_exception.", throwable);
        }
        return info;
    }

    /**
     * Returns null when the template names no query entity or when its metadata is not a query
     * entity type.
     */
    private QueryEntityType getTplQueryEntityType(DynamicObject tpl) {
        String queryentity = tpl.getString("queryentity.number");
        if (StringUtils.isNotEmpty(queryentity)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(queryentity);
            if (entityType instanceof QueryEntityType) {
                return (QueryEntityType) entityType;
            }
        }
        return null;
    }

    private void initGlobalSysParam(ExportContext context) {
        //加载全局参数
        QFilter[] qFilters = null;
        // Loads the single system parameter record with no filter; its isexptautofillpentry value
        // decides whether parent entries are filled.
        DynamicObject sysparam = BusinessDataServiceHelper.loadSingle("hies_diaesysparam", qFilters);
        context.setSysParam(sysparam);
        boolean isexptautofillpentry = sysparam.getBoolean("isexptautofillpentry");
        context.setFillParent(isexptautofillpentry);
    }

    /**
     * Keys the template tree entries marked as HR virtual fields by field number; a repeated field
     * number keeps the later entry.
     */
    private Map<String, DynamicObject> getTplHRVirtualField(DynamicObject tpl) {
        Map<String, DynamicObject> map = Maps.newHashMapWithExpectedSize(16);
        DynamicObjectCollection objectCollection = tpl.getDynamicObjectCollection("tpltreeentryentity");
        for (DynamicObject dy : objectCollection) {
            // 如果是人力云的虚拟字段
            if (dy.getBoolean("isvirfield")) {
                map.put(dy.getString("fieldnumber"), dy);
            }
        }
        return map;
    }

    /**
     * Maps each field number to its field path for every registered HR virtual field, not only
     * those in the template.
     */
    private Map<String, String> getTplHRVirtualFieldAliasMap() {
        DynamicObject[] objects = TemplateConfService.getHRVirtualField();
        Map<String, String> map = Maps.newHashMapWithExpectedSize(objects.length);
        for (DynamicObject dy : objects) {
            String fieldnumber = dy.getString("fieldnumber");
            String fieldpath = dy.getString("fieldpath");
            map.put(fieldnumber, fieldpath);
        }
        return map;
    }

    // ======================================= 初始化动作 end ======================================================

    // 记录跟踪日志.
    private void recordTraceLog(ExportStart exportStart, Map map, long startTime) {
        ConcurrentHashMap<String, Object> other =
                exportStart.getMonitor().getExportTrace().getOther();
        other.put("taskExecuteTime", HRDateTimeUtils.format(new Date(startTime)));
        other.put("sourceIp", map.getOrDefault("sourceIp", ""));
        other.put("excuteIp", NetAddressUtils.getLocalIpAddress());
        other.put("isRecoveryTask", params.get("isRecoveryTask"));
        other.put("taskPkId", map.get("taskPkId"));
        other.put("memoryConfig", MethodUtil.getMemoryConfig());
    }
}
