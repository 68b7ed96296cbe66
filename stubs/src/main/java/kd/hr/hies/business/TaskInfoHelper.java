// Stand-in for the HR module kd.hr.hies: writes task-record DTOs to hies_taskinfo, duration text, history list.
package kd.hr.hies.business;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hies.common.constant.HIESEntities;
import kd.hr.hies.common.dto.TaskInfo;

public class TaskInfoHelper {

    // 只写入已设置(非 null)的字段，字段名即记录字段名
    public static void doUpdate(TaskInfo info) {
        List<Object> fieldValues = new ArrayList<>();
        Long id = null;
        for (Field f : TaskInfo.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            f.setAccessible(true);
            Object v;
            try {
                v = f.get(info);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            String name = f.getName().toLowerCase();
            if ("id".equals(name)) {
                id = v == null ? null : ((Number) v).longValue();
            } else if (v != null) {
                fieldValues.add(name);
                fieldValues.add(v instanceof Enum ? ((Enum<?>) v).name() : v);
            }
        }
        if (id != null) {
            TaskService.update(id, fieldValues.toArray());
        }
    }

    public static String costTimeIgnoreMs(Long endTime, Long startTime) {
        if (endTime == null || startTime == null) {
            return "";
        }
        long s = Math.max(0, (endTime - startTime) / 1000);
        StringBuilder sb = new StringBuilder();
        if (s >= 3600) {
            sb.append(s / 3600).append("小时");
        }
        if (s >= 60) {
            sb.append(s % 3600 / 60).append("分");
        }
        return sb.append(s % 60).append("秒").toString();
    }

    // 打开当前用户的引入引出记录列表
    public static void showHistory(IFormView view, String oprType) {
        HIESEntities.register();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("oprtype", "=", oprType));
        filters.add(new QFilter("creator", "=", RequestContext.getOrCreate().getCurrUserId()));
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(HIESEntities.TASK);
        p.setListFilterParameter(new ListFilterParameter(filters, "createtime desc"));
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        p.setCustomParam("oprtype", oprType);
        view.showForm(p);
    }
}
