/*
 * Base node of the export pipeline. Each worker runs as a Callable that drains data packages from
 * an input ExportQueue and forwards them to an output ExportQueue, which is the next worker's
 * input. Shutdown travels downstream as a FinishedDataPackage sentinel: end() puts one on the
 * output queue, and the next worker's getBatchData strips it and sets isEnd. With a thread pool, a
 * semaphore caps in-flight child tasks; submitWithTimeOut takes one permit per task, and end() and
 * waiteChildFinished() wait by taking every permit back. Failures go to ExportStart's error log
 * and interrupt the thread that built the worker.
 */
package kd.hr.expt.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.expt.common.dto.BaseExportBillData;
import kd.hr.expt.common.dto.FinishedDataPackage;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.util.MethodUtil;

/**
 * Description: 导数线程运作节点组件
 */
public class ExportWorker implements Callable<Object> {
    private static Log log = LogFactory.getLog(ExportWorker.class);
    /**
     * 组件名称
     */
    protected String name;

    /**
     * 导数主流程
     */
    protected ExportStart exportStart;

    /**
     * 主流程线程对象
     */
    private Thread parentThread;

    /**
     * 从上一节点取得数据的来源队列
     */
    protected ExportQueue<BaseExportBillData> inQueue;

    /**
     * 输出结果的队列
     */
    protected ExportQueue<BaseExportBillData> outQueue;

    /**
     * 子线程池
     */
    protected ThreadPool pool;

    /**
     * 该线程处理结束标志 true:已经结束不在执行后续该线程的逻辑
     */
    protected boolean isEnd = false;

    /**
     * 该线程处理子线程监控对象（可在监控器中查看某时刻的子线程个数）
     */
    protected AtomicInteger childThreadMonitor = new AtomicInteger(0);

    /**
     * 用于计算运行线程个数的信号量
     */
    protected Semaphore childThreadSemaphore;

    public ExportWorker(String name, ExportStart exportStart, ExportQueue<BaseExportBillData> inQueue, ExportQueue<BaseExportBillData> outQueue, boolean needThreadPool, int workerMaxThread) {
        this.name = name;
        this.exportStart = exportStart;
        this.inQueue = inQueue;
        this.outQueue = outQueue;
        // Captured at construction, so the worker must be created on the main export thread for
        // interruptMainThread to reach that thread.
        this.parentThread = Thread.currentThread();
        if (needThreadPool) {
            this.pool = ThreadPools.newCachedThreadPool(this.name + RequestContext.get().getTraceId(), 1, workerMaxThread);
            // Permits equal workerMaxThread, so at most that many child tasks hold a permit at
            // once. Every end(int) or waiteChildFinished(int) call must pass this same number,
            // because asking for more permits than exist can only time out.
            this.childThreadSemaphore = new Semaphore(workerMaxThread);
        }
    }

    public ExportWorker(String name, ExportStart exportStart) {
        super();
        this.name = name;
        this.exportStart = exportStart;
        // This form has no queues, pool or semaphore, so end() skips the child wait, sends no
        // sentinel and closes nothing.
        this.parentThread = Thread.currentThread();
    }

    public boolean isEnd() {
        return isEnd;
    }

    public void setEnd(boolean end) {
        isEnd = end;
    }

    public ThreadPool getPool() {
        return pool;
    }

    public ExportStart getExportStart() {
        return exportStart;
    }

    public Thread getParentThread() {
        return parentThread;
    }

    public String getName() {
        return name;
    }

    public AtomicInteger getChildThreadMonitor() {
        return childThreadMonitor;
    }

    public Semaphore getChildThreadSemaphore() {
        return childThreadSemaphore;
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public Object call() throws Exception {
        long start = System.currentTimeMillis();
        //保障子线程（任务或worker）之间的链路票据traceId同步
        MethodUtil.syncRequestTraceId(exportStart.getExportContext().getRc());
        // Runs until the export is stopped or a sentinel has been read, moving up to 1000 packages
        // per pass. An empty drain has already slept one second inside getBatchData, so the loop
        // does not spin.
        while (!exportStart.isStoped() && !isEnd) {
            try {
                List<BaseExportBillData> tempBilldatas = getBatchData(1000);
                putToOutQueue(tempBilldatas);
            } catch (Throwable e) {
                // Errors are logged and the loop continues, so one bad batch does not end the
                // worker.
                log.error("", e);
            }
        }
        // The elapsed time covers the whole run and is recorded before end() waits for child
        // tasks.
        exportStart.getMonitor().addExpenseStatistics(this.getName(), System.currentTimeMillis() - start, true);
        end();
        return null;
    }

    protected void end() {
        end(MCConfigConstant.getWorkerMaxThread());
    }

    /**
     * worker结束时执行的逻辑
     */
    @ExcludeFromJacocoGeneratedReport
    protected void end(int workerMaxThread) {
        //标识为已经结束
        this.isEnd = true;
        //等待本组件所提交的子任务全部执行结束
        if (childThreadSemaphore != null) {
            // Taking every permit succeeds only after each running child task has released its
            // own, which is how completion is detected. The permits are then handed back so the
            // semaphore stays usable.
            try {
                //如果等待20分种没返回则抛异常
                boolean result = childThreadSemaphore.tryAcquire(workerMaxThread, 20, TimeUnit.MINUTES);
                if (!result) {
                    throw new KDException(new ErrorCode("901", "waiteThreadPoolFinished_timeout."), new Object[0]);
                }
                //释放资源
                childThreadSemaphore.release(workerMaxThread);
            } catch (Throwable e) {
                // A timeout or interrupt aborts the whole export through the main thread, yet the
                // sentinel is still sent and the pool still closed below.
                log.error(e);
                exportStart.writeErrorLog(e);
                interruptMainThread();
            }
        }
        //本组件如果有输出队列则在输出队记录完成标志
        if (outQueue != null) {
            // The sentinel gets the same 100-retry budget as ordinary packages and must follow all
            // data, so the downstream worker sees it last.
            final int count = 100;
            this.putToOutQueue(new FinishedDataPackage(), count);
        }
        if (pool != null) {
            pool.close();
        }
        log.info(name.concat("_normally_finished!"));
    }

    public void waiteChildFinished() {
        waiteChildFinished(MCConfigConstant.getWorkerMaxThread());
    }

    @ExcludeFromJacocoGeneratedReport
    protected void waiteChildFinished(int workerMaxThread) {
        if (childThreadSemaphore != null) {
            // Uses the same all-permit wait as end(int), but does not mark the worker ended, send
            // the sentinel or close the pool, so it can be called mid-run.
            try {
                //如果等待20分种没回来则抛异常
                boolean result = childThreadSemaphore.tryAcquire(workerMaxThread, 20, TimeUnit.MINUTES);
                if (!result) {
                    throw new KDException(new ErrorCode("901", "waiteThreadPoolFinished_timeout."), new Object[0]);
                }
                //释放资源
                childThreadSemaphore.release(workerMaxThread);
            } catch (Throwable e) {
                log.error(e);
                exportStart.writeErrorLog(e);
                interruptMainThread();
            }
        }
    }

    /**
     * 获取上一个worker输出的数据包
     */
    @ExcludeFromJacocoGeneratedReport
    protected List<BaseExportBillData> getBatchData(int size) {
        List<BaseExportBillData> tempBilldatas = new ArrayList<>(size);
        if (!exportStart.isStoped() && !isEnd) {
            int count = inQueue.getQueue().drainTo(tempBilldatas, size);
            if (count == 0) {
                try {
                    // Nothing is queued, so this backs off one second and returns an empty list
                    // instead of blocking.
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    log.error(e);
                }
                return tempBilldatas;
            } else {
                //判断是否是结束标志
                if (tempBilldatas.get(tempBilldatas.size() - 1) instanceof FinishedDataPackage) {
                    //去掉最后结束标志，打上结束标志
                    tempBilldatas.remove(tempBilldatas.size() - 1);
                    // Only the last drained element is checked. The packages ahead of the sentinel
                    // are still returned and forwarded by the caller.
                    isEnd = true;
                }
                return tempBilldatas;
            }
        }
        return tempBilldatas;
    }

    /**
     * 把数据包逐个放入输出队列
     */
    protected <T extends BaseExportBillData> void putToOutQueue(List<T> dataList) {
        for (T data : dataList) {
            //重试100次
            final int count = 100;
            this.putToOutQueue(data, count);
        }
    }

    /**
     * 把数据包放入输出队列（含重试）
     */
    @ExcludeFromJacocoGeneratedReport
    public <T extends BaseExportBillData> void putToOutQueue(T data, int count) {
        try {
            // Each attempt waits up to 10 seconds, and each retry recurses with count minus one. A
            // call with 100 offers at counts 100 down to 0, which is 101 attempts or about 17
            // minutes. The last ten failures (count 9 to 0) also add to the name_timeOut
            // statistic.
            boolean result = outQueue.getQueue().offer(data, 10, TimeUnit.SECONDS);
            if (!result) {
                exportStart.getMonitor().addQueueStatistics(outQueue.getName(), 0, -1);
                if (count < 10) {
                    exportStart.getMonitor().addQueueStatistics(name + "_timeOut", 1, null);
                }
                if (count < 1) {
                    // This is caught by this call's own catch, so it is logged and written to the
                    // error log but not passed to the caller, and the package is dropped.
                    throw new KDBizException(new ErrorCode("906", name + "'s outQueue has full.and no retry times"), new Object[0]);
                }
                // Once the export is stopped, a failed package is not retried.
                if (!exportStart.isStoped()) {
                    this.putToOutQueue(data, --count);
                }
            } else {
                exportStart.getMonitor().addQueueStatistics(outQueue.getName(), 1, outQueue.getQueue().size());
            }
        } catch (Throwable e) {
            log.error(e);
            this.getExportStart().writeErrorLog(e);
        }
    }

    /**
     * 将数据包逐个写入输入队列
     */
    public <T extends BaseExportBillData> void putToInQueue(List<T> dataList) {
        for (BaseExportBillData data : dataList) {
            putToInQueue(data);
        }
    }

    /**
     * 将数据包写入输入队列（含重试，直到成功或任务停止）
     */
    @ExcludeFromJacocoGeneratedReport
    protected <T extends BaseExportBillData> void putToInQueue(T data) {
        try {
            // Unlike the output path, this has no retry limit: failed offers recurse every 10
            // seconds until one succeeds or the export stops. Errors are only logged, not written
            // to the export error log.
            boolean result = inQueue.getQueue().offer(data, 10, TimeUnit.SECONDS);
            if (!result) {
                exportStart.getMonitor().addQueueStatistics(inQueue.getName(), 0, -1);
                if (!exportStart.isStoped()) {
                    this.putToInQueue(data);
                }
            } else {
                exportStart.getMonitor().addQueueStatistics(inQueue.getName(), 1, inQueue.getQueue().size());
            }
        } catch (Throwable e) {
            log.error(e);
        }
    }

    /**
     * 发生异常后，设置主线程中断属性，interrupt主线程
     */
    public synchronized void interruptMainThread() {
        // The synchronized method and the flag together mean only the first failing caller
        // interrupts the main thread. A system terminator is recorded only when the user has not
        // already terminated, so a user stop is not reported as a system one.
        if (!exportStart.isMainThreadInterrupt()) {
            if (!exportStart.getExportContext().isUserHasTerminator()) {
                exportStart.getExportContext().setSysTerminator(true);
            }
            this.getParentThread().interrupt();
            exportStart.setMainThreadInterrupt(true);
        }
    }

    /**
     * 等待线程池有空闲线程后提交任务，最多等待20分钟
     */
    @ExcludeFromJacocoGeneratedReport
    protected void submitWithTimeOut(Callable<Object> task) {
        boolean acquired = false;
        try {
            long start = System.currentTimeMillis();
            // One permit per task; the task itself releases it when it finishes, not this method.
            // This needs the pool and semaphore, which exist only when the worker was built with
            // needThreadPool.
            if (!childThreadSemaphore.tryAcquire(20, TimeUnit.MINUTES)) {
                throw new KDException(new ErrorCode("900", "waiteHasFreePoolThread_timeout."), new Object[0]);
            }
            acquired = true;
            // The recorded time is how long the caller waited for a free slot.
            exportStart.getMonitor().addExpenseStatistics(getName() + "_submitWithTimeOut", System.currentTimeMillis() - start, false);
            pool.submit(task);
        } catch (Throwable e) {
            if (acquired) {// 提交失败，归还已获取的许可
                childThreadSemaphore.release();
            }
            // Any failure here, including the 20-minute timeout, aborts the export, and the task
            // is not run.
            exportStart.writeErrorLog(e);
            interruptMainThread();
        }
    }
}
