/*
 * Accepts new export requests and resubmits recovered ones, running each as a BigExcelExportTask
 * on one shared thread pool. A lazily created singleton holds the pool, a counter handed to every
 * task, and a semaphore whose permits equal the configured task-dispatcher thread limit.
 * submitWithTimeOut waits up to five seconds for a permit before submitting. When submission
 * fails, new tasks are stored as waiting and recovered tasks get a higher retry count, and both
 * answer with code 900.
 */
package kd.hr.expt.core.init;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.hr.expt.common.util.ExportUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.business.TaskService;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.MethodUtil;

public class ExportTaskDispatcher {

  private static Log log = LogFactory.getLog(ExportTaskDispatcher.class);
  /**
   * Volatile, so the double-checked getInstance() publishes a fully constructed instance to other
   * threads.
   */
  private volatile static ExportTaskDispatcher instance = null;
  protected AtomicInteger childThreadMonitor;
  protected Semaphore childThreadSemaphore;
  /**
   * Static but assigned in the constructor, so the pool is named with the trace id of the request
   * that first called getInstance().
   */
  private static ThreadPool pool;

  private ExportTaskDispatcher() {
    pool = ThreadPools.newCachedThreadPool(ExportTaskDispatcher.class.getSimpleName() + RequestContext.get().getTraceId(),
            0, MCConfigConstant.getTaskDispatcherMaxThread());
    childThreadMonitor = new AtomicInteger(0);
    // The permit count equals the pool's maximum thread count, and a task goes to the pool only
    // after a permit is acquired.
    childThreadSemaphore = new Semaphore(MCConfigConstant.getTaskDispatcherMaxThread());
    log.info("MCConfigConstant:" + JSONObject.toJSONString(MCConfigConstant.getAllConfigInfo()));
  }

  public static ExportTaskDispatcher getInstance() {
    // The unlocked check keeps later calls lock-free; the second check inside the lock stops two
    // racing first calls from building two instances.
    if (instance == null) {
      synchronized (ExportTaskDispatcher.class) {
        if (instance == null) {
          instance = new ExportTaskDispatcher();
        }
      }
    }
    return instance;
  }

  public Semaphore getChildThreadSemaphore() {
    return childThreadSemaphore;
  }

  /**
   * 保存并提交新的导出任务
   * @param param 导出请求参数
   * @return 任务提交结果
   */
  @ExcludeFromJacocoGeneratedReport
  public Result receivedNewTask(Map<String, Object> param) {

    final Result result = new Result();
    // The task is persisted before any submission, so the id returned in data exists even when
    // submission is refused.
    long taskPKId = TaskService.saveTaskParams(param);
    result.setSuccess(true);//任务保存成功
    result.setData(taskPKId);
    // These keys are written into the caller's own map, which is then handed to the task.
    param.put("taskPkId", taskPKId);
    param.put("isRecoveryTask", false);
    BigExcelExportTask task = new BigExcelExportTask(param, this, childThreadMonitor);

    boolean ret;
    // In offline-debug mode the task is never submitted and takes the same path as a refused
    // submission.
    if (MCConfigConstant.debugOffLineTask()) {//本地调试模式下不提交
      ret = false;
    } else {// 非本地调试,提交到线程池
      ret = submitWithTimeOut(task);
    }

    //如果获取线程资源超时，返回给前端的错误码为900
    if (!ret) {
      // A refused task is kept in the waiting state, together with the page's recovery view
      // parameters as JSON.
      Map<String, Object> extParams = MethodUtil.getRecoveryViewParams((String) param.get("pageId"));
      ExportUtil.updateRejectExportTask(taskPKId, "waiting", JSONObject.toJSONString(extParams));
      result.setSuccess(false);
      result.setCode("900");
      result.setMsg(
          ResManager.loadKDString("导出任务后台正在运行，完成后，可在监控中心查看进度。",
              "ExportTaskDispatcher_0", "hrmp-hies-export", new Object[0]));
    }
    return result;
  }



  /**
   * 恢复任务并重新提交到线程池
   * @param taskId
   * @return
   */
  @ExcludeFromJacocoGeneratedReport
  public Result recoveryTask(Long taskId) {

    final Result result = new Result();
    result.setSuccess(true);
    result.setData(taskId);
    DynamicObject dynamicObject = TaskService.getSomeAttrsById(taskId);
    String reqparam = dynamicObject.getString("reqparam");
    String extparam = dynamicObject.getString("extparam");
    int retrynum = dynamicObject.getInt("retrynum");

    // retrynum is the stored value plus one, written when the task is closed as failed.
    if(StringUtils.isEmpty(extparam)){//extparam 为空时无法恢复，任务异常结束
      result.setSuccess(false);
      retrynum++;
      TaskService.updateTaskExceptionFinished(taskId, retrynum, "recoveryTask failed,extparam is empty.");
      return result;
    }

    // Only pageJson and cacheMap are carried from extparam into recoveryInfo; the request params
    // also gain taskPkId and isRecoveryTask true before the task is built.
    Map<String, Object> extparamMap = JSONObject.parseObject(extparam, Map.class);
    Map<String, Object> reqparamMap = JSONObject.parseObject(reqparam,
        new TypeReference<Map<String, Object>>() {
        });
    reqparamMap.put("taskPkId", taskId);
    Map<String, Object> recoveryMap = Maps.newHashMapWithExpectedSize(extparamMap.size());
    recoveryMap.put("pageJson", extparamMap.get("pageJson"));
    recoveryMap.put("cacheMap", extparamMap.get("cacheMap"));
    reqparamMap.put("recoveryInfo", recoveryMap);
    reqparamMap.put("isRecoveryTask", true);
    BigExcelExportTask task = new BigExcelExportTask(reqparamMap, this, childThreadMonitor);
    boolean ret = submitWithTimeOut(task);
    // A refused recovery leaves the schedule status unchanged and stores retrynum plus one; for
    // example, 2 becomes 3.
    if (!ret) {
      result.setSuccess(false);
      result.setCode("900");
      result.setMsg(
          ResManager.loadKDString("导出任务后台正在运行，完成后，可在监控中心查看进度。",
              "ExportTaskDispatcher_0", "hrmp-hies-export", new Object[0]));
      retrynum++;
      TaskService.updateTaskRetryInfo(taskId, retrynum);
    } else {
      //更新任务调度状态为 started
      TaskService.updateTaskScheduleStatus(taskId, "started");
    }

    return result;
  }

  @ExcludeFromJacocoGeneratedReport
  protected boolean submitWithTimeOut(Callable<Object> task) {
    boolean acquired = false;
    try {
      // A timeout throws into the catch below, so timeouts, interrupts and pool rejections all
      // return false.
      if (!childThreadSemaphore.tryAcquire(5, TimeUnit.SECONDS)) {
        throw new KDException(new ErrorCode("900", "waiteHasFreePoolThread_timeout."));
      }
      acquired = true;
      pool.submit(task);
    } catch (Throwable e) {
      log.error(e);
      // The acquired flag stops a timeout from releasing a permit it never took, which would raise
      // the permit count above the limit.
      if (acquired) {// 提交失败，归还已获取的许可
        childThreadSemaphore.release();
      }
      return false;
    }

    // On success the permit stays taken; this class releases permits only on the failure path, and
    // getChildThreadSemaphore exposes the semaphore to other code.
    return true;
  }

}
