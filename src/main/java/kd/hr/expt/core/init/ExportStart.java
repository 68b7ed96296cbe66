/*
 * Runs one export job: it sizes two bounded queues, fires the afterInitContext plugin event and
 * marks the task as run in the hies cache. It then builds the terminator, query, progress,
 * remaining-time, convert and write workers, registers them by name in a shared map, and submits
 * them with the monitor to a per-instance thread pool. Each worker and queue is constructed with
 * this object, whose getters expose the queues, context, worker map and stop flags. The thread
 * calling start() then blocks on syncLock until writeFinished is set, and end() flags the run
 * stopped and closes the pool.
 */
package kd.hr.expt.core.init;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.expt.common.dto.BaseExportBillData;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.plugin.AfterInitContextDto;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.expt.core.ExportQueue;
import kd.hr.expt.core.ExportWorker;
import kd.hr.expt.core.convert.ConvertDataDispatcher;
import kd.hr.expt.core.monitor.Monitor;
import kd.hr.expt.core.monitor.Progresser;
import kd.hr.expt.core.monitor.Terminator;
import kd.hr.expt.core.monitor.TimeRemainingAnalyser;
import kd.hr.expt.core.query.QueryDispatcher;
import kd.hr.expt.core.write.WriteDataDispatcher;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;

import org.apache.commons.lang3.StringUtils;

public class ExportStart {

  private static Log log = LogFactory.getLog(ExportStart.class);
  /**
   * The start() thread waits on this lock, so whoever sets writeFinished must do it and call
   * notify or notifyAll while holding the lock, or start() never returns.
   */
  public Object syncLock = new Object();
  // 写入工人已结束，主线程停止等待（在 syncLock 内读写）
  public boolean writeFinished = false;
  private ExportContext exportContext;
  private ThreadPool pool;
  /**
   * A plain HashMap keyed by each worker's getName() and filled on the start() thread;
   * getMonitor() reads the entry keyed by Monitor's simple class name.
   */
  private Map<String, ExportWorker> workers;
  private ExportQueue<BaseExportBillData> dataQueue;
  private ExportQueue<BaseExportBillData> convertQueue;
  /**
   * Volatile, so a stop set by end() or setStoped on one thread is seen by other threads without
   * locking.
   */
  private volatile boolean isStoped = false;
  private volatile boolean isMainThreadInterrupt = false;

  public ExportStart(ExportContext exportContext) {
    // The pool name carries the current request's trace id, so RequestContext.get() must return a
    // context when this object is built.
    this.pool =
        ThreadPools.newCachedThreadPool(ExportStart.class.getName() + RequestContext.get().getTraceId(), 6, 15);
    this.exportContext = exportContext;
    workers = Maps.newHashMapWithExpectedSize(10);
  }

  public ThreadPool getPool() {
    return pool;
  }

  public Map<String, ExportWorker> getWorkers() {
    return workers;
  }

  public boolean isMainThreadInterrupt() {
    return isMainThreadInterrupt;
  }

  public void setMainThreadInterrupt(boolean mainThreadInterrupt) {
    isMainThreadInterrupt = mainThreadInterrupt;
  }

  public void start() throws Exception {
    log.info("ExportStart_start.");
    // 初始化队列
    initDataQueue();
    // 初始化 上下文，单据插件事件 afterInitContext
    fireSetExportContextEvent();
    // 新增任务状态 run
    initExportStatus();
    // 初始化 QueryDispatcher 导出工人
    int workerMaxThread = getConfigWorkerMaxThread(this);
    // In ByList mode query concurrency is pinned to 2 whatever the configured or plugin value is;
    // for example, a config of 8 with cusQueryMaxThread "3" still yields 2.
    if ("ByList".equalsIgnoreCase(exportContext.getExportModle())) {
      workerMaxThread = 2;
    }
    QueryDispatcher queryDispatcher = new QueryDispatcher(this, workerMaxThread);
    // 初始化 Progresser 进度记录器
    Progresser progresser = new Progresser(this);
    // 初始化 剩余时间分析器
    TimeRemainingAnalyser timeRemainingAnalyser = new TimeRemainingAnalyser(this);
    // 初始化 ConvertDataDispatcher 数据转换工人
    ConvertDataDispatcher dataDispatcher = new ConvertDataDispatcher(this);
    // 初始化 WriteDataDispatcher 写入 工人
    WriteDataDispatcher writeDataDispatcher = new WriteDataDispatcher(this);
    // The permit is taken on this thread before the writer is submitted, so it is already held
    // when the writer starts; start() does not release it.
    writeDataDispatcher.getContextSemaphore().acquire();

    // 放入 工人列表
    workers.put(progresser.getName(), progresser);
    workers.put(queryDispatcher.getName(), queryDispatcher);
    workers.put(dataDispatcher.getName(), dataDispatcher);
    workers.put(timeRemainingAnalyser.getName(), timeRemainingAnalyser);
    workers.put(writeDataDispatcher.getName(), writeDataDispatcher);
    // 提交 子工人
    pool.submit(this.getMonitor());
    pool.submit(queryDispatcher);
    pool.submit(progresser);
    pool.submit(timeRemainingAnalyser);
    pool.submit(dataDispatcher);
    pool.submit(writeDataDispatcher);

    // 阻塞 mainThread
    synchronized (syncLock) {
      // Looping on the flag covers spurious wakeups and a notify sent before this thread reached
      // wait(); if writeFinished is already true, the thread does not wait at all.
      while (!writeFinished) {
        syncLock.wait();
      }
    }
    // 表示任务正常结束，非中断
    end();
  }

  public void end() {
    // 置结束标识
    this.isStoped = true;
    // 关闭线程池
    pool.close();
    log.info("ImportStart_normally_finished!");
  }

  /**
   * 缓存中的任务状态置为 run，并启动 Terminator
   */
  private void initExportStatus() throws Exception {
    IHRAppCache cache = HRAppCache.get("hies");
    cache.put(
        MethodUtil.getTaskCachePath(
            String.valueOf(exportContext.getTaskPkId()), ImportCacheKeyType.EXPORT, "status"),
        "run");
    Terminator terminator = new Terminator(this);
    pool.submit(terminator);
    workers.put(terminator.getName(), terminator);
  }

  public void writeErrorLog(Throwable throwable) {
    try {
      String errorLog = HIESUtil.formatException(throwable);
      List<String> errorLogs = getExportContext().getExportLog().getErrorLogs();
      // Adds only while the list holds at most five entries, so this method grows it to six at
      // most: sizes 0 to 5 each take one more, and size 6 returns.
      if (errorLogs.size() > 5) return;
      getExportContext().getExportLog().getErrorLogs().add(errorLog);
    } catch (Throwable e) {
      log.error("ExportStart_writeErrorLog.", e);
    }
  }

  public Monitor getMonitor() {
    // Returns null when nothing is registered under Monitor's simple class name; the callers in
    // this class dereference the result directly.
    return (Monitor) workers.get(Monitor.class.getSimpleName());
  }

  public ExportQueue<BaseExportBillData> getDataQueue() {
    return dataQueue;
  }

  public void setDataQueue(ExportQueue<BaseExportBillData> dataQueue) {
    this.dataQueue = dataQueue;
  }

  public ExportQueue<BaseExportBillData> getConvertQueue() {
    return convertQueue;
  }

  public void setConvertQueue(ExportQueue<BaseExportBillData> convertQueue) {
    this.convertQueue = convertQueue;
  }

  public ExportContext getExportContext() {
    return exportContext;
  }

  public void setExportContext(ExportContext exportContext) {
    this.exportContext = exportContext;
  }

  public boolean isStoped() {
    return isStoped;
  }

  public void setStoped(boolean stoped) {
    isStoped = stoped;
  }

  private void fireSetExportContextEvent() {
    // The extParam option is cast to String, so a value of any other type fails here with
    // ClassCastException.
    AfterInitContextDto dto =
        new AfterInitContextDto((String) exportContext.getExtOption().get("extParam"));
    dto.setExportContext(exportContext);
    UserExportPluginEngine.fireUserPluginEvent(this, "afterInitContext", dto);
    // The snapshot is built after the plugin event, so it records the context values as the plugin
    // left them; this inner HashMap may hold nulls for absent options.
    ConcurrentHashMap<String, Object> other = getMonitor().getExportTrace().getOther();
    Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
    map.put("serialModel", exportContext.isSerialModel());
    map.put("fileName", exportContext.getFileName());
    map.put("queryStandexpense", exportContext.getExtOption().get("queryStandexpense"));
    map.put("isFilterToSelectByList", exportContext.getExtOption().get("isFilterToSelectByList"));
    map.put(
        "allowUseTempTableBySelect", exportContext.getExtOption().get("allowUseTempTableBySelect"));
    map.put("splitExcelMaxRowCount", exportContext.getExtOption().get("splitExcelMaxRowCount"));
    map.put("cusQueryMaxThread", exportContext.getCusQueryMaxThread());
    other.put("afterInitContextEventParams", map);
  }

  private void initDataQueue() {
    // Mode names compare case-insensitively. For example, with a worker max of 4, ByList gives
    // dataQueue 8 and convertQueue 4, while Tpl gives dataQueue the configured queue size and
    // convertQueue 4.
    int sourceQueueSize = MCConfigConstant.getQueueSize();
    int workerMaxThread = MCConfigConstant.getWorkerMaxThread();
    int finalQueueSizeForData = 0;
    int finalQueueSizeForConvert = 0;
    if ("ByList".equalsIgnoreCase(exportContext.getExportModle())) {
      finalQueueSizeForData = workerMaxThread * 2;
      finalQueueSizeForConvert = workerMaxThread;
    } else if ("Tpl".equalsIgnoreCase(exportContext.getExportModle())) {
      finalQueueSizeForData = sourceQueueSize;
      finalQueueSizeForConvert = workerMaxThread;
    }
    this.dataQueue =
        new ExportQueue<>("dataQueue", new LinkedBlockingQueue<>(finalQueueSizeForData), this);
    this.convertQueue =
        new ExportQueue<>("convertQueue", new LinkedBlockingQueue<>(finalQueueSizeForConvert), this);
    // Each queue's capacity is recorded on the monitor under the queue name plus "_size".
    getMonitor().addOtherTotalCount(dataQueue.getName() + "_size", finalQueueSizeForData);
    getMonitor().addOtherTotalCount(convertQueue.getName() + "_size", finalQueueSizeForConvert);
  }

  private static int getConfigWorkerMaxThread(ExportStart exportStart) {
    int count = MCConfigConstant.getWorkerMaxThread();
    // 单据插件自定义的查询并发数
    String cusQueryMaxThread = exportStart.getExportContext().getCusQueryMaxThread();
    // Only the exact strings "2" and "3" override the configured count; anything else, such as "4"
    // or " 2", keeps the MCConfigConstant value.
    if (StringUtils.isNotEmpty(cusQueryMaxThread)) {
      switch (cusQueryMaxThread) {
        case "2":
          count = 2;
          break;
        case "3":
          count = 3;
          break;
        default:
          break;
      }
    }
    return count;
  }
}
