// Stand-in for the HR module kd.hr.hies: which templates the current user may use
// (applyscope "private" = only its creator, otherwise everybody).
package kd.hr.hies.business;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hies.common.constant.HIESEntities;

public class TemplateApplyScopeServiceHelper {
    static {
        HIESEntities.register();
    }

    public static QFilter getCurrentUserTemplate() {
        long userId = RequestContext.getOrCreate().getCurrUserId();
        List<Object> ids = BusinessDataServiceHelper.loadAll(HIESEntities.TEMPLATE, null, null).stream()
                .filter(t -> !"private".equals(t.getString("applyscope")) || t.getLong("creator") == userId)
                .map(t -> t.getPkValue()).collect(Collectors.toList());
        return new QFilter("id", "in", ids);
    }
}
