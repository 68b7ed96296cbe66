// Stand-in for the host platform (kd.bos): data provider of a list model.
package kd.bos.entity.list;

import java.util.List;

import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.option.ListUserOption;

public interface IListDataProvider {
    ListUserOption getListUserOption();

    List<ListField> getPKFields();

    List<ListField> getVisibleSelectFieldList();

    boolean isCustomListDataProvider();

    // stand-in: the filter and order the provider queries with (read by QueryBuilderFactory)
    FilterParameter getFilterParameter();
}
