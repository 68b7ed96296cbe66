/*
 * Publishes export progress once a second. It reads the total and finished bill counts and the
 * remaining-time estimate from the TimeRemainingAnalyser worker, then derives a percentage. All
 * four values are written to the hies app cache under the task's processing path, and the
 * percentage is pushed through the global task feedback when it changes. The loop ends when the
 * export is stopped or this worker is ended.
 */
package kd.hr.expt.core.monitor;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.expt.core.ExportWorker;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.task.IEGlobalTaskUtil;
import kd.hr.hies.common.util.MethodUtil;

/**
 * @Description 进度监视器
 */
public class Progresser extends ExportWorker {

    private static Log log = LogFactory.getLog(Progresser.class);

    /**
     * Last percentage pushed as feedback; it starts at 0 and computed progress is never below 1,
     * so the first value is always sent.
     */
    private int lastProgressUpload;

    public Progresser(ExportStart exportStart) {
        super(Progresser.class.getSimpleName(), exportStart);
    }

    @Override
    public Object call() throws Exception {

        MethodUtil.syncRequestTraceId(exportStart.getExportContext().getRc());

        log.info("Progresser_started.");

        while (!exportStart.isStoped() && !isEnd) {
            try {
                TimeUnit.MILLISECONDS.sleep(1000);

                // 返回当前任务进度
                int totalBillCount = exportStart.getExportContext().getTotalBillCount().get();
                float finishedBillCount = exportStart.getExportContext().getFinishedBillCount().floatValue();
                Map<String, Object> customData = Maps.newHashMapWithExpectedSize(2);
                customData.put("totalBillCount", String.valueOf(totalBillCount));
                customData.put("finishedBillCount", String.valueOf((int) finishedBillCount));
                // If the analyser is not registered, getTimeRemaining throws inside the try, so
                // the tick is logged and skipped.
                TimeRemainingAnalyser timeRemainingAnalyser = (TimeRemainingAnalyser) exportStart.getWorkers().get(TimeRemainingAnalyser.class.getSimpleName());
                customData.put("timeRemaining", timeRemainingAnalyser.getTimeRemaining());

                int progressUpload = getAnalysisProgress(finishedBillCount, totalBillCount);
                customData.put("progress", progressUpload);

                String taskPKId = String.valueOf(exportStart.getExportContext().getTaskPkId());
                IHRAppCache cache = HRAppCache.get("hies");
                cache.put(MethodUtil.getTaskCachePath(taskPKId, ImportCacheKeyType.EXPORT, "processing"), customData);
                // Feedback goes out only on a change, while the cache entry is rewritten every
                // tick.
                if (progressUpload > 0 && progressUpload != lastProgressUpload) {
                    lastProgressUpload = progressUpload;
                    IEGlobalTaskUtil.feedbackProgress(taskPKId, progressUpload, ImportCacheKeyType.EXPORT);
                }
            } catch (Throwable e) {
                log.error("", e);
                exportStart.writeErrorLog(e);
            }
        }

        end();
        return null;
    }

    /**
     * 根据已完成数与总数计算导出进度，尚无完成数时按总数给出预估进度
     */
    private int getAnalysisProgress(float finishedBillCount, int totalBillCount) {
        float progress = 0;
        // Once bills finish it is a plain percentage, e.g. 250 of 1000 gives 25; before that a
        // fixed guess shrinks as the total grows: 1500 bills give 40, 5500 give 5, and above 6000
        // the guess stays 0.
        if (finishedBillCount > 0) {
            progress = finishedBillCount / totalBillCount * 100;
        } else if (totalBillCount <= 1000) {
            progress = 50f;
        } else if (totalBillCount <= 2000) {
            progress = 40f;
        } else if (totalBillCount <= 3000) {
            progress = 30f;
        } else if (totalBillCount <= 4000) {
            progress = 20f;
        } else if (totalBillCount <= 5000) {
            progress = 10f;
        } else if (totalBillCount <= 6000) {
            progress = 5f;
        }

        // The floor of 1 keeps reported progress from reading 0, so the 0 guess for a large total
        // becomes 1.
        if (progress < 1) {
            progress = 1;
        }
        return (int) progress;
    }



}
