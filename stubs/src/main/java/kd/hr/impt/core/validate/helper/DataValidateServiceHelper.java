// Stand-in for the HR module kd.hr.impt: data-permission filters from the data rules recorded for the current user
// (kd.bos DataRulePermissionUtil); null when no rule applies.
package kd.hr.impt.core.validate.helper;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.svc.util.permission.datarule.DataRulePermissionUtil;

public final class DataValidateServiceHelper {
    private DataValidateServiceHelper() {
    }

    public static QFilter getDataRule(String entityId, String permItemId, Object extra) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityId);
        return DataRulePermissionUtil.getDataRule(RequestContext.get().getCurrUserId(), type == null ? null : type.getAppId(), entityId);
    }

    /** 主业务组织权限：用户在组织实体上的数据规则允许的组织，作为主组织字段的 in 条件 */
    public static QFilter getPermMainBUQFilter(String entityId) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityId);
        String mainOrg = type == null ? null : type.getMainOrg();
        IDataEntityProperty prop = mainOrg == null || mainOrg.isEmpty() ? null : type.getAllFields().get(mainOrg);
        if (!(prop instanceof BasedataProp)) {
            return null;
        }
        String orgEntity = ((BasedataProp) prop).getBaseEntityId();
        QFilter orgRule = DataRulePermissionUtil.getDataRule(RequestContext.get().getCurrUserId(), type.getAppId(), orgEntity);
        if (orgRule == null) {
            return null;
        }
        List<Object> orgIds = QueryServiceHelper.queryPrimaryKeys(orgEntity, new QFilter[]{orgRule}, null, -1);
        return new QFilter(mainOrg + ".id", "in", orgIds);
    }
}
