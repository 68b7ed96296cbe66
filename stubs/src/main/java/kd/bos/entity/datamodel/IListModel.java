// Stand-in for the host platform (kd.bos): model behind a list control (counts, data provider, filter, fields).
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IListDataProvider;

public interface IListModel {
    int getBillDataCount();

    EntityType getDataEntityType();

    IListDataProvider getProvider();

    int getRealCount();

    void setFilterParameter(FilterParameter filterParameter);

    void setListFields(List<ListField> listFields);

    void setNeedKeyFields(boolean needKeyFields);
}
