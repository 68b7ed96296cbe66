/*
 * Gathers the primary keys of list rows to export, using the list view captured in the export
 * context. getListQueryBuilder rebuilds the list's current filters and sort order. getAllPkIds
 * then does one of two things. For export type "Filter", it queries every key matching those
 * filters after user plugins may change filters and order in the beforeQueryPrimaryKeys event. For
 * "Select" with "Tpl" mode, it takes the selected rows and reorders them to match the list's sort.
 * Keys come from the query entity when the context names one, otherwise from the main form entity.
 * Results are de-duplicated, keeping first-occurrence order.
 */
package kd.hr.expt.business;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.param.CustomParam;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.plugin.BeforeQueryPrimaryKeysEventArgs;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.MethodUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 针对单据列表上的数据处理Helper
 */
public class ExportListHelper {

    /**
     * Copied from the export context when the helper is built; later changes to the context's list
     * or view are not seen.
     */
    private final BillList billList;
    private final IFormView parentView;
    private final String mainFormId;
    private ExportStart exportStart;
    private ExportContext exportContext;

    public ExportListHelper(ExportStart exportStart) {
        this.exportStart = exportStart;
        exportContext = exportStart.getExportContext();
        this.billList = exportContext.getBillList();
        this.parentView = exportContext.getFormView();
        this.mainFormId = exportContext.getMainFormId();
    }

    /**
     * 	获取当前列表所有pkIds
     */
    public List<Object> getAllPkIds() {
        // Any other combination of export type and mode falls through and returns this empty list.
        List<Object> allPkids = new LinkedList<>();
        // Built before the type check, so the filter panel is refreshed and list fields are set
        // even when neither branch runs.
        QueryBuilder qb = getListQueryBuilder();
        if ("Filter".equalsIgnoreCase(exportContext.getExportType())) {
            // The list's filters and order are seeded into the event args; whatever plugins leave
            // in the args is what gets queried.
            BeforeQueryPrimaryKeysEventArgs args = new BeforeQueryPrimaryKeysEventArgs(exportContext);
            args.setOrderby(qb.getOrderBys());
            args.setqFilters(qb.getFilters());
            UserExportPluginEngine.fireUserPluginEvent(exportStart, "beforeQueryPrimaryKeys", args);
            if (StringUtils.isNotEmpty(exportContext.getQueryEntityId())) {
                allPkids = getAllPkidsByQueryEntityId(args.getqFilters(), args.getOrderby());
            } else {
                allPkids = QueryServiceHelper.queryPrimaryKeys(exportContext.getMainFormId(), args.getqFilters(), args.getOrderby(), -1);
            }
        } else if ("Select".equalsIgnoreCase(exportContext.getExportType()) && "Tpl".equalsIgnoreCase(exportContext.getExportModle())) {
            Object[] selectIdsArr = billList.getSelectedRows().getPrimaryKeyValues();
            long start = System.currentTimeMillis();
            // Selected keys are reordered to list order, and the time taken is recorded under
            // "reSortByList".
            allPkids = reSortByList(qb, selectIdsArr, billList.isSelectedAll());
            exportStart.getMonitor().addExpenseStatistics("reSortByList", System.currentTimeMillis() - start, true);
        }
        // distinct() relies on equals and keeps the first occurrence, so the query or sort order
        // survives.
        return allPkids.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Refreshing the filter container first makes generalFilterParameter reflect the panel's
     * current state.
     */
    public QueryBuilder getListQueryBuilder() {
        FilterContainer filterContainer = parentView.getControl("filtercontainerap");
        if (filterContainer != null) {
            filterContainer.refresh();
        }
        // The parent view must be an IListView, or this cast throws.
        IListModel listModel = ((IListView) parentView).getListModel();
        listModel.setNeedKeyFields(true);
        listModel.setListFields(billList.getListFields());
        IListDataProvider provider = listModel.getProvider();
        FilterParameter filterParameter = billList.generalFilterParameter();
        // Only the builder's filters and order-by are read afterwards.
        QueryBuilder qb = QueryBuilderFactory.createQueryBuilder(provider, 0, 1, provider.isCustomListDataProvider());
        qb.setFilters(filterParameter.getQFilters().toArray(new QFilter[0]));
        if (StringUtils.isNotBlank(filterParameter.getOrderBy())) {
            // A blank list order leaves the builder's own order-by in place.
            qb.setOrderBys(filterParameter.getOrderBy());
        }
        return qb;
    }

    @ExcludeFromJacocoGeneratedReport
    public List<Object> getAllPkIdsForNotCurrentList() {
        BeforeQueryPrimaryKeysEventArgs args = new BeforeQueryPrimaryKeysEventArgs(exportContext);
        UserExportPluginEngine.fireUserPluginEvent(exportStart, "beforeQueryPrimaryKeys", args);
        List<Object> allPkids;
        if (StringUtils.isNotEmpty(exportContext.getQueryEntityId())) {
            allPkids = getAllPkidsByQueryEntityId(args.getqFilters(), args.getOrderby());
        } else {
            allPkids = QueryServiceHelper.queryPrimaryKeys(exportContext.getMainFormId(), args.getqFilters(), args.getOrderby(), -1);
        }
        return allPkids.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Reads the "id" column row by row from the query entity's data set, in the given order, and
     * closes the set after the last row.
     */
    private List<Object> getAllPkidsByQueryEntityId(QFilter[] filters, String orderBy) {
        List<Object> allPkids = new LinkedList<>();
        QueryEntityType entityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(exportContext.getQueryEntityId());
        DataSet queryDataSet = entityType.getQueryDataSet("id", filters, orderBy);
        while (queryDataSet.hasNext()) {
            Row next = queryDataSet.next();
            Object id = next.get("id");
            allPkids.add(id);
        }
        queryDataSet.close();
        return allPkids;
    }

    /**
     * Returns the selected ids ordered as they appear in the list under its current filters and
     * sort. Ids the list query does not return go last, in selection order.
     */
    private List<Object> reSortByList(QueryBuilder qb, Object[] selectIdsArr, boolean isSelectedAll) {
        // 只有一行时不需要重新排序，且保持统一顺序
        if (selectIdsArr.length == 1) {
            return MethodUtil.arrayToList(selectIdsArr);
        }
        //导出条数阙值，默认一千万
        Map<String, String> customParameterFromCache = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        String maxExportDataSize = customParameterFromCache.get("EXPORT_MAX_EXPORT_DATA_SIZE");
        // A missing (null) or non-numeric parameter falls back to 10,000,000.
        if (!StringUtils.isNumeric(maxExportDataSize)) {
            maxExportDataSize = String.valueOf(10000000);
        }
        // The list's filters are combined with the selected ids, so a selected row that no longer
        // matches the list filters is left out of the query result.
        QFilter selectIdsQf = new QFilter("id", "in", selectIdsArr);
        List<QFilter> qFilters = MethodUtil.arrayToList(qb.getFilters());
        // arrayToList may yield null for a builder without filters; an empty list keeps the add
        // below working.
        if (qFilters == null) {
            qFilters = new LinkedList<>();
        }
        qFilters.add(selectIdsQf);

        long start1 = System.currentTimeMillis();
        List<Object> allPkidsByOrder;
        if (StringUtils.isNotEmpty(exportContext.getQueryEntityId())) {
            allPkidsByOrder = getAllPkidsByQueryEntityId(qFilters.toArray(new QFilter[0]), qb.getOrderBys());
        } else {
            // The size limit applies only on this branch. Integer.parseInt throws
            // NumberFormatException for a digit string beyond int range.
            allPkidsByOrder = QueryServiceHelper.queryPrimaryKeys(exportContext.getMainFormId(), qFilters.toArray(new QFilter[0]),
                    qb.getOrderBys(), Integer.parseInt(maxExportDataSize));
        }
        exportStart.getMonitor().addExpenseStatistics("reSortByList_query", System.currentTimeMillis() - start1, true);
        // 列表全选时不需要重新排序
        if (isSelectedAll && selectIdsArr.length == allPkidsByOrder.size()) {
            return allPkidsByOrder;
        }
        AtomicInteger index = new AtomicInteger();
        // 记录每个id在列表排序结果中的位置
        HashMap<Object, Integer> map = Maps.newHashMapWithExpectedSize(allPkidsByOrder.size());
        allPkidsByOrder.forEach((id) -> {
            // Example: list order [A, B] gives A→0 and B→1.
            map.put(id, index.get());
            index.getAndIncrement();
        });
        List<Object> selectedIds = new ArrayList<>(selectIdsArr.length);
        Collections.addAll(selectedIds, selectIdsArr);
        long start2 = System.currentTimeMillis();
        // 按列表排序结果中的位置重排所选id
        selectedIds.sort((o1, o2) -> {
            int io1 = map.getOrDefault(o1, -1), io2 = map.getOrDefault(o2, -1);
            if (io1 != -1) {
                io1 = selectedIds.size() - io1;
            }
            if (io2 != -1) {
                io2 = selectedIds.size() - io2;
            }
            return io2 - io1;
        });
        exportStart.getMonitor().addExpenseStatistics("reSortByList_order", System.currentTimeMillis() - start2, true);
        return selectedIds;
    }
}
