// Stand-in for the HR module kd.hr.hies: template (hies_diaetplconf) loading and HR virtual-field settings.
package kd.hr.hies.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hies.common.constant.HIESEntities;

public class TemplateConfService {
    static {
        HIESEntities.register();
    }

    public static DynamicObject load(Long tplPkId) {
        return BusinessDataServiceHelper.loadSingle(HIESEntities.TEMPLATE, new QFilter[]{new QFilter("id", "=", tplPkId)});
    }

    // 查询实体的人力虚拟字段注册信息，未注册时为 null
    public static DynamicObject getHRVirtualEntityConfig(String queryEntityNumber) {
        if (queryEntityNumber == null || queryEntityNumber.isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(HIESEntities.VIRTUAL_ENTITY,
                new QFilter[]{new QFilter("entity.number", "=", queryEntityNumber)});
    }

    public static DynamicObject[] getHRVirtualField() {
        return BusinessDataServiceHelper.loadAll(HIESEntities.VIRTUAL_FIELD, null, null).toArray(new DynamicObject[0]);
    }
}
