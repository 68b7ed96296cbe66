/*
 * Loads one batch of main-entity records by primary key for a template-driven export, lets user
 * plugins adjust them through the "afterQueryData" event, and puts one bill object per record on
 * the dispatcher's out queue. The template's entitytype chooses the bill shape: SE attaches HR
 * virtual field values per person, MESS loads related child entities in bulk and groups them per
 * main record, and MEMS only collects relation values into the dispatcher's shared
 * MEMSQueryRecord. State shared with other tasks lives in the dispatcher: a running-task counter,
 * the child-thread and serial-model semaphores, the batch-size suggester and the MEMS record,
 * which is updated under a lock on the record itself.
 */
package kd.hr.expt.core.query;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.business.HRVirtualFieldService;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.MEMSExportBillData;
import kd.hr.expt.common.dto.MEMSQueryRecord;
import kd.hr.expt.common.dto.MESSExportBillData;
import kd.hr.expt.common.dto.SingleExportBillData;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.expt.common.util.ExportUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

/**
 * 生成模板查询核心操作的运行实例
 */
public class DataLoadByTplTask implements Callable<Object> {
    private static Log log = LogFactory.getLog(DataLoadByTplTask.class);
    /**
     * Primary keys of the single batch this task loads in call.
     */
    private List<Object> subPkids;
    /**
     * Counter taken from the dispatcher and shared by every task built with it; each call raises
     * it on entry and lowers it in finally, so it counts tasks that are still running.
     */
    private AtomicInteger childThreadMonitor;
    private QueryDispatcher dispatcher;

    /**
     * The dispatcher must be non-null, because its counter is read before any field is set.
     */
    public DataLoadByTplTask(List<Object> subPkids, final QueryDispatcher dispatcher) {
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

    /**
     * 生成模板查询的核心操作
     *
     * @return
     * @throws Exception
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public Object call() throws Exception {
        // Raised before the try block; the matching decrement and the semaphore releases sit in
        // the finally block below.
        this.childThreadMonitor.getAndIncrement();
        long start = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(this.dispatcher.getExportStart().getExportContext().getRc());
        this.log.info("DataLoadByTplTask_started.");
        //禁用引用基础资料缓存
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);

        ExportContext exportContext = this.dispatcher.getExportStart().getExportContext();
        DynamicObject tpl = exportContext.getTpl();
        try {
            MainEntityType mainEntityType = exportContext.getMainEntityType();
            long start1 = System.currentTimeMillis();
            // All keys of the batch are loaded in one call, using the main entity type from the
            // export context.
            DynamicObject[] mainDatas = BusinessDataServiceHelper.load(this.subPkids.toArray(),
                mainEntityType);

            AfterQueryDataEventArgs args = new AfterQueryDataEventArgs(exportContext);
            // Every branch below walks args.getDataList() rather than mainDatas, so a plugin that
            // replaces or filters this list changes what gets exported.
            args.setDataList(MethodUtil.arrayToList(mainDatas));

            // Empty when passed to the virtual field query; the SE branch then reads it to turn a
            // record's person id into the key of its value map, so the code relies on that query
            // filling it.
            Map<Object, Object> personIdMap = Maps.newHashMapWithExpectedSize(mainDatas.length);
            // When the template has no HR virtual fields, the value list is never set and the SE
            // branch skips attaching values.
            if (!ObjectUtils.isEmpty(exportContext.getTplHRVirtualFields())) {
                args.setHrVirtualFieldValList(queryHRVirtualFieldValue(mainDatas, personIdMap));
            }
            UserExportPluginEngine.fireUserPluginEvent(this.dispatcher.getExportStart(),
                "afterQueryData", args);

            // Only the load and plugin time is measured here and reported to the suggester, the
            // same object whose suggested batch size drives child loading in
            // smartLoadChildEntityData.
            long spense = System.currentTimeMillis() - start1;
            this.dispatcher.getSuggester().addExpenseTimes(spense);

            // 按模板实体类型组装导出数据
            String entitytype = tpl.getString("entitytype");
            // SE: one SingleExportBillData per record, carrying the record and, when present, its
            // person's virtual field values.
            if ("SE".equalsIgnoreCase(entitytype)) {

                for (DynamicObject data : args.getDataList()) {
                    SingleExportBillData billData = new SingleExportBillData();
                    billData.setData(data);
                    if (!ObjectUtils.isEmpty(args.getHrVirtualFieldValList())) {
                        Object personId = ExportUtil.getDynamicObjectHrPersonId(data, exportContext.getHrVirtualFieldRegister());
                        // This is a two-step lookup: the record's person id goes through
                        // personIdMap, and the result is the key into the value map. The first
                        // step yields null when the person id has no entry.
                        billData.setHrVirtualFieldVal(args.getHrVirtualFieldValList().get(personIdMap.get(personId)));
                    }
                    billData.setEntityId(mainEntityType.getName());
                    int retryCount = 100;
                    this.dispatcher.putToOutQueue(billData, retryCount);
                }
            } else if ("MESS".equalsIgnoreCase(entitytype)) {

                // Filled by loadChildRelateData with child entity id mapped to the main-side
                // relation field name.
                Map<String, String> fieldMap = Maps.newHashMapWithExpectedSize(6);
                Map<String, Map<Object, List<DynamicObject>>> childMap = this.loadChildRelateData(tpl, args.getDataList(), fieldMap);

                // Each main record gets a map holding itself under the main entity name, plus one
                // array per child entity that has matching rows. For example, a record with dept 5
                // and child map A {5: [a1, a2]} gets A mapped to [a1, a2]; child entities with no
                // match add no key at all.
                for (DynamicObject mainData : args.getDataList()) {
                    Map<String, DynamicObject[]> enitytDataMap = Maps.newHashMapWithExpectedSize(3);
                    enitytDataMap.put(mainEntityType.getName(), new DynamicObject[]{mainData});
                    Iterator<Map.Entry<String, Map<Object, List<DynamicObject>>>> iterator = childMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Map<Object, List<DynamicObject>>> next = iterator.next();
                        Object mainVal = mainData.get(fieldMap.get(next.getKey()));
                        List<DynamicObject> childVals = next.getValue().get(mainVal);
                        if (CollectionUtils.isNotEmpty(childVals)) {
                            enitytDataMap.put(next.getKey(), childVals.toArray(new DynamicObject[0]));
                        }
                    }

                    MESSExportBillData billData = new MESSExportBillData();
                    billData.setEntityData(enitytDataMap);
                    billData.setEntityId(mainEntityType.getName());
                    int retryCount = 100;
                    this.dispatcher.putToOutQueue(billData, retryCount);
                }
            } else if ("MEMS".equalsIgnoreCase(entitytype)) {
                // MEMS: child rows are not loaded here; the dispatcher's extra object must be a
                // MEMSQueryRecord, otherwise the cast throws and the catch block ends the task.
                MEMSQueryRecord record = (MEMSQueryRecord) this.dispatcher.getExtObject();

                for (DynamicObject data : args.getDataList()) {

                    if (record != null) {
                        // childRelateValus收集子实体关联字段的取值，作为查询子实体时的查询条件
                        Map<String, Set<Object>> childRelateValus = record.getChildRelateValus();
                        //主数据的实体关联字段是子实体的关联值
                        Iterator<Map.Entry<String, String>> iterator = record.getFieldMap().entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, String> next = iterator.next();
                            // 这里写成线程安全模式

                            synchronized (record) {
                                Set<Object> vals = childRelateValus.get(next.getKey());
                                if (vals == null) {
                                    vals = new HashSet<Object>(16);
                                    childRelateValus.put(next.getKey(), vals);
                                }

                                // value以逗号分隔，第二段为主实体关联字段
                                String fileds = record.getFieldMap().get(next.getKey());
                                // The field map value must contain a comma, otherwise split[1]
                                // throws. For the value "a,b", the main record's field b is read.
                                String[] split = fileds.split(",");
                                Object val = data.get(split[1]);
                                // Locale strings are reduced to their current-locale text, so the
                                // set holds plain values.
                                if (val instanceof ILocaleString) {
                                    val = ((ILocaleString) val).getLocaleValue();
                                }

                                vals.add(val);
                            }
                        }
                    }

                    MEMSExportBillData billData = new MEMSExportBillData();
                    billData.setData(data);
                    billData.setEntityId(mainEntityType.getName());
                    int retryCount = 100;
                    this.dispatcher.putToOutQueue(billData, retryCount);
                }
            }
        } catch (Throwable e) {
            this.log.error(e);
            this.dispatcher.getExportStart().writeErrorLog(e);
            this.dispatcher.interruptMainThread();
        } finally {
            // The elapsed time covers the whole call, including queueing; the earlier suggester
            // timing covered only the load and plugin step.
            this.dispatcher.getExportStart().getMonitor()
                .addExpenseStatistics(DataLoadByTplTask.class, System.currentTimeMillis() - start, false);
            // The serial-model permit is released only when the export runs in serial model, while
            // the child-thread permit below is released on every path through the try block.
            if (dispatcher.getExportStart().getExportContext().isSerialModel()) {
                dispatcher.getSerialModelSemaphore().release();
            }
            this.childThreadMonitor.getAndDecrement();
            this.dispatcher.getChildThreadSemaphore().release();
        }
        return null;
    }

    /**
     * 加载子实体数据
     *
     * 输出格式： Map<子实体id， Map<子实体关联字段的值， List<子实体数据>>>
     *
     * @param tpl
     * @param mainDatas
     * @param fieldMap  主实体关联字段 key 子实体ID  value 主实体关联字段名
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    private Map<String, Map<Object, List<DynamicObject>>> loadChildRelateData(DynamicObject tpl,
                                                                              List<DynamicObject> mainDatas, Map<String, String> fieldMap) {
        // Each entityrelation row names a child entity plus the child-side (left) and main-side
        // (right) relation properties.
        DynamicObjectCollection entityrelation = tpl.getDynamicObjectCollection("entityrelation");
        // childMap 子实体ID--(子实体关联字段的值--子实体数据)
        // fieldMap 子实体ID----主实体关联字段
        Map<String, Map<Object, List<DynamicObject>>> childMap = Maps.newHashMapWithExpectedSize(entityrelation.size());

        // 查询子实体数据时，使用子实体的关联字段 in (主实体的值, ...)来进行查询，再来聚合

        String childId;
        String relationleftprop;
        String relationrightprop;
        for (DynamicObject child : entityrelation) {
            childId = child.getString("rentity.id");
            relationleftprop = child.getString("relationleftprop");
            relationrightprop = child.getString("relationrightprop");
            // Rows missing either property are skipped, so that child entity gets neither a
            // fieldMap nor a childMap entry. Any prefix up to the first dot is removed: "x.dept"
            // becomes "dept", and a name without a dot is kept whole because indexOf returns -1.
            if (StringUtils.isNotEmpty(relationleftprop) && StringUtils.isNotEmpty(relationrightprop)) {
                // 子实体的关联字段名称
                relationleftprop = relationleftprop.substring(relationleftprop.indexOf('.') + 1);
                // 主实体的关联字段名称
                relationrightprop = relationrightprop.substring(relationrightprop.indexOf('.') + 1);

                fieldMap.put(childId, relationrightprop);

                // One value per main record, including duplicates and nulls, with locale strings
                // reduced to text to serve as the in-filter values.
                List<Object> list = new ArrayList<Object>(mainDatas.size());
                for (DynamicObject data : mainDatas) {
                    Object val = data.get(relationrightprop);
                    if (val instanceof ILocaleString) {
                        val = ((ILocaleString) val).getLocaleValue();
                    }
                    list.add(val);
                }
                QFilter qFilter = new QFilter(relationleftprop, "in", list);

                // 进行子实体数据查询。 childArrs是一个列表，里面包含了对应的字实体的对象
                List<DynamicObject> childArrs = this.smartLoadChildEntityData(childId, qFilter);

                // Plugins receive the same afterQueryData event for child rows. A plugin that sets
                // the list to null is treated as returning no rows.
                AfterQueryDataEventArgs args = new AfterQueryDataEventArgs(this.dispatcher.getExportStart().getExportContext());
                args.setDataList(childArrs);
                UserExportPluginEngine.fireUserPluginEvent(this.getDispatcher().getExportStart(), "afterQueryData", args);
                if (args.getDataList() == null) {
                    args.setDataList(new ArrayList<DynamicObject>(0));
                }

                // 把子实体-集合统一打成一个Map。 key 实体关联字段的值 val 数据集合
                Map<Object, List<DynamicObject>> tempMap = Maps.newHashMapWithExpectedSize(args.getDataList().size());
                // Child rows are grouped by their raw relation value: c1 (dept 5), c2 (dept 5) and
                // c3 (dept 7) give {5: [c1, c2], 7: [c3]}.
                for (DynamicObject childData : args.getDataList()) {
                    Object relationVal = childData.get(relationleftprop);
                    List<DynamicObject> objectList = tempMap.get(relationVal);
                    if (CollectionUtils.isEmpty(objectList)) {
                        objectList = new LinkedList<DynamicObject>();
                        tempMap.put(relationVal, objectList);
                    }
                    objectList.add(childData);
                }
                // When two relation rows name the same child entity, the later row replaces the
                // earlier one's map here and in fieldMap.
                childMap.put(childId, tempMap);
            }
        }
        return childMap;
    }

    /**
     * 加载子实体数据
     *
     * @param childEntityId
     * @param qFilter
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    private List<DynamicObject> smartLoadChildEntityData(final String childEntityId, final QFilter qFilter) {

        // The caller's relation filter is combined at query time with the entity's data rule
        // filter and its main business unit permission filter.
        QFilter dataRuleFilter = DataValidateServiceHelper.getDataRule(childEntityId, "47150e89000000ac", null);
        QFilter mainBUFilter = DataValidateServiceHelper.getPermMainBUQFilter(childEntityId);
        //对于有历史版本的数据，需要考虑当前版本
        boolean hasHis = ImportServiceHelper.hasHis(childEntityId);
        // For entities with history versions, only current-version rows are matched. This changes
        // the qFilter object the caller passed in.
        if (hasHis) {
            qFilter.and(new QFilter("iscurrentversion", "=", "1"));
        }
        //子实体数据的ID集合
        List<Object> objects = QueryServiceHelper.queryPrimaryKeys(childEntityId, new QFilter[]{qFilter, dataRuleFilter, mainBUFilter}, null, -1);
        this.log.info("DataLoadByTplTask#smartLoadChildEntityData dataRuleFilter:{} mainBUFilter:{}", dataRuleFilter, mainBUFilter);
        int count = objects.size();
        List<DynamicObject> list = new ArrayList<DynamicObject>(count);
        int startIndex = 0;
        // 按建议批次大小分批加载
        int endIndex = 0;
        // Keys are loaded in slices of the suggested batch size. For example, with 250 keys and a
        // size of 100, the slices are [0,100), [100,200) and [200,250), and then an empty slice
        // ends the loop. With no keys, or a size of 0, the loop stops at once with nothing loaded.
        while (true) {
            endIndex = startIndex + this.dispatcher.getSuggester().getSuggestBatchSize();
            if (endIndex > count) {
                endIndex = count;
            }
            List<Object> subPkIds = objects.subList(startIndex, endIndex);
            startIndex = endIndex;
            if (CollectionUtils.isEmpty(subPkIds)) {
                break;
            }
            // A new helper is built for each slice, and each slice's rows are appended in key
            // order.
            HRBaseServiceHelper helper = new HRBaseServiceHelper(childEntityId);
            DynamicObject[] dys = helper.loadDynamicObjectArray(subPkIds.toArray());
            list.addAll(Arrays.asList(dys));
        }

        return list;
    }

    /**
     * 针对人员虚拟字段的值进行查询组装
     *
     * @param dys
     * @return Map<personId, Map<hrFieldKey, hrFieldVal>>>
     */
    private Map<Object, Map<String, Object>> queryHRVirtualFieldValue(final DynamicObject[] dys, Map<Object, Object> personIdMap) {
        ExportContext exportContext = dispatcher.getExportStart().getExportContext();
        String persionField = StringUtils.EMPTY;
        DynamicObjectCollection entryentity = exportContext.getHrVirtualFieldRegister().getDynamicObjectCollection("entryentity");
        // Only the last entry row's leftalias is kept, so the person field comes from the
        // register's final entry.
        for (DynamicObject item : entryentity) {
            persionField = item.getString("leftalias");
            item.getString("leftparentalias");
        }
        // The last path segment is dropped to get the person field itself: "person.number" becomes
        // "person".
        persionField = StringUtils.substring(persionField, 0, persionField.lastIndexOf("."));

        Set<Object> personIds = new HashSet<>(dys.length);
        for (DynamicObject dy : dys) {
            // Ids are read as field path plus ".id"; empty ids are skipped, and the set removes
            // duplicates across the batch.
            Object id = dy.get(persionField + ".id");
            if (!ObjectUtils.isEmpty(id)) {
                personIds.add(id);
            }
        }

        String personType = findPersonType(exportContext.getHrVirtualFieldRegister(), persionField);

        //<PersonId, <字段编号，字段值>>>
        Map<Object, Map<String, Object>> relateFieldDataByPerson = Maps.newHashMapWithExpectedSize(16);
        // Without a resolved person type or any person id, the query is skipped and an empty map
        // is returned.
        if (StringUtils.isNotEmpty(personType) && !ObjectUtils.isEmpty(personIds)) {
            relateFieldDataByPerson = HRVirtualFieldService.findRelateFieldDataByPerson(personIds, personType,
                dispatcher.getHrComplexObjContext(), personIdMap);
        }

        return relateFieldDataByPerson;
    }

    /**
     * 通过人员字段查询人员类型
     *
     * @param registerDy
     * @return
     */
    private String findPersonType(final DynamicObject registerDy, String persionField) {
        // The person field path is resolved against the metadata of the entity named in the
        // virtual field register.
        String entityNumber = registerDy.getString("entity.number");
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);

        String[] splitPerson = StringUtils.split(persionField, ".");
        IDataEntityProperty property = null;
        // A two-part path such as "a.b" resolves field b on the base entity of basedata field a,
        // while a one-part path is looked up directly. Three or more parts leave the property
        // null, so null is returned. Both branches assume the field is an IBasedataField.
        if (splitPerson.length == 2) {
            IDataEntityProperty basedataProperty = dataEntityType.getAllFields().get(splitPerson[0]);
            String baseEntityId = ((IBasedataField) basedataProperty).getBaseEntityId();
            MainEntityType baseEntityType = MetadataServiceHelper.getDataEntityType(baseEntityId);
            property = baseEntityType.getAllFields().get(splitPerson[1]);
        } else if (splitPerson.length == 1) {
            property = dataEntityType.getAllFields().get(persionField);
        }

        if (property == null) {
            return null;
        }
        String baseEntityId = ((IBasedataField) property).getBaseEntityId();
        String personType = null;
        // Only three F7 query base entities map to a person entity type; any other id returns
        // null, which makes queryHRVirtualFieldValue skip the value query.
        switch (baseEntityId) {
            case "hrpi_employeef7query":
                personType = "hrpi_employee";
                break;
            case "hrpi_depempf7query":
                personType = "hrpi_depemp";
                break;
            case "hrpi_personf7query":
                personType = "hrpi_person";
                break;
        }

        return personType;
    }
}
