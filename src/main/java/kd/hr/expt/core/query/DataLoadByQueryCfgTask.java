/*
 * Loads one batch of main-object primary keys for a query-scheme export, as a Callable run on a
 * worker thread. call queries the template's query entity for the id of the main entity and each
 * joined entity, groups the rows by main id, and loads the referenced objects once per entity. It
 * fills them into two parallel structures, fires the afterQueryData user plugin event, and puts
 * MEMS or MESS bill data on the dispatcher's output queue. The dispatcher supplies the shared
 * state: the child-thread counter, both semaphores, the suggester and the queue. On failure the
 * error is logged and the main thread interrupted, while the finally block closes the data set and
 * releases the child semaphore.
 */
package kd.hr.expt.core.query;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.QueryEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.MEMSExportBillData;
import kd.hr.expt.common.dto.MESSExportBillData;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.dto.Pair;
import kd.hr.hies.common.util.MethodUtil;

/**
 * 基于查询方案导出的数据加载子线程任务
 * 按主对象维度加载各关联对象数据，并放入输出队列
 */
public class DataLoadByQueryCfgTask implements Callable<Object> {
    // 日志
    private static Log log = LogFactory.getLog(DataLoadByQueryCfgTask.class);

    /**
     * 当前批次的pkid
     */
    private List<Object> subPkids;
    /**
     * 当前子线程数量监控器
     */
    private AtomicInteger childThreadMonitor;

    private QueryDispatcher dispatcher;

    /**
     * The counter is taken from the dispatcher, so every task built on the same dispatcher changes
     * one shared AtomicInteger.
     */
    public DataLoadByQueryCfgTask(List<Object> subPkids, QueryDispatcher dispatcher) {
        this.childThreadMonitor = dispatcher.getChildThreadMonitor();
        this.subPkids = subPkids;
        this.dispatcher = dispatcher;
    }

    public List<Object> getSubPkids() {
        return subPkids;
    }

    public AtomicInteger getChildThreadMonitor() {
        return childThreadMonitor;
    }

    public QueryDispatcher getDispatcher() {
        return dispatcher;
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public Object call() throws Exception {
        // Counted before the try block; the matching decrement sits in finally, so the counter
        // tracks tasks currently inside call.
        childThreadMonitor.getAndIncrement();
        long start = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(dispatcher.getExportStart().getExportContext().getRc());
        log.info("DataLoadByTplTask_started.");
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
        ExportContext exportContext = dispatcher.getExportStart().getExportContext();
        DynamicObject tpl = exportContext.getTpl();
        String entitytype = tpl.getString("entitytype");
        String tmpltype = tpl.getString("tmpltype");
        String mainEntityId = exportContext.getMainEntityType().getName();
        DataSet queryDataSet = null;
        try {
            QueryEntityType queryEntityType = exportContext.getTplQueryEntityType();
            List<String> entitys = this.getAllJoinEntitys(queryEntityType);
            // 获取entityId.id 字段
            List<String> selectFields = new LinkedList<>();
            // Only an alias equal to the main entity's name maps to plain "id"; every other alias
            // selects its own id, e.g. aliases [main, a, b] give "id,a.id,b.id".
            entitys.forEach(en -> {
                if (en.equals(mainEntityId)) {
                    selectFields.add("id");
                } else {
                    selectFields.add(en + ".id");
                }
            });
            long start1 = System.currentTimeMillis();

            // Restricts the query to this batch's keys, combined below with the export's list
            // filters; a null filter list is replaced by an empty one so the batch filter can
            // still be appended.
            QFilter[] qFilters = new QFilter[]{
                    new QFilter("id", "in", subPkids)
            };
            List<QFilter> allQFilters = MethodUtil.arrayToList(exportContext.getListFilters());
            if (allQFilters == null) {
                allQFilters = new LinkedList<>();
            }
            allQFilters.addAll(MethodUtil.arrayToList(qFilters));
            // 按主对象id排序，同一主对象的数据相邻
            queryDataSet = exportContext.getTplQueryEntityType().getQueryDataSet(String.join(",", selectFields),
                    allQFilters.toArray(new QFilter[0]), "id");
            // Structure one holds, per main object, entity name to id to object; the inner HashMap
            // keeps one entry per id and no row order.
            List<Map<String, Map<Object, DynamicObject>>> dataList = new LinkedList<>();
            Map<String, Map<Object, DynamicObject>> dataItemMap = Maps.newHashMapWithExpectedSize(6);

            // 结构二：按查询顺序保存各对象id
            List<Map<String, List<Pair<Object, DynamicObject>>>> dataList2 = new LinkedList<>();
            // Structure two holds the same ids as pairs in query order, keeping repeats, with the
            // object slot filled later.
            Map<String, List<Pair<Object, DynamicObject>>> dataItemMap2 = Maps.newHashMapWithExpectedSize(6);

            // 获取每个对象所有id
            Map<String, Set<Object>> entityIdsMap = Maps.newHashMapWithExpectedSize(6);
            // Because rows are sorted by id, a change from lastId starts a new group: rows with
            // main ids 1, 1, 2 yield two groups, the first collecting the joined ids of both of
            // its rows.
            Object lastId = null;
            while (queryDataSet.hasNext()) {
                Row next = queryDataSet.next();
                Object id = next.get("id");
                Set<Object> ids = entityIdsMap.computeIfAbsent(mainEntityId, val -> new HashSet<>(16));
                ids.add(id);
                if (!id.equals(lastId)) {
                    // 与上条数据id不一致，为新的一组数据
                    dataItemMap = Maps.newHashMapWithExpectedSize(6);
                    dataList.add(dataItemMap);
                    dataItemMap2 = Maps.newHashMapWithExpectedSize(6);
                    dataList2.add(dataItemMap2);
                    lastId = id;
                    Map<Object, DynamicObject> objectMap = dataItemMap.computeIfAbsent(mainEntityId
                            , val -> Maps.newHashMapWithExpectedSize(16));
                    // Values start as null placeholders and are filled after all ids are loaded in
                    // bulk.
                    objectMap.put(lastId, null);
                    List<Pair<Object, DynamicObject>> objectList2 = dataItemMap2.computeIfAbsent(mainEntityId
                            , val -> Lists.newLinkedList());
                    objectList2.add(new Pair<>(lastId, null));
                }
                for (String entityId : entitys) {
                    // 主对象已添加
                    if (entityId.equals(mainEntityId)) {
                        continue;
                    }
                    Object entId = next.get(entityId + ".id");
                    // A row with no value for a joined entity adds nothing for it, so a group may
                    // lack that entity's key entirely.
                    if (ObjectUtils.isEmpty(entId)) {
                        continue;
                    }
                    Set<Object> childIds = entityIdsMap.computeIfAbsent(entityId, val -> new HashSet<>(16));
                    childIds.add(entId);
                    Map<Object, DynamicObject> objectMap = dataItemMap.computeIfAbsent(entityId,
                            val -> Maps.newHashMapWithExpectedSize(16));
                    objectMap.put(entId, null);
                    List<Pair<Object, DynamicObject>> objectList2 = dataItemMap2.computeIfAbsent(entityId
                            , val -> Lists.newLinkedList());
                    objectList2.add(new Pair<>(entId, null));
                }

            }
            // 加载数据
            Map<Object, DynamicObject> loadDynamicObject = loadDynamicObject(entityIdsMap);
            long spense = System.currentTimeMillis() - start1;
            // Reports the time spent from building the query through bulk loading to the
            // suggester.
            dispatcher.getSuggester().addExpenseTimes(spense);
            AfterQueryDataEventArgs args = new AfterQueryDataEventArgs(exportContext);
            // IMPT hands structure one straight to the plugin; other types give it a copy built
            // from structure two, whose pair objects stay untouched for the write-back below.
            if ("IMPT".equals(tmpltype)) {
                fillDynamicObject(loadDynamicObject, dataList);
                args.setQueryDataList(dataList);
            } else {
                fillDynamicObject2(loadDynamicObject, dataList2);
                args.setQueryDataList(this.transform(dataList2));
            }
            UserExportPluginEngine.fireUserPluginEvent(dispatcher.getExportStart(), "afterQueryData", args);
            // A plugin may set the list to null; an empty list makes the following loop a no-op.
            if (args.getQueryDataList() == null) {
                args.setQueryDataList(new ArrayList<>(0));
            }

            int retryCount = 100;
            args.getQueryDataList().forEach(item -> {
                // MEMS sends each loaded object as its own bill, counting only objects of non-main
                // entities in the total bill count.
                if ("MEMS".equalsIgnoreCase(entitytype)) {
                    item.forEach((key, val) -> val.values().forEach(data -> {
                        MEMSExportBillData billData = new MEMSExportBillData();
                        billData.setData(data);
                        billData.setEntityId(key);
                        if (!key.equals(mainEntityId)) {
                            exportContext.getTotalBillCount().getAndIncrement();
                        }
                        dispatcher.putToOutQueue(billData, retryCount);
                    }));
                } else if ("MESS".equalsIgnoreCase(entitytype)) {
                    // MESS with IMPT sends one bill per main-object group, holding each entity's
                    // objects as an array.
                    if ("IMPT".equals(tmpltype)) {
                        MESSExportBillData billData = new MESSExportBillData();
                        Map<String, DynamicObject[]> map = Maps.newHashMapWithExpectedSize(6);
                        item.forEach((key, val) -> {
                            map.put(key, val.values().toArray(new DynamicObject[]{}));
                        });
                        billData.setEntityData(map);
                        billData.setEntityId(exportContext.getMainEntityType().getName());
                        dispatcher.putToOutQueue(billData, retryCount);
                    }
                }
            });

            // MESS with EXPT merges the plugin's result by entity, then writes objects back into
            // structure two by id so the original row order and repeats are kept; one bill per
            // group follows.
            if ("MESS".equalsIgnoreCase(entitytype) && "EXPT".equals(tmpltype)) {
                Map<String, Map<Object, DynamicObject>> tempMap = this.transformToMap(args.getQueryDataList());
                this.replaceDyForDataList(dataList2, tempMap);
                dataList2.forEach(item -> {
                    MESSExportBillData billData = new MESSExportBillData();
                    Map<String, DynamicObject[]> map = Maps.newHashMapWithExpectedSize(6);
                    item.forEach((key, val) -> {
                        List<DynamicObject> list = new ArrayList<>(val.size());
                        val.forEach(pair -> {
                            // After the write-back a slot can be null where the plugin's data has
                            // no object for that id, so arrays may contain null entries.
                            list.add(pair.getSecond());
                        });
                        map.put(key, list.toArray(new DynamicObject[]{}));
                    });
                    billData.setEntityData(map);
                    billData.setEntityId(exportContext.getMainEntityType().getName());
                    dispatcher.putToOutQueue(billData, retryCount);
                });
            }
        } catch (Throwable e) {
            // Any Throwable is logged, written to the export's error log and turns into an
            // interrupt of the main thread; the task returns null and the finally block still
            // runs.
            log.error(e);
            dispatcher.getExportStart().writeErrorLog(e);
            // 中断主线程
            dispatcher.interruptMainThread();
            // 子线程无返回值
            return null;
        } finally {
            if (queryDataSet != null) {
                queryDataSet.close();
            }
            // Records the whole task time, measured from the start taken at the top of call.
            dispatcher.getExportStart().getMonitor()
                    .addExpenseStatistics(DataLoadByQueryCfgTask.class, System.currentTimeMillis() - start, false);
            // The serial-model semaphore is released only in serial mode; the child semaphore is
            // released on every exit through finally.
            if (dispatcher.getExportStart().getExportContext().isSerialModel()) {
                dispatcher.getSerialModelSemaphore().release();
            }
            childThreadMonitor.getAndDecrement();
            dispatcher.getChildThreadSemaphore().release();
        }
        return null;
    }

    /**
     * 加载数据
     *
     * @return key=ID,value=Dynamicobject
     */
    private Map<Object, DynamicObject> loadDynamicObject(Map<String, Set<Object>> entityIdsMap) {
        // Each entity name builds its own helper and loads all of its ids in one call; every
        // result is stored under its primary key value.
        Map<Object, DynamicObject> dysMap = Maps.newHashMapWithExpectedSize(16);
        entityIdsMap.forEach((key, val) -> {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(key);
            DynamicObject[] objectArray = helper.loadDynamicObjectArray(val.toArray());
            for (DynamicObject obj : objectArray) {
                dysMap.put(obj.getPkValue(), obj);
            }
        });
        return dysMap;
    }


    /**
     * 填充数据
     */
    private void fillDynamicObject(Map<Object, DynamicObject> loadDynamicObject, List<Map<String, Map<Object,
            DynamicObject>>> dataList) {
        // computeIfAbsent also computes when the mapped value is null, so each placeholder becomes
        // the loaded object, or stays null if none was loaded for that id.
        dataList.forEach(item -> item.forEach((key, val) -> {
            val.keySet().forEach(id -> {
                val.computeIfAbsent(id, va -> loadDynamicObject.get(id));
            });
        }));
    }

    /**
     * 填充数据  结构2
     */
    private void fillDynamicObject2(Map<Object, DynamicObject> loadDynamicObject,
                                    List<Map<String, List<Pair<Object, DynamicObject>>>> dataList) {
        // Every pair is set from the loaded map, so repeated ids in one list all point to the same
        // object.
        dataList.forEach(item -> {
            item.forEach((key, val) -> {
                val.forEach(pair -> {
                    pair.setSecond(loadDynamicObject.get(pair.getFirst()));
                });
            });
        });
    }


    /**
     * 获取主实体及所有关联实体的别名
     */
    private List<String> getAllJoinEntitys(QueryEntityType queryEntityType) {
        // The main entity alias comes first, followed by the join aliases in the order
        // getJoinEntitys returns them.
        List<String> list = new LinkedList<>();
        list.add(queryEntityType.getEntityAlias());
        queryEntityType.getJoinEntitys().forEach(en -> {
            list.add(en.getAlias());
        });
        return list;
    }

    /**
     * 通过复制，将二结构转换为一结构
     */
    private List<Map<String, Map<Object, DynamicObject>>> transform(List<Map<String, List<Pair<Object, DynamicObject>>>>
                                                                            dataList) {
        // Builds new maps from the pairs; repeated ids within one entity list collapse to one
        // entry, the last pair winning.
        List<Map<String, Map<Object, DynamicObject>>> queryDataList =
                Lists.newArrayListWithCapacity(dataList.size());
        dataList.forEach(map -> {
            Map<String, Map<Object, DynamicObject>> item = Maps.newHashMapWithExpectedSize(map.size());
            map.forEach((key, val) -> {
                Map<Object, DynamicObject> childItem = Maps.newHashMapWithExpectedSize(val.size());
                val.forEach(va -> {
                    childItem.put(va.getFirst(), va.getSecond());
                });
                item.put(key, childItem);
            });
            queryDataList.add(item);
        });
        return queryDataList;
    }

    // 按实体编码合并所有数据，key=实体编码，value=<ID,DynamicObject>
    private Map<String, Map<Object, DynamicObject>> transformToMap(List<Map<String, Map<Object, DynamicObject>>>
                                                                           mapList) {
        // Merges all groups into one map per entity; an id present in several groups keeps the
        // object from the last group.
        Map<String, Map<Object, DynamicObject>> map = Maps.newHashMapWithExpectedSize(6);
        mapList.forEach(row -> {
            row.forEach((key, val) -> {
                Map<Object, DynamicObject> objectMap = map.computeIfAbsent(key,
                        va -> Maps.newHashMapWithExpectedSize(16));
                objectMap.putAll(val);
            });
        });
        return map;
    }

    // 将经过扩展过滤处理后的数据 重新填充到原数据中 结构2进行处理
    private void replaceDyForDataList(List<Map<String, List<Pair<Object, DynamicObject>>>> dataList,
                                      Map<String, Map<Object, DynamicObject>> tmpMap) {
        // When the merged map has no entry or an empty one for an entity, its pairs keep their
        // current objects; otherwise each pair takes the object for its id, null if that id is
        // absent.
        dataList.forEach(map -> {
            map.forEach((key, val) -> {
                Map<Object, DynamicObject> objectMap = tmpMap.get(key);
                val.forEach(va -> {
                    if (ObjectUtils.isEmpty(objectMap)) {
                        return;
                    }
                    DynamicObject dy = objectMap.get(va.getFirst());
                    va.setSecond(dy);
                });
            });
        });
    }

}
