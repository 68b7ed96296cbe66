// Stand-in for the HR module kd.hr.hbp: entity-bound data access over the host's data store.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public int count(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.loadAll(entityName, filters, null).size();
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pkIds) {
        return BusinessDataServiceHelper.load(pkIds, MetadataServiceHelper.getDataEntityType(entityName));
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(HRBaseServiceHelper.class.getName(), entityName, selectFields, filters, null, -1);
    }
}
