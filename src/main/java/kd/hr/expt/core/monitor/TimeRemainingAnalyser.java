/*
 * Estimates the seconds left in the export once a second from the write rate so far, keeping the
 * result in timeRemaining for other workers such as Progresser to read.
 */
package kd.hr.expt.core.monitor;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.core.ExportWorker;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.expt.core.write.WriteDataDispatcher;
import kd.hr.hies.common.util.MethodUtil;

public class TimeRemainingAnalyser extends ExportWorker {

    private static Log log = LogFactory.getLog(TimeRemainingAnalyser.class);

    /**
     * In seconds; stays 0 until the first estimate is made.
     */
    private int timeRemaining;

    public int getTimeRemaining() {
        return timeRemaining;
    }

    public TimeRemainingAnalyser(ExportStart exportStart) {
        super(TimeRemainingAnalyser.class.getSimpleName(), exportStart);
    }

    @Override
    public Object call() throws Exception {

        MethodUtil.syncRequestTraceId(exportStart.getExportContext().getRc());

        log.info(TimeRemainingAnalyser.class.getSimpleName() + "_started.");

        while (!exportStart.isStoped() && !isEnd) {
            try {
                TimeUnit.MILLISECONDS.sleep(1000);

                WriteDataDispatcher writeDataDispatcher = (WriteDataDispatcher) exportStart.getWorkers().get(WriteDataDispatcher.class.getSimpleName());

                Date startTime = writeDataDispatcher.getWriteStartTime();
                ExportContext exportContext = exportStart.getExportContext();
                AtomicInteger finishedBillCount = exportContext.getFinishedBillCount();
                // No estimate is made until writing has started and at least one bill has
                // finished, which also keeps the divisor above zero.
                if (startTime == null || finishedBillCount.get() == 0) {
                    continue;
                }

                // Average milliseconds per finished bill times the bills still to go, e.g. 20000
                // ms for 400 bills is 50 ms each, and 600 remaining out of 1000 give 30000 ms,
                // stored as 30 seconds.
                double avgSpense = (System.currentTimeMillis() - startTime.getTime()) / (double)finishedBillCount.get();
                long remainTime = (long)((exportContext.getTotalBillCount().get() - finishedBillCount.get()) * avgSpense);
                this.timeRemaining = (int)(remainTime / 1000);

             } catch (Throwable e) {
                log.error("", e);
                exportStart.writeErrorLog(e);
            }
        }

        end();
        return null;
    }



}
