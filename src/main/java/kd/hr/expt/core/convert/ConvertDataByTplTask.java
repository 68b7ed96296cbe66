/*
 * Converts one batch of export bill data into spreadsheet row maps on a worker thread and hands
 * the result to the dispatcher's output queue. Each row is a map from column index to a cell map
 * with "key", "style", "val" and "col" entries. The branch taken depends on the context type:
 * single-entity export, main entity with sub-entities in one sheet, or one sheet per entity. After
 * each conversion, missing entry columns are padded with empty cells. The task shares a
 * running-task counter and two semaphores with the dispatcher, and it releases them in every
 * outcome.
 */
package kd.hr.expt.core.convert;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.common.dto.BaseExportBillData;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.MEMSExportBillData;
import kd.hr.expt.common.dto.MESSExportBillData;
import kd.hr.expt.common.dto.SingleExportBillData;
import kd.hr.expt.common.dto.TplExportConvertData;
import kd.hr.expt.common.dto.WriteDataByMEMSContext;
import kd.hr.expt.common.dto.WriteDataByMESSContext;
import kd.hr.expt.common.dto.WriteDataBySEContext;
import kd.hr.expt.common.dto.WriteDataContext;
import kd.hr.expt.common.util.ExportUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.template.ExportTplDataConvertParam;

import org.apache.poi.ss.usermodel.CellStyle;

/**
 * 按导出模板转换数据并送入输出队列的子线程任务
 */
public class ConvertDataByTplTask implements Callable<Object> {

    private static final Log log = LogFactory.getLog(ConvertDataByTplTask.class);

    /**
     * Counter taken from the dispatcher; call increments it on entry and decrements it in finally,
     * so it reflects tasks currently running.
     */
    private AtomicInteger childThreadMonitor;

    private WriteDataContext context;

    /**
     * Element types must match the context: SingleExportBillData, MESSExportBillData or
     * MEMSExportBillData, or the casts in call throw.
     */
    private List<BaseExportBillData> tempBilldatas;

    private ConvertDataDispatcher dispatcher;

    /**
     * Reads the counter from the dispatcher, so the dispatcher must be non-null here.
     */
    @ExcludeFromJacocoGeneratedReport
    public ConvertDataByTplTask(List<BaseExportBillData> tempBilldatas, WriteDataContext context, ConvertDataDispatcher dispatcher) {
        this.childThreadMonitor = dispatcher.getChildThreadMonitor();
        this.context = context;
        this.tempBilldatas = tempBilldatas;
        this.dispatcher = dispatcher;
    }

    /**
     * Main-entity fields occupy columns 0..n-1, and entry fields from all next formats are
     * numbered on from n in list order. For example, with 3 main fields and entry formats of 2 and
     * 1 fields, entry columns are 3, 4 and 5, and a row lacking column 4 receives the placeholder
     * built for column 4. Rows missing the same column share one placeholder map instance.
     */
    @ExcludeFromJacocoGeneratedReport
    private static void dealEmptyEntry(List<Map<Integer
            , Map<String, Object>>> tempDatas
            , ExportSheetStyle styles, ExportDataWriterFormat dataWriterFormat) {
        List<ExportDataWriterFormat> entrys = dataWriterFormat.getNext();
        // No entry formats means there are no entry columns to pad.
        if (CollectionUtils.isEmpty(entrys)) {
            return;
        }
        int mainEntityColSize = dataWriterFormat.getFields().size();
        int colSize = mainEntityColSize;
        String mainEntityName = dataWriterFormat.getMainEntityName();
        Map<Integer, Map<String, Object>> entryInfoMapping = new HashMap<>(8);
        for (ExportDataWriterFormat format : entrys) {
            for (Map.Entry<String, Map<String, Object>> item : format.getFields()
                    .entrySet()) {
                String fieldName = item.getKey();
                // The style is looked up by the part before the first dot, so "entry.name" uses
                // "entry"; a name without a dot, or starting with one, is used whole. The stored
                // "key" keeps the full name.
                int index = fieldName.indexOf('.');
                if (index > 0) {
                    fieldName = fieldName.substring(0, index);
                }
                // Post-increment: col takes the current value, and colSize ends one past the last
                // entry column.
                int col = colSize++;
                Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
                CellStyle style = styles.getContentTextStyle(mainEntityName, fieldName);
                map.put("key", item.getKey());
                map.put("style", style);
                map.put("val", "");
                map.put("col", col);
                entryInfoMapping.put(col, map);
            }
        }
        // Only absent or null cells are filled; an empty row list makes this a no-op.
        for (Map<Integer, Map<String, Object>> tempData : tempDatas) {
            for (int i = mainEntityColSize; i < colSize; i++) {
                Map<String, Object> val = tempData.get(i);
                if (val == null) {
                    tempData.put(i, entryInfoMapping.get(i));
                }
            }
        }
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public Object call() throws Exception {
        // Incremented before any work so the finally block's decrement always balances it.
        childThreadMonitor.getAndIncrement();
        long start = System.currentTimeMillis();
        ExportContext exportContext = context.getExportStart().getExportContext();
        MethodUtil.syncRequestTraceId(exportContext.getRc());
        log.info("ConvertDataByTplTask_started.");
        try {
            DynamicObject tpl = exportContext.getTpl();

            // Output rows and row primary-key ids for the whole batch; every conversion in this
            // call appends to these.
            List<Map<Integer, Map<String, Object>>> tempDatas = new LinkedList<>();
            Map<Integer, Map<String, Object>> rowDataPkIds = Maps.newHashMapWithExpectedSize(16);
            ExportSheetStyle styles = context.getStyles();
            // Any other context type produces no output, but the finally block still releases the
            // counter and semaphores.
            if (context instanceof WriteDataBySEContext) {
                // 单实体导出
                WriteDataBySEContext ct = (WriteDataBySEContext) context;
                List<DynamicObject> objects = new ArrayList<>(tempBilldatas.size());

                // Keyed by HR person id and filled only when the template has HR virtual fields;
                // two bills with the same person id keep the later bill's values.
                Map<Object, Map<String, Object>> hrVirtualFieldValMap = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
                tempBilldatas.forEach(tempBillData -> {
                    SingleExportBillData billData = (SingleExportBillData) tempBillData;
                    DynamicObject dynamicObject = billData.getData();
                    objects.add(dynamicObject);
                    if (!ObjectUtils.isEmpty(exportContext.getTplHRVirtualFields())) {
                        Object personId = ExportUtil.getDynamicObjectHrPersonId(dynamicObject, exportContext.getHrVirtualFieldRegister());
                        hrVirtualFieldValMap.put(personId, billData.getHrVirtualFieldVal());
                    }
                });
                // Single-entity export uses only the first writer format.
                ExportDataWriterFormat dataWriterFormat = ct.getDataWriterFormats().get(0);
                dataWriterFormat.setMainEntityName(dataWriterFormat.getEnityName());
                ExportTplDataConvertParam param = new ExportTplDataConvertParam(objects.toArray(new DynamicObject[]{})
                        , dataWriterFormat,
                        styles, tpl, context.getFieldControlRules(), exportContext.getMainEntityType().getMainOrg(),
                        exportContext.isFillParent());
                param.setSensitiveArgs(ct.getSensitiveArgs());
                // The parent column count equals this format's field count, which is also where
                // dealEmptyEntry starts padding.
                param.setParentBillColSize(dataWriterFormat.getFields().size());
                param.setEntityData(true);

                //导出模板数据转换
                param.setHrVirtualFieldRegister(exportContext.getHrVirtualFieldRegister());
                param.setTplHRVirtualFields(exportContext.getTplHRVirtualFieldAliasMap());
                ExportTplDataConverter.convert(param, tempDatas, rowDataPkIds, context.getAdminDivisionMap(), hrVirtualFieldValMap);
                // 处理导出数据为空的情况
                dealEmptyEntry(tempDatas, styles, dataWriterFormat);
                TplExportConvertData convertData = new TplExportConvertData();
                convertData.setDataRows(tempDatas);
                convertData.setRowDataPkIds(rowDataPkIds);
                // Counts input bills, not produced rows.
                convertData.setBillDataCount(objects.size());

                int retryCount = 100;
                dispatcher.putToOutQueue(convertData, retryCount);
            } else if (context instanceof WriteDataByMESSContext) {
                // 主子表导出
                WriteDataByMESSContext ct = (WriteDataByMESSContext) context;

                // Row-index offset carried across bills: after each bill it grows by that bill's
                // largest current index. If the first bill reaches index 3, the second bill's
                // conversions start from base 3.
                int batchBaseIndex = 0;
                for (BaseExportBillData data : tempBilldatas) {
                    MESSExportBillData messData = (MESSExportBillData) data;

                    // Reset per bill so rows from one bill never merge into another's.
                    Map<Integer, Map<Integer, Map<String, Object>>> existRowDataMap = null;
                    Map<Integer, Map<String, Object>> parentRowData = null;
                    List<Map<Integer, Map<String, Object>>> tempDatas2 = new LinkedList<>();
                    int maxCurrentIndex = 0;

                    // Formats run in list order. Each conversion receives the previous one's
                    // existRowDataMap, and parentRowData is set only once the main-entity format
                    // has run, so formats listed before it get a null parent row.
                    for (ExportDataWriterFormat format : ct.getDataWriterFormats()) {
                        DynamicObject[] dynamicObjects = messData.getEntityData().get(format.getEnityName());
                        // An entity absent from this bill is skipped and leaves the carried state
                        // unchanged.
                        if (dynamicObjects == null) {
                            continue;
                        }
                        format.setMainEntityName(format.getEnityName());
                        ExportTplDataConvertParam param = new ExportTplDataConvertParam(dynamicObjects, format,
                                styles, tpl, context.getFieldControlRules(), exportContext.getMainEntityType().getMainOrg(),
                                exportContext.isFillParent());
                        if (existRowDataMap != null) {
                            param.setExistRowDataMap(existRowDataMap);
                        }
                        param.setSensitiveArgs(ct.getSensitiveArgs());

                        param.setParentRowData(parentRowData);
                        // The parent column count always comes from the first format in the list.
                        param.setParentBillColSize(ct.getDataWriterFormats().get(0).getFields().size());
                        param.setEntityData(true);
                        param.setBatchBaseIndex(batchBaseIndex);

                        //导出模板数据转换
                        ExportTplDataConverter.convert(param, tempDatas2, rowDataPkIds,
                                context.getAdminDivisionMap(), null);
                        // Different formats can advance the index differently; the largest one
                        // sets the next bill's base.
                        if (param.getCurrentIndex() > maxCurrentIndex) {
                            maxCurrentIndex = param.getCurrentIndex();
                        }
                        // 处理导出数据为空的情况
                        dealEmptyEntry(tempDatas2, styles, format);
                        existRowDataMap = param.getExistRowDataMap();

                        if (format.isMainEntity()) {
                            // The first row produced so far becomes the parent row for later
                            // formats of this bill.
                            parentRowData = tempDatas2.get(0);
                        }
                    }
                    batchBaseIndex = batchBaseIndex + maxCurrentIndex;
                    // A bill's rows are added only after all its formats have been converted.
                    tempDatas.addAll(tempDatas2);
                }
                TplExportConvertData convertData = new TplExportConvertData();
                convertData.setDataRows(tempDatas);
                convertData.setRowDataPkIds(rowDataPkIds);
                convertData.setBillDataCount(tempBilldatas.size());

                int retryCount = 100;
                dispatcher.putToOutQueue(convertData, retryCount);
            } else if (context instanceof WriteDataByMEMSContext) {
                // 多Sheet的子表导出
                WriteDataByMEMSContext ct = (WriteDataByMEMSContext) context;
                /* 状态 */
                String currentEntityId = "";
                List<DynamicObject> tDatas = new LinkedList<>();

                for (BaseExportBillData data : tempBilldatas) {
                    MEMSExportBillData memsData = (MEMSExportBillData) data;
                    // 第1条记录或与上一条记录类型一致时,进行累加处理
                    if (StringUtils.isBlank(currentEntityId)) {
                        currentEntityId = data.getEntityId();
                    }
                    // When the entity id changes, the finished run is converted and sent before a
                    // new group starts.
                    if (StringUtils.isNotBlank(currentEntityId)
                            && !currentEntityId.equals(data.getEntityId())) {
                        // 发送到输出线程
                        convertOnece(ct, currentEntityId, tDatas, tpl, context.getAdminDivisionMap());
                        currentEntityId = data.getEntityId();
                        tDatas = new LinkedList<>();
                    }
                    // 把同类型的数据 合并起来
                    tDatas.add(memsData.getData());
                }
                // Flushes the last group, since the loop only flushes on a change of id; it also
                // runs when the batch is empty.
                convertOnece(ct, currentEntityId, tDatas, tpl, context.getAdminDivisionMap());
            }
        } catch (final Throwable e) {
            log.error("ConvertDataByTplTask_call", e);
            dispatcher.getExportStart().writeErrorLog(e);
            dispatcher.interruptMainThread();
        } finally {
            //串行模式下释放串行信号
            if (dispatcher.getExportStart().getExportContext().isSerialModel()) {
                // The serial semaphore is released only in serial mode, once per task.
                dispatcher.getSerialModelSemaphore().release();
            }

            dispatcher.getExportStart().getMonitor().addExpenseStatistics(ConvertDataByTplTask.class,
                    System.currentTimeMillis() - start, false);
            childThreadMonitor.getAndDecrement();
            // Released once per call on every path, after the counter is decremented.
            dispatcher.getChildThreadSemaphore().release();
        }
        return null;
    }

    /**
     * Finds the writer format whose entity name matches the id ignoring case; with no match,
     * nothing is produced or queued. Otherwise it converts the group with its own row and
     * primary-key collections, pads empty entry columns, and queues the result tagged with the
     * entity id and sheet name.
     */
    @ExcludeFromJacocoGeneratedReport
    private void convertOnece(WriteDataByMEMSContext ct, String currentEntityId, List<DynamicObject> tDatas,
                              DynamicObject tpl, Map<Long, String> adminDivisionMap) throws ParseException {
        ExportDataWriterFormat formatResult = null;

        List<Map<Integer, Map<String, Object>>> tempDatas = new LinkedList<>();
        Map<Integer, Map<String, Object>> rowDataPkIds = Maps.newHashMapWithExpectedSize(16);
        // 根据EntityId找到对应的格式化数据
        for (ExportDataWriterFormat format : ct.getDataWriterFormats()) {
            String entityName = format.getEnityName();
            if (entityName.equalsIgnoreCase(currentEntityId)) {
                format.setMainEntityName(entityName);
                formatResult = format;
                break;
            }
        }
        if (formatResult == null) {
            return;
        }
        ExportContext exportContext = context.getExportStart().getExportContext();
        // Null if the entity has no entry in the sheet map; it is passed on as is.
        String sheetName = ct.getEntitySheetMap().get(currentEntityId);

        ExportTplDataConvertParam param = new ExportTplDataConvertParam(tDatas.toArray(new DynamicObject[]{}), formatResult,
                context.getStyles(), tpl, context.getFieldControlRules(), exportContext.getMainEntityType().getMainOrg(),
                exportContext.isFillParent());
        param.setSensitiveArgs(ct.getSensitiveArgs());
        if (formatResult != null) {
            param.setParentBillColSize(formatResult.getFields().size());
        }

        param.setEntityData(true);

        //导出模板数据转换
        ExportTplDataConverter.convert(param, tempDatas, rowDataPkIds, adminDivisionMap, null);
        // 处理导出数据为空的情况
        if (formatResult != null) {
            dealEmptyEntry(tempDatas, context.getStyles(), formatResult);
        }
        // 发送到输出线程
        TplExportConvertData convertData = new TplExportConvertData();
        convertData.setDataRows(tempDatas);
        convertData.setRowDataPkIds(rowDataPkIds);
        convertData.setEntityId(currentEntityId);
        convertData.setSheetName(sheetName);
        // Counts the group's records for this entity only.
        convertData.setBillDataCount(tDatas.size());

        int retryCount = 100;
        dispatcher.putToOutQueue(convertData, retryCount);
    }
}
