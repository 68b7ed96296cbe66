/*
 * Wraps a named LinkedBlockingQueue that carries export data packages between pipeline stages and
 * reports each enqueue attempt to the ExportStart monitor. Both put methods make a single offer,
 * never retry, and return false instead of throwing. A rejected offer is reported with size -1,
 * and an accepted one with the queue size after insertion. Any throwable from the offer or from
 * the monitor is logged and turned into false.
 */
package kd.hr.expt.core;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.expt.common.dto.BaseExportBillData;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * Description: 导出线程的内部队列
 *
 */
public class ExportQueue<T extends BaseExportBillData> {
    private static Log log = LogFactory.getLog(ExportQueue.class);
    /**
     * 队列名称
     */
    private String name;
    /**
     * 导出任务中间处理队列
     *
     */
    private LinkedBlockingQueue<T> queue;

    /**
     * 导出任务主对象
     */
    private ExportStart exportStart;

    public ExportQueue(String name, LinkedBlockingQueue<T> queue, ExportStart exportStart) {
        this.name = name;
        this.queue = queue;
        this.exportStart = exportStart;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LinkedBlockingQueue<T> getQueue() {
        return queue;
    }

    public void setQueue(LinkedBlockingQueue<T> queue) {
        this.queue = queue;
    }

    /**
     * 只尝试放入一次，最多阻塞10秒时间
     */
    @ExcludeFromJacocoGeneratedReport
    public boolean putOnceWithTimeOut(BaseExportBillData data) {
        try {
            // Waits up to 10 seconds for free capacity; on an unbounded queue the offer succeeds
            // at once. An interrupt during the wait is caught below and yields false.
            boolean result = ((LinkedBlockingQueue) queue).offer(data, 10, TimeUnit.SECONDS);
            if (!result) {
                exportStart.getMonitor().addQueueStatistics(name, 0, -1);
            } else {
                exportStart.getMonitor().addQueueStatistics(name, 1, queue.size());
            }
            return result;
        } catch (Throwable e) {
            log.error(e);
        }
        return false;
    }

    /**
     * 放入队列中,如未能放入则放弃
     */
    @ExcludeFromJacocoGeneratedReport
    public boolean putOnce(BaseExportBillData data) {
        try {
            // Non-blocking offer that fails immediately when the queue is at capacity, leaving the
            // caller to decide whether to drop the package or retry it.
            boolean result = ((LinkedBlockingQueue) queue).offer(data);
            if (!result) {
                exportStart.getMonitor().addQueueStatistics(name, 0, -1);
            } else {
                exportStart.getMonitor().addQueueStatistics(name, 1, queue.size());
            }
            return result;
        } catch (Throwable e) {
            log.error(e);
        }
        return false;
    }
}
