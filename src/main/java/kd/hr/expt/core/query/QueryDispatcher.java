/*
 * Drives the query phase of an export. It works out what to load, splits the work into batches and
 * submits one load task per batch to the worker pool, then waits for those tasks. In list export
 * each batch is a window over the selected rows or the filtered row count, and each task is given
 * a BillList. In template export each batch is a slice of the key list, loaded by a
 * query-configuration, child-entity or plain template task. For MEMS templates a second round
 * follows once the main entity's tasks have drained: child ids are queried from the values held in
 * the shared MEMSQueryRecord and dispatched one entity at a time, while a DataFlowSuggester sets
 * every batch size.
 */
package kd.hr.expt.core.query;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.expt.business.HRVirtualFieldService;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.MEMSQueryRecord;
import kd.hr.expt.common.util.ExportUtil;
import kd.hr.expt.core.ExportWorker;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

/**
 * Worker whose call runs initialisation, then dispatch, the wait for child tasks, the optional
 * MEMS child round, the timing record and end, in that order.
 */
public class QueryDispatcher extends ExportWorker {

    private static Log log = LogFactory.getLog(QueryDispatcher.class);

    /**
     * 串行执行工作流程
     */
    private Semaphore serialModelSemaphore = new Semaphore(1);

    /**
     * Key list that template-mode dispatch slices; it starts as the context's key list and is
     * replaced by each child entity's ids during the MEMS round.
     */
    private List<Object> allPkIds;

    /**
     * MEMS 查询记录或 BillList 队列
     */
    private Object extObject;
    /**
     * 当前循环开始索引号
     */
    private int startIndex = 0;
    /**
     * 配置最大并行线程
     */
    private int workerMaxThread;

    /**
     * Its batch size is read at the top of each dispatch iteration, and it is re-run after each
     * submission.
     */
    private DataFlowSuggester suggester;

    /**
     * Stays null unless the template declares virtual fields.
     */
    private HRComplexObjContext hrComplexObjContext;

    /**
     * Tasks reach the serial-mode semaphore through this getter; with a single permit, each
     * acquire in dispatch waits until a permit is available.
     */
    public Semaphore getSerialModelSemaphore() {
        return serialModelSemaphore;
    }

    public Object getExtObject() {
        return extObject;
    }

    public void setExtObject(Object extObject) {
        this.extObject = extObject;
    }

    public DataFlowSuggester getSuggester() {
        return suggester;
    }

    public void setSuggester(DataFlowSuggester suggester) {
        this.suggester = suggester;
    }

    public HRComplexObjContext getHrComplexObjContext() {
        return hrComplexObjContext;
    }


    /**
     * workerMaxThread is also kept for the BillList pool capacity and for the waits at the end of
     * call.
     */
    public QueryDispatcher(ExportStart exportStart, int workerMaxThread) {
        super(QueryDispatcher.class.getSimpleName(), exportStart, null, exportStart.getDataQueue(), true, workerMaxThread);
        this.allPkIds = exportStart.getExportContext().getAllPkIds();
        this.suggester = new DataFlowSuggester(exportStart, workerMaxThread);
        this.workerMaxThread = workerMaxThread;
    }

    /**
     * An exception during initialisation is logged, written to the error log and interrupts the
     * main thread, but control still reaches dispatch, whose loop condition checks the export's
     * stopped flag.
     */
    @Override
    public Object call() throws Exception {
        long start = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(exportStart.getExportContext().getRc());
        log.info(QueryDispatcher.class.getSimpleName() + "_started.");
        //线程初始化
        ExportContext exportContext = getExportStart().getExportContext();
        // initSelectRowsByFilter must run before dispatch, because it installs selectedRows and
        // removes realCount, and the converted Filter branch of dispatch reads selectedRows
        // instead.
        try {
            initDataFlowSuggestParam();

            initExtObject();

            initSelectRowsByFilter();

            if (!ObjectUtils.isEmpty(exportContext.getTplHRVirtualFields())) {
                initHRComplexObjContext();
            }
        } catch (Throwable e) {
            log.error(e);
            //写错误日志
            getExportStart().writeErrorLog(e);
            //终止主线程
            super.interruptMainThread();
        }
        //下发任务
        dispatch();

        // Waits for the main pass's tasks; dealMemsChildEntity then polls the child counter again
        // before reading relation values.
        super.waiteChildFinished(workerMaxThread);

        // The child round runs only for MEMS templates, matched here without regard to case.
        if ("Tpl".equalsIgnoreCase(getExportStart().getExportContext().getExportModle())) {
            String entitytype = exportContext.getTpl().getString("entitytype");
            if ("MEMS".equalsIgnoreCase(entitytype)) {
                //关联实体分析主表数据并查询关联实体
                dealMemsChildEntity(exportContext);
            }


        }

        exportStart.getMonitor().addExpenseStatistics(this.getName(), System.currentTimeMillis() - start, true);

        end(workerMaxThread);
        return null;
    }

    /**
     * 初始化数据流量建议器需要用到的参数
     */
    private void initDataFlowSuggestParam() {
        // Select exports first size the suggester by the number of selected rows, and every mode
        // then calls it again with the full key count, so that second call is the last one made.
        if ("ByList".equalsIgnoreCase(getExportStart().getExportContext().getExportModle())) {
            Map<String, Object> byListParam = exportStart.getExportContext().getByListParam();

            if ("Select".equalsIgnoreCase(exportStart.getExportContext().getExportType())) {
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) byListParam.get("selectedRows");
                // 构造selectRow配置模式导出，设置查询量为总量
                suggester.initDataFlowSuggest(selectedRows.size());
            }

        }
        // 仅用于数据流量评估, 实际查询都是分批查询
        suggester.initDataFlowSuggest(exportStart.getExportContext().getAllPkIds().size());
    }

    /**
     * Builds the shared object: for MEMS templates a MEMSQueryRecord mapping each related entity
     * id to its relation properties, for parallel list export a pool of BillList copies; otherwise
     * extObject stays null.
     */
    private void initExtObject() {
        ExportContext exportContext = getExportStart().getExportContext();
        if ("Tpl".equalsIgnoreCase(exportContext.getExportModle())) {
            DynamicObject tpl = exportContext.getTpl();
            String entitytype = tpl.getString("entitytype");
            if ("MEMS".equalsIgnoreCase(entitytype)) {
                DynamicObjectCollection entityrelation = tpl.getDynamicObjectCollection("entityrelation");
                Map<String, String> fieldMap = Maps.newHashMapWithExpectedSize(entityrelation.size());
                for (DynamicObject child : entityrelation) {
                    String childId = child.getString("rentity.id");
                    String relationleftprop = child.getString("relationleftprop");
                    String relationrightprop = child.getString("relationrightprop");
                    if (StringUtils.isNotEmpty(relationleftprop) && StringUtils.isNotEmpty(
                            relationrightprop)) {
                        // Keeps the text after the first dot, e.g. "main.number" becomes "number";
                        // with no dot indexOf returns -1 and the whole string is kept.
                        relationleftprop = relationleftprop.substring(relationleftprop.indexOf('.') + 1);
                        relationrightprop = relationrightprop.substring(relationrightprop.indexOf('.') + 1);
                        fieldMap.put(childId, relationleftprop + ',' + relationrightprop);
                    }
                }
                // If no relation has both properties set, extObject stays null and
                // dealMemsChildEntity skips the child round.
                if (fieldMap.size() > 0) {
                    MEMSQueryRecord memsQueryRecord = new MEMSQueryRecord();
                    memsQueryRecord.setFieldMap(fieldMap);
                    Map<String, Set<Object>> childRelateValus = Maps.newHashMapWithExpectedSize(fieldMap.size());
                    memsQueryRecord.setChildRelateValus(childRelateValus);
                    extObject = memsQueryRecord;
                }
            }

        } else if ("ByList".equalsIgnoreCase(exportContext.getExportModle())) {
            // Serial mode works with the context's single clone under the semaphore, so no pool is
            // built.
            if (!exportStart.getExportContext().isSerialModel()) {
                // The pool holds the context's clone plus workerMaxThread - 1 fresh copies, e.g. 4
                // threads give 1 + 3 entries; a failed clone is logged and leaves the pool one
                // entry short.
                LinkedBlockingQueue<BillList> queue = new LinkedBlockingQueue<BillList>(workerMaxThread);
                queue.add(exportContext.getBillListClone());
                for (int i = 0; i < workerMaxThread - 1; i++) {
                    try {
                        BillList clone = ExportUtil.cloneBillList(exportContext.getBillList());
                        queue.add(clone);
                    } catch (Throwable e) {
                        log.error(e);
                        //写错误日志
                        exportStart.writeErrorLog(e);
                    }
                }
                extObject = queue;
            }
        }
    }

    /**
     * Runs once for the main entity and once more for each child entity, and each run continues
     * from the current startIndex, allPkIds and isEnd.
     */
    @ExcludeFromJacocoGeneratedReport
    private void dispatch() {
        while (!exportStart.isStoped() && !isEnd) {
            ExportContext exportContext = exportStart.getExportContext();
            try {

                int suggestBatchSize = suggester.getSuggestBatchSize();
                //判断是否到达末尾
                if ("ByList".equalsIgnoreCase(getExportStart().getExportContext().getExportModle())) {
                    Map<String, Object> byListParam = exportContext.getByListParam();
                    Boolean filterToSelect = (Boolean) exportContext.getExtOption().get("isFilterToSelectByList");
                    // A Filter export converted by initSelectRowsByFilter is bounded by
                    // selectedRows, exactly like a Select export.
                    if ("Select".equalsIgnoreCase(exportContext.getExportType()) || Boolean.TRUE == filterToSelect) {
                        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) byListParam.get("selectedRows");
                        if (startIndex >= selectedRows.size()) {
                            // Select配置模式导出，查询至最后一页的边界，终止执行
                            break;
                        }
                    } else {
                        // With realCount 250 and a fixed batch of 100, windows start at 0, 100 and
                        // 200; at 300 this check ends the loop.
                        int realCount = (Integer) byListParam.get("realCount");
                        // 因为startIndex在循环末尾+=batchSize;所以不用-1
                        if (startIndex >= realCount) {
                            // Filter配置模式导出，查询至最后一页的边界，终止执行
                            break;
                        }
                    }

                    BillList billList = exportStart.getExportContext().getBillListClone();
                    // Serial mode waits for the single permit before submitting; parallel mode
                    // blocks in take until a BillList copy is in the pool.
                    if (exportStart.getExportContext().isSerialModel()) {
                        serialModelSemaphore.acquire();
                    } else {
                        LinkedBlockingQueue<BillList> queue = (LinkedBlockingQueue<BillList>) extObject;
                        billList = queue.take();
                    }
                    // 提交BillList模式下的DataLoad子线程
                    super.submitWithTimeOut(new DataLoadByListTask(startIndex, suggestBatchSize, this, billList));
                    // The window moves by the full batch size even when fewer rows remain; the
                    // bound check at the top ends the loop.
                    startIndex += suggestBatchSize;

                } else {
                    //算出这次下发的id列表
                    int endIndex = startIndex + suggestBatchSize;

                    // With 250 keys and a fixed batch of 100, slices are 0-100 and 100-200;
                    // 200-300 is clamped to 200-250 and isEnd stops the loop after that
                    // submission. isEnd is set only when endIndex exceeds the size.
                    int size = allPkIds.size();
                    if (endIndex > size) {
                        endIndex = size;
                        isEnd = true;
                    }
                    // subList returns a view backed by allPkIds, not a copy.
                    List<Object> subPkIds = allPkIds.subList(startIndex, endIndex);
                    String entitytype = exportStart.getExportContext().getTpl().getString("entitytype");
                    MEMSQueryRecord memsQueryRecord = (MEMSQueryRecord) extObject;

                    if (exportStart.getExportContext().isSerialModel()) {
                        serialModelSemaphore.acquire();
                    }
                    // A query-configuration entity type takes priority; the child-entity task is
                    // chosen only after dealMemsChildEntity has marked the main entity finished
                    // and the type equals "MEMS" exactly; anything else goes to the plain template
                    // task.
                    if (exportContext.getTplQueryEntityType() != null) {
                        // 主表使用查询配置导出
                        super.submitWithTimeOut(new DataLoadByQueryCfgTask(subPkIds, this));
                    } else if (memsQueryRecord != null && memsQueryRecord.isMainEntityHasFinished() && "MEMS".equals(entitytype)) {
                        //关联实体
                        super.submitWithTimeOut(new DataLoadByChildEntityTask(memsQueryRecord.getCurrentChildEnitytId(), subPkIds, this));
                        // 其它常规情况
                    } else {
                        super.submitWithTimeOut(new DataLoadByTplTask(subPkIds, this));
                    }
                    startIndex = endIndex;
                }
                // Because the suggester is re-run here, the next iteration's batch size can
                // differ. A failure in one iteration is logged and interrupts the main thread, and
                // the loop re-checks its condition.
                suggester.runDataFlowSuggest();
            } catch (Throwable e) {
                log.error(e);
                //写错误日志
                exportStart.writeErrorLog(e);
                //终止主线程
                interruptMainThread();
            }
        }
        // Reopens the loop so the next dispatch call, for the next child entity, runs at all.
        isEnd = false;
    }

    /**
     * Polls the inherited child counter every 500 ms until it is zero or null; on interruption it
     * restores the interrupt flag and returns without waiting further.
     */
    @ExcludeFromJacocoGeneratedReport
    private void waiteMainEntityQueryFinished() {
        while (super.childThreadMonitor != null && super.childThreadMonitor.get() > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (InterruptedException e) {
                log.error(e);
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * 处理mems子实体数据
     *
     * @param exportContext
     */
    @ExcludeFromJacocoGeneratedReport
    private void dealMemsChildEntity(ExportContext exportContext) {
        try {
            // Relation values are read only after the running-task counter has reached zero.
            waiteMainEntityQueryFinished();
            if (extObject != null) {
                MEMSQueryRecord memsQueryRecord = (MEMSQueryRecord) extObject;
                // This flag switches the task choice in dispatch to the child-entity task.
                memsQueryRecord.setMainEntityHasFinished(true);
                // One extra slot holds the main entity's count, stored under the main form id.
                Map<String, Integer> entityQueryedCountMap = Maps.newHashMapWithExpectedSize(
                        memsQueryRecord.getChildRelateValus().size() + 1);
                entityQueryedCountMap.put(exportContext.getMainFormId(), allPkIds.size());
                Iterator<Map.Entry<String, Set<Object>>> iterator = memsQueryRecord.getChildRelateValus().entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Set<Object>> next = iterator.next();
                    String fields = memsQueryRecord.getFieldMap().get(next.getKey());
                    // The stored value is "left,right"; only the left property is matched against
                    // the collected values in the child entity.
                    String[] split = fields.split(",");
                    DataSet ds = null;
                    List<Object> subEntityIds = new ArrayList<>();
                    // The child entity's data rule and main business unit permission filters apply
                    // alongside the relation filter.
                    QFilter dataRuleFilter = DataValidateServiceHelper.getDataRule(next.getKey(), "47150e89000000ac", null);
                    QFilter mainBUFilter = DataValidateServiceHelper.getPermMainBUQFilter(next.getKey());
                    log.info("QueryDispatcher#dealMemsChildEntity dataRuleFilter:{} mainBUFilter:{}",
                            dataRuleFilter, mainBUFilter);
                    QFilter qFilter = new QFilter(split[0], "in", next.getValue());
                    // Entities with history versions are limited to rows whose iscurrentversion is
                    // "1".
                    boolean hasHis = ImportServiceHelper.hasHis(next.getKey());
                    if (hasHis) {
                        qFilter.and(new QFilter("iscurrentversion", "=", "1"));
                    }
                    // The data set is closed in finally, so it is released even if iteration
                    // fails.
                    try {
                        ds = QueryServiceHelper.queryDataSet("dealMemsChildEntity",
                                next.getKey(), "id", new QFilter[]{qFilter, dataRuleFilter, mainBUFilter}, null);
                        ds.forEach(row -> {
                            subEntityIds.add(row.get(0));
                        });
                    } finally {
                        if (ds != null) {
                            ds.close();
                        }
                    }
                    entityQueryedCountMap.put(next.getKey(), subEntityIds.size());
                    // Swapping the key list and resetting startIndex makes the next dispatch slice
                    // the child ids from the start; the total bill count grows by their number.
                    allPkIds = subEntityIds;
                    exportContext.getTotalBillCount().getAndAdd(allPkIds.size());
                    startIndex = 0;
                    memsQueryRecord.setCurrentChildEnitytId(next.getKey());
                    dispatch();
                }
                // Puts each entity's queried id count and the size of each relation value set into
                // the export trace.
                traceEntityQueryedCount(entityQueryedCountMap, memsQueryRecord.getChildRelateValus());
            }
        } catch (Throwable e) {
            log.error(e);
            //写错误日志
            getExportStart().writeErrorLog(e);
            //终止主线程
            super.interruptMainThread();
        }
    }

    /**
     * 按过滤将数据转为按选择顺序，同时，删除其他无关数据
     */
    private void initSelectRowsByFilter() {
        // Only ByList Filter exports flagged isFilterToSelectByList are converted; the full key
        // list becomes selectedRows, so dispatch pages over rows rather than realCount.
        ExportContext exportContext = exportStart.getExportContext();
        Object filterToSelect = exportContext.getExtOption().get("isFilterToSelectByList");
        if ("ByList".equalsIgnoreCase(getExportStart().getExportContext().getExportModle())
                && "Filter".equalsIgnoreCase(exportContext.getExportType())
                && Boolean.TRUE == filterToSelect) {
            ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();

            // When present, the second and third primary key fields give each row's entry and
            // sub-entry keys.
            List<ListField> pkFields = exportContext.getBillList().getListModel().getProvider().getPKFields();
            List<String> pkFieldNames = new ArrayList<>(pkFields.size());
            pkFields.forEach(field -> pkFieldNames.add(field.getFieldName()));
            // A query entity, if set, replaces the main form as the entity queried.
            String entityId = exportContext.getMainFormId();
            if (StringUtils.isNotEmpty(exportContext.getQueryEntityId())) {
                entityId = exportContext.getQueryEntityId();
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
            List<Object> allPkIds = exportStart.getExportContext().getAllPkIds();
            //查询分批  --in最大限制
            String maxsize = System.getProperty("orm.opt.in.maxsize", "500000");
            // Keys are split so no in filter exceeds the configured limit, 500000 by default; e.g.
            // 1,200,000 keys give ceil(2.4) = 3 sublists.
            int split = (int) Math.ceil(allPkIds.size() / Double.parseDouble(maxsize));
            List<List<Object>> subLists = MethodUtil.averageAssign(allPkIds, split);
            // Without a query entity the rows are read back to get their key field values; with
            // one, each key becomes a row directly and also serves as the query entity key.
            if (StringUtils.isEmpty(exportContext.getQueryEntityId())) {
                DynamicObjectCollection collection = new DynamicObjectCollection();
                subLists.forEach(list -> {
                    DynamicObjectCollection cols = helper.queryOriginalCollection(String.join(",", pkFieldNames), new QFilter[]{new QFilter("id", "in", list)});
                    collection.addAll(cols);
                });

                for (DynamicObject dy : collection) {
                    ListSelectedRow row = new ListSelectedRow(dy.get("id"));
                    // BillList二级列表存在
                    if (pkFields.size() >= 2) {
                        row.setEntryPrimaryKeyValue(dy.get(pkFields.get(1).getFieldName()));
                    }
                    // BillList三级列表存在
                    if (pkFields.size() >= 3) {
                        row.setSubEntryPrimaryKeyValue(dy.get(pkFields.get(2).getFieldName()));
                    }
                    listSelectedRows.add(row);
                }
            } else {
                allPkIds.forEach(id -> {
                    ListSelectedRow row = new ListSelectedRow(id);
                    row.setQueryEntityPrimayKeyValue(id);
                    listSelectedRows.add(row);
                });
            }

            // With realCount gone, selectedRows is the only bound dispatch uses for this export.
            exportStart.getExportContext().getByListParam().put("selectedRows", listSelectedRows);
            exportStart.getExportContext().getByListParam().remove("realCount");
        }
    }

    /**
     * 跟踪关联实体
     *
     * @param entityQueryedCountMap
     * @param childRelateValus
     */
    @ExcludeFromJacocoGeneratedReport
    private void traceEntityQueryedCount(Map<String, Integer> entityQueryedCountMap, Map<String, Set<Object>> childRelateValus) {
        // Each value set is reduced to its size, so the trace holds counts only.
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
        Map<String, Integer> childRelateValusMap = Maps.newHashMapWithExpectedSize(childRelateValus.size());
        Iterator<Map.Entry<String, Set<Object>>> iterator = childRelateValus.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Set<Object>> next = iterator.next();
            childRelateValusMap.put(next.getKey(), next.getValue().size());
        }
        map.put("childRelateValusCount", childRelateValusMap);
        map.put("entityQueryedCount", entityQueryedCountMap);
        exportStart.getMonitor().getExportTrace().getBillCount().put("mems", map);
    }

    /**
     * 初始化虚拟列处理上下文
     */
    private void initHRComplexObjContext() {
        // Called from call only when the template has virtual fields.
        hrComplexObjContext = HRVirtualFieldService.getHRComplexObjContext();
    }

}
