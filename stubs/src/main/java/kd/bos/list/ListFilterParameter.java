// Stand-in for the host platform (kd.bos): the filter a list is opened with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    final List<QFilter> qFilters;
    final String orderBy;
    QFilter filter;

    public ListFilterParameter() {
        this(null, null);
    }

    public ListFilterParameter(List<QFilter> filters, String orderBy) {
        this.qFilters = filters == null ? new ArrayList<>() : filters;
        this.orderBy = orderBy;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
