/*
 * Collects run-time statistics for an export task and, once the export stops, limits how long the
 * other workers may take to finish. Its call loop samples queue sizes, dispatcher thread counts,
 * CPU and memory into exportSampling every two seconds. Other workers push timings, queue counts
 * and trace data through the add methods, each guarded by its own lock or by the instance monitor.
 * getPerformancelog turns the performance, trace and sampling objects into one JSON string. That
 * string is written to the task record every 30 seconds or so when monitor logging is enabled, and
 * again when the timeout forces workers to end.
 */
package kd.hr.expt.core.monitor;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.expt.common.dto.BaseExportBillData;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.ExportPerformance;
import kd.hr.expt.common.dto.ExportSampling;
import kd.hr.expt.common.dto.ExportTrace;
import kd.hr.expt.core.ExportQueue;
import kd.hr.expt.core.ExportWorker;
import kd.hr.expt.core.convert.ConvertDataDispatcher;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.expt.core.query.DataFlowSuggester;
import kd.hr.expt.core.query.QueryDispatcher;
import kd.hr.expt.core.write.WriteDataDispatcher;
import kd.hr.hies.business.TaskInfoHelper;
import kd.hr.hies.business.TaskService;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.dto.TaskInfo;
import kd.hr.hies.common.util.MethodUtil;

/**
 *
 * 监控器
 *
 */
public class Monitor extends ExportWorker {

    private static Log log = LogFactory.getLog(Monitor.class);

    /**
     * Time of the last periodic performance write; it starts at construction, so the first write
     * comes no sooner than 30 seconds after that.
     */
    private long lastRunTimeStap = System.currentTimeMillis( );

    /**
     * Separate locks keep expense, queue and other-trace updates from blocking one another;
     * sampling, averaging and JSON building use the instance monitor instead.
     */
    private ReentrantLock expenseLock = new ReentrantLock();
    private ReentrantLock queueLock = new ReentrantLock();
    private ReentrantLock otherLock = new ReentrantLock();

    private ExportPerformance exportPerformance = new ExportPerformance();

    private ExportSampling exportSampling = new ExportSampling();

    private ExportTrace exportTrace = new ExportTrace();

    public Monitor(ExportStart exportStart) {
        super(Monitor.class.getSimpleName(), exportStart);
    }

    public ExportPerformance getExportPerformance() {
        return exportPerformance;
    }

    public void setExportPerformance(ExportPerformance exportPerformance) {
        this.exportPerformance = exportPerformance;
    }

    public ExportSampling getExportSampling() {
        return exportSampling;
    }

    public void setExportSampling(ExportSampling exportSampling) {
        this.exportSampling = exportSampling;
    }

    public ExportTrace getExportTrace() {
        return exportTrace;
    }

    public void setExportTrace(ExportTrace exportTrace) {
        this.exportTrace = exportTrace;
    }

    @Override
    public Object call() throws Exception {
        MethodUtil.syncRequestTraceId(exportStart.getExportContext().getRc());
        log.info("Monitor_started.");
        // Sampling phase: runs every two seconds until the export is stopped or this worker is
        // ended; an exception in one tick is logged and written to the export error log, and the
        // loop goes on.
        while (!exportStart.isStoped() && !isEnd) {
            try {
                TimeUnit.MILLISECONDS.sleep(2000);

                //收集队列容量
                ExportQueue<BaseExportBillData> dataQueue = exportStart.getDataQueue();
                // Each key's list gets one entry per tick, so the lists grow with the length of
                // the run.
                addSamplingData(dataQueue.getName(), dataQueue.getQueue().size());

                ExportQueue<BaseExportBillData> convertQueue = exportStart.getConvertQueue();
                addSamplingData(convertQueue.getName(), convertQueue.getQueue().size());

                //收集读子线程状态
                ExportWorker exportWorker = exportStart.getWorkers().get(QueryDispatcher.class.getSimpleName());
                // A dispatcher that is not registered is skipped for this tick.
                if (exportWorker != null) {
                    QueryDispatcher queryDispatcher = (QueryDispatcher) exportWorker;
                    DataFlowSuggester suggester = queryDispatcher.getSuggester();
                    addSamplingData("suggestBatchSize", suggester.getSuggestBatchSize());
                    addSamplingData("suggestThreads", suggester.getSuggestThreads());
                    addSamplingData(queryDispatcher.getName() + "_workingThreadCount", queryDispatcher.getChildThreadMonitor().get());
                }

                //收集转换子线程状态
                exportWorker = exportStart.getWorkers().get(ConvertDataDispatcher.class.getSimpleName());
                if (exportWorker != null) {
                    ConvertDataDispatcher convertDataDispatcher = (ConvertDataDispatcher) exportWorker;
                    addSamplingData(convertDataDispatcher.getName() + "_workingThreadCount", convertDataDispatcher.getChildThreadMonitor().get());
                }

                //收集写子线程状态
                exportWorker = exportStart.getWorkers().get(WriteDataDispatcher.class.getSimpleName());
                if (exportWorker != null) {
                    WriteDataDispatcher writeDataDispatcher = (WriteDataDispatcher) exportWorker;
                    addSamplingData(writeDataDispatcher.getName() + "_workingThreadCount", writeDataDispatcher.getChildThreadMonitor().get());
                }

                //收集memory 、 cpu
                Map<String, String> samplingCpuMem = MethodUtil.samplingCpuMem();
                addSamplingData("memory", samplingCpuMem.get("memory"));
                addSamplingData("cpu", samplingCpuMem.get("cpu"));

                // Writes the JSON to the task only when the config value is the string "true" and
                // more than 30000 ms have passed since the last write; with a 2-second tick that
                // is roughly every 16th tick.
                if ("true".equals(MCConfigConstant.isPrintMonitorLog()) && (System.currentTimeMillis() - lastRunTimeStap > 30000)){
                    TaskService.updateTaskPerformance(exportStart.getExportContext().getTaskPkId(), getPerformancelog());
                    lastRunTimeStap = System.currentTimeMillis( );
                }
            } catch (Throwable e) {
                log.error(e);
                exportStart.writeErrorLog(e);
            }
        }

        log.info(name + "_timeOut_started.");
        // 超时检查
        Date start = new Date();
        // Timeout phase: every two seconds it lists the workers, other than itself, that have not
        // ended; in this method isEnd becomes true only in the ten-minute branch, so otherwise the
        // loop runs until another caller ends this worker.
        while (!isEnd) {
            List<ExportWorker> alives = new LinkedList<>();
            try {
                TimeUnit.MILLISECONDS.sleep(2000);
                Map<String, ExportWorker> workers = exportStart.getWorkers();
                workers.values().forEach(worker -> {
                    if (!worker.isEnd() && !name.equalsIgnoreCase(worker.getName())) {
                        alives.add(worker);
                    }
                });
                //超时强过
                if (System.currentTimeMillis() - start.getTime() > 10 * 60 * 1000) {
                    alives.forEach(worker -> {
                        worker.setEnd(true);
                        try {
                            MethodUtil.shutdownNowThreadPool(worker.getPool());
                        } catch (Throwable e) {
                            log.error(e);
                        }
                    });
                    List<String> names = alives.stream().map(worker -> worker.getName()).collect(Collectors.toList());
                    exportTrace.getOther().put("timeOutWorkers", names);
                    updatePerformancelog();
                    isEnd = true;
                }
            } catch (Throwable e) {
                log.error(e);
            }
        }

        end();
        return null;
    }


    /**
     * Fills averageExpense with each key's total divided by its execution count using integer
     * division, e.g. 1050 ms over 4 runs gives 262; keys with no recorded count are left out.
     */
    public synchronized void computeAverageExpense(){
        Iterator<Map.Entry<String, Integer>> iterator = exportPerformance.getTotalExpense().entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, Integer> next = iterator.next();
            Integer count = exportPerformance.getTotalExcuteCount().get(next.getKey());
            if (!ObjectUtils.isEmpty(count)) {
                int avg = next.getValue() / count;
                exportPerformance.getAverageExpense().put(next.getKey(), avg);
            }
        }
    }

    /**
     * Keys the statistics by the class's simple name.
     */
    public void addExpenseStatistics(Class clazz, Long value, boolean isSingle){
        String simpleName = clazz.getSimpleName();
        addExpenseStatistics( simpleName, value, isSingle);
    }

    /**
     * Adds value to the key's running total. With isSingle true only the total changes; otherwise
     * the maximum and execution count are updated too, so averages divide totals by non-single
     * calls only. Math.toIntExact throws ArithmeticException when the value leaves the int range,
     * and an empty key or null value is ignored.
     */
    public void addExpenseStatistics(String key, Long value, boolean isSingle){
        if (StringUtils.isEmpty(key) || value == null) {
            return;
        }

        try {
            expenseLock.lock();
            Map<String, Integer> totalExpense = exportPerformance.getTotalExpense();
            Integer oldValue = totalExpense.get(key);
            if(ObjectUtils.isEmpty(oldValue)){
                totalExpense.put(key, Math.toIntExact(value));
            } else {
                totalExpense.put(key, Math.toIntExact(oldValue + value));
            }

            // The early return still releases the lock through finally.
            if(isSingle){
                return;
            }

            addMaxExpense(key, value);
            addTotalExcuteCount(key);

        } finally {
            expenseLock.unlock();
        }

    }

    /**
     * Accumulates value into the key's queue total, but passes total, not value, to the maximum
     * tracking.
     */
    public void addQueueStatistics(String key, Integer value, Integer total){
        if (StringUtils.isEmpty(key) || value == null) {
            return;
        }

        try {
            queueLock.lock();
            Map<String, Integer> totalQueueCount = exportPerformance.getTotalQueueCount();
            Integer oldValue = totalQueueCount.get(key);
            if(ObjectUtils.isEmpty(oldValue)){
                totalQueueCount.put(key, value);
            } else {
                totalQueueCount.put(key, oldValue + value);
            }

            addMaxQueueCount(key, total);

        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Sums integer counters inside the trace's other map; the key must hold an Integer, so a key
     * already filled by addOtherListData fails the cast.
     */
    public void addOtherTotalCount(String key, Integer value){
        if (StringUtils.isEmpty(key) || value == null) {
            return;
        }
        try {
            otherLock.lock();
            ConcurrentHashMap<String, Object> other = exportTrace.getOther();
            Integer oldValue = (Integer) other.get(key);
            if (ObjectUtils.isEmpty(oldValue)) {
                other.put(key, value);
            } else {
                other.put(key, oldValue + value);
            }
        } finally {
            otherLock.unlock();
        }
    }

    /**
     * Appends value to a list kept under key in the trace's other map, creating the list on first
     * use.
     */
    public void addOtherListData(String key, Object value){
        if (StringUtils.isEmpty(key) || value == null) {
            return;
        }
        try {
            otherLock.lock();
            ConcurrentHashMap<String, Object> other = exportTrace.getOther();
            List<Object> logs = (List<Object>)other.computeIfAbsent(key, (val) -> new LinkedList<>());
            logs.add(value);
        } finally {
            otherLock.unlock();
        }
    }

    public synchronized void addSamplingData(String key, Object value){
        Map<String, List<Object>> sampling = exportSampling.getSampling();
        List<Object> logs = sampling.computeIfAbsent(key, (val) -> new LinkedList<>());
        logs.add(value);
    }

    /**
     * Builds the JSON from the objects of exportStart's monitor rather than this instance's
     * fields; holding the instance monitor makes sampling appends wait while it serialises.
     */
    public synchronized String getPerformancelog(){
        Map<String,Object> jsonMap = Maps.newHashMapWithExpectedSize(3);
        jsonMap.put("performance", exportStart.getMonitor().getExportPerformance());
        jsonMap.put("trace", exportStart.getMonitor().getExportTrace());
        jsonMap.put("sampling", exportStart.getMonitor().getExportSampling( ));
        return JSONObject.toJSONString(jsonMap);
    }

    /**
     * Averages are computed first so the saved JSON includes them, and the export's error logs are
     * saved in the same update.
     */
    private void updatePerformancelog( ) {
        TaskInfo info = new TaskInfo();
        ExportContext exportContext = exportStart.getExportContext();
        info.setId(exportContext.getTaskPkId());
        exportStart.getMonitor().computeAverageExpense();
        info.setPerformancelog(getPerformancelog());
        info.setSystemerrlog(SerializationUtils.toJsonString(exportContext.getExportLog().getErrorLogs()));
        TaskInfoHelper.doUpdate(info);
    }

    /**
     * A value of -1 always overwrites the stored maximum; otherwise the larger value wins, so a
     * later positive value replaces a stored -1.
     */
    private void addMaxExpense(String key, Long value){
        Map<String, Integer> maxExpense = exportPerformance.getMaxExpense();
        Integer oldValue = maxExpense.get(key);
        if(ObjectUtils.isEmpty(oldValue) || value.equals(-1L)){
            maxExpense.put(key, Math.toIntExact(value));
        } else {
            if(value > oldValue){
                maxExpense.put(key, Math.toIntExact(value));
            }
        }
    }

    private void addTotalExcuteCount(String key){
        Map<String, Integer> totalExcuteCount = exportPerformance.getTotalExcuteCount();
        Integer count = totalExcuteCount.get(key);
        if(ObjectUtils.isEmpty(count)){
            totalExcuteCount.put(key, 1);
        } else {
            totalExcuteCount.put(key, count + 1);
        }
    }

    /**
     * Unlike addMaxExpense, a stored -1 stays fixed: after 5 and then -1, a later 8 leaves -1
     * because the old value equals -1.
     */
    private void addMaxQueueCount(String key, Integer value){
        Map<String, Integer> maxQueueCount = exportPerformance.getMaxQueueCount();
        Integer oldValue = maxQueueCount.get(key);
        if(ObjectUtils.isEmpty(oldValue) || value.equals(-1)) {
            maxQueueCount.put(key, value);
        } else {
            if(!oldValue.equals(-1) && value > oldValue){
                maxQueueCount.put(key, value);
            }
        }
    }

}
