// Stand-in for the host platform (kd.bos): filters and order of a list query.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterParameter {
    private final List<QFilter> qFilters;
    private final String orderBy;

    // stand-in: built by BillList.generalFilterParameter
    public FilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
