/*
 * Handles the close of an export form. When its return data holds a JSON task record under
 * "taskinfo", the callback reads "taskPkId" from the task's data map. It then polls the "hies" app
 * cache for that task's export result and, if a file path turns up, downloads it through the
 * closed form's view. A missing view, return data or key, or blank JSON, ends the callback
 * quietly. Polling blocks the calling thread for up to about three seconds.
 */
package kd.hr.expt.business;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.ExcelUtil;
import kd.hr.hies.common.util.MethodUtil;

public class ExportCallBack implements ICloseCallBack {
    private static final Log LOGGER = LogFactory.getLog(ExportCallBack.class);

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (e.getView() == null) {
            return;
        }
        if (e.getReturnData() == null) {
            return;
        }
        // Unchecked cast: return data that is not a Map throws ClassCastException here.
        Map<String, String> returnData = (Map<String, String>) e.getReturnData();
        if (!returnData.containsKey("taskinfo")) {
            return;
        }

        String taskInfoJson = returnData.get("taskinfo");
        if (StringUtils.isBlank(taskInfoJson)) {
            return;
        }

        TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoJson, TaskInfo.class);

        // The task's data string is parsed again as a map. If "taskPkId" is absent, null goes into
        // the cache path.
        Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
        // 轮询数据
        String url = waiteResult((String) data.get("taskPkId"), e.getView());
        if (StringUtils.isNotBlank(url)) {
            e.getView().download(url);
        }
    }

    /**
     * Returns a download URL for the task's result file, or null if none appears within six reads.
     * Only a missing result or key triggers the 500 ms sleep, so the worst case is 6 × 500 = 3000
     * ms. A result whose path is blank is read again at once, without sleeping.
     */
    private String waiteResult(String taskPkid, IFormView view) {
        IHRAppCache cache = HRAppCache.get("hies");
        try {
            // 最多轮询6次，每次未取到结果时间隔500毫秒
            for (int i = 0; i < 6; i++) {
                Map<String, String> result = (Map<String, String>) cache.get(MethodUtil.getTaskCachePath(taskPkid, ImportCacheKeyType.EXPORT,
                        "result"), Map.class);
                if (result != null && result.containsKey("filePatch")) {
                    String url = result.get("filePatch");

                    if (StringUtils.isNotBlank(url)) {
                        // The stored path is turned into a download URL for the current form's
                        // entity, together with the fixed identifier string.
                        return ExcelUtil.getDownloadUrl(url, view.getEntityId(), "4730fc9f000004ae");
                    }
                } else {
                    TimeUnit.MILLISECONDS.sleep(500);
                }
            }
        } catch (InterruptedException e) {
            // An interrupt stops polling and is logged; null is returned, so no download starts.
            LOGGER.error(e);
        }
        return null;

    }
}
