// Stand-in for the host platform (kd.bos): builds the query (filters, order) a list data provider runs.
package kd.bos.mvc.list;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QFilter;

public class QueryBuilderFactory {

    public static QueryBuilder createQueryBuilder(IListDataProvider provider, int start, int limit, boolean isCustom) {
        FilterParameter filter = provider.getFilterParameter();
        QueryBuilder qb = new QueryBuilder();
        qb.setFilters(filter.getQFilters().toArray(new QFilter[0]));
        qb.setOrderBys(filter.getOrderBy());
        return qb;
    }
}
