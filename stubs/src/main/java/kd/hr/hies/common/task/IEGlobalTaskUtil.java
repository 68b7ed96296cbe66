// Stand-in for the HR module kd.hr.hies: background ("global") tasks of the task centre; the task is a
// kd.bos.schedule.api.TaskInfo kept in HRAppCache "hies" under the task's "ball" key. Its data (JSON) holds
// taskPkId, file name, progress, the page that started it and the click / close-callback class names.
package kd.hr.hies.common.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.util.MethodUtil;

public class IEGlobalTaskUtil {

    public static void createNewGlobalTask(String type, IFormView view, String taskId, String fileName,
                                           String clickClassName, String callBackClassName) {
        JSONObject data = new JSONObject();
        data.put("taskPkId", taskId);
        data.put("type", type);
        data.put("fileName", fileName);
        data.put("progress", 0);
        data.put("parentPageId", view == null ? null : view.getFormShowParameter().getParentPageId());
        data.put("clickClassName", clickClassName);
        data.put("closeCallBackClassName", callBackClassName);
        put(taskId, type, data);
    }

    public static void feedbackProgress(String taskId, int progress, String type) {
        TaskInfo task = HRAppCache.get("hies").get(MethodUtil.getTaskCachePath(taskId, type, "ball"), TaskInfo.class);
        if (task == null) {
            return;
        }
        JSONObject data = JSON.parseObject(task.getData());
        data.put("progress", Math.min(100, Math.max(0, progress)));
        put(taskId, type, data);
    }

    private static void put(String taskId, String type, JSONObject data) {
        JSONObject json = new JSONObject();
        json.put("id", taskId);
        json.put("data", data.toJSONString());
        IHRAppCache cache = HRAppCache.get("hies");
        cache.put(MethodUtil.getTaskCachePath(taskId, type, "ball"),
                SerializationUtils.fromJsonString(json.toJSONString(), TaskInfo.class));
    }
}
