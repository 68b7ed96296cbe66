/*
 * Watches for a user stop request. Every two seconds it reads the task's status entry from the
 * hies app cache. When the entry equals "stop", it sets the export's stopped flag, which ends the
 * loops of workers that check it, marks the context as user-terminated and interrupts the main
 * thread.
 */
package kd.hr.expt.core.monitor;

import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.expt.core.ExportWorker;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.MethodUtil;

/**
 *
 * 任务导出停止监视器
 *
 */
public class Terminator extends ExportWorker {

    private static Log log = LogFactory.getLog(Terminator.class);

    public Terminator(ExportStart exportStart) {
        super(Terminator.class.getSimpleName(), exportStart);
    }

    @Override
    public Object call() throws Exception {
        MethodUtil.syncRequestTraceId(exportStart.getExportContext().getRc());

        log.info("Terminator_started.");

        while (!exportStart.isStoped() && !isEnd) {
            try {

                TimeUnit.MILLISECONDS.sleep(2000);

                //监听导出停止标识符
                IHRAppCache cache = HRAppCache.get("hies");
                String status = cache.get(MethodUtil.getTaskCachePath(String.valueOf(exportStart.getExportContext().getTaskPkId()), ImportCacheKeyType.EXPORT , "status"), String.class);
                // Both flags are set before the interrupt, so this loop handles the request once
                // and exits.
                if ("stop".equals(status)) {
                    exportStart.setStoped(true);
                    isEnd = true;
                    //记录用户需要终止
                    exportStart.getExportContext().setUserHasTerminator(true);
                    //线程标识中断
                    interruptMainThread();
                }

            } catch (Throwable e) {
                log.error("", e);
                exportStart.writeErrorLog(e);
            }

        }
        end();
        return null;
    }


}
