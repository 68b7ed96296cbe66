// Stand-in for the HR module kd.hr.hies: import/export task records (entity hies_taskinfo) and task control.
package kd.hr.hies.business;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.constant.HIESEntities;
import kd.hr.hies.common.util.MethodUtil;

public class TaskService {
    static {
        HIESEntities.register();
    }

    public static long saveTaskParams(Map<String, Object> params) {
        DynamicObject task = new DynamicObject(EntityMetadataCache.getDataEntityType(HIESEntities.TASK));
        task.set("name", params.get("exportFileName"));
        task.set("entity", params.get("formId"));
        task.set("oprtype", "export");
        task.set("creator", RequestContext.getOrCreate().getCurrUserId());
        task.set("createtime", new Date());
        task.set("status", "WAITING");
        task.set("schedulestatus", "waiting");
        task.set("retrynum", 0);
        task.set("reqparam", JSON.toJSONString(params));
        BusinessDataServiceHelper.save(task);
        return (Long) task.getPkValue();
    }

    public static DynamicObject getSomeAttrsById(Long taskId) {
        return load(taskId);
    }

    public static void updateTaskAFOOTStatus(Long taskId) {
        update(taskId, "status", "AFOOT", "schedulestatus", "started");
    }

    public static void updateTaskScheduleStatus(Long taskId, String status) {
        update(taskId, "schedulestatus", status);
    }

    public static void updateTaskRetryInfo(Long taskId, int retryNum) {
        update(taskId, "retrynum", retryNum);
    }

    public static void updateTaskPerformance(Long taskId, String performanceLog) {
        update(taskId, "performancelog", performanceLog);
    }

    public static void updateTaskExceptionFinished(Long taskId, int retryNum, String msg) {
        update(taskId, "status", "FINISHED", "result", "FAIL", "schedulestatus", "finished", "retrynum", retryNum,
                "etime", new Date(), "systemerrlog", JSON.toJSONString(Collections.singletonList(msg)));
    }

    // 终止：运行中的引出通过共享缓存中的任务状态感知
    public static boolean terminatorTask(String taskId, String type) {
        if (taskId == null || taskId.isEmpty()) {
            return false;
        }
        HRAppCache.get("hies").put(MethodUtil.getTaskCachePath(taskId, type, "status"), "stop");
        return true;
    }

    static DynamicObject load(Long taskId) {
        return BusinessDataServiceHelper.loadSingle(HIESEntities.TASK, new QFilter[]{new QFilter("id", "=", taskId)});
    }

    // (字段, 值) 成对写入任务记录
    static synchronized void update(Long taskId, Object... fieldValues) {
        DynamicObject task = load(taskId);
        if (task == null) {
            return;
        }
        for (int i = 0; i < fieldValues.length; i += 2) {
            task.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        BusinessDataServiceHelper.save(task);
    }
}
