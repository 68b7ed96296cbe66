/*
 * Tunes the query batch size and thread count used by export workers. initDataFlowSuggest seeds
 * both from the total row count. Workers report each query duration through addExpenseTimes into a
 * window of the last ten samples. runDataFlowSuggest compares the window average with the
 * "queryStandexpense" option to shrink or grow both values, and the getters apply floors (batch at
 * least minBatchsize, threads at least one). A ReentrantLock guards the window because workers add
 * samples while the average is computed.
 */
package kd.hr.expt.core.query;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import kd.hr.expt.core.init.ExportStart;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 负责给多线程查询数据提供建议的查询批次量和线程数
 */
public class DataFlowSuggester {
    /**
     * 建议的最小批次量
     */
    private int minBatchsize = 10000;
    /**
     * 建议的最大批次量
     */
    private int maxBatchSize = 20000;
    /**
     * 当前系统配置最大线程数
     */
    private int workerMaxThread;
    /**
     * 导出流程
     */
    private ExportStart exportStart;

    /**
     * 最近一段时间的数据库查询时长统计
     */
    private List<Long> lastExpenseTimes = new ArrayList<>(10);

    /**
     * 最近一段时间的数据库查询平均时长
     */
    private long avgExpenseTimes;

    /**
     * 建议的数据库查询批量
     */
    private int suggestBatchSize = 1;

    /**
     * 建议的数据库查询线程数
     */
    private int suggestThreads = 1;

    /**
     * 平均查询时长计算锁
     */
    private ReentrantLock lock = new ReentrantLock();

    /**
     * 构造函数
     *
     * @param exportStart   导出流程
     * @param workerMaxThread 最大并发数
     */
    public DataFlowSuggester(ExportStart exportStart, int workerMaxThread) {
        this.exportStart = exportStart;
        this.workerMaxThread = workerMaxThread;
        //当前是按主键查询数据的才进行优化批量处理的调整
        Object allowTempTable = exportStart.getExportContext().getExtOption().get("allowUseTempTableBySelect");
        Object filterToSelect = exportStart.getExportContext().getExtOption().get("isFilterToSelectByList");
        // Only Select-type exports, or list-filter exports turned into selections, that do not use
        // a temp table get the tighter bounds; otherwise the defaults 10000 and 20000 stay.
        if (("Select".equalsIgnoreCase(exportStart.getExportContext().getExportType()) || Boolean.TRUE == filterToSelect)
                && Boolean.TRUE != allowTempTable) {
            //orm.opt.in.threshold 默认为2000，非正数时取1000
            int threshold = Integer.parseInt(System.getProperty("orm.opt.in.threshold", "2000"));
            if (threshold <= 0) {
                threshold = 1000;
            }
            // Keeps batches one below the IN-list threshold from the system property; the default
            // 2000 gives maxBatchSize 1999 and minBatchsize 666 by integer division.
            maxBatchSize = threshold - 1;
            minBatchsize = maxBatchSize / 3;
        }
    }

    /**
     * 添加一次查询耗时数据
     * @param expenseTimes 查询耗时
     */
    @ExcludeFromJacocoGeneratedReport
    public void addExpenseTimes(Long expenseTimes) {
        Integer userQueryStandexpense = (Integer) exportStart.getExportContext().getExtOption().get("queryStandexpense");
        // Timeouts are counted per sample against the same standard runDataFlowSuggest uses,
        // whether or not the sample enters the window.
        if (expenseTimes > userQueryStandexpense) {
            exportStart.getMonitor().addOtherTotalCount("query_timeOut_count", 1);
        }
        // tryLock does not wait: if computeAvgExpenseTime holds the lock, this sample is left out
        // of the window instead of blocking the worker.
        if (lock.tryLock()) {
            try {
                if (lastExpenseTimes.size() >= 10) {
                    lastExpenseTimes.remove(0);
                }
                lastExpenseTimes.add(expenseTimes);
            } finally {
                lock.unlock();
            }

        }
    }

    /**
     * 获取建议的批量大小
     * @return 建议的批量大小
     */
    public int getSuggestBatchSize() {

        // Raises and stores any smaller suggestion, so the next adjustment starts from the floor;
        // e.g. the 100 set for small exports comes back as 10000, or 666 under the Select bounds.
        if (suggestBatchSize < minBatchsize) {
            suggestBatchSize = minBatchsize;
        }
        return suggestBatchSize;
    }

    /**
     * 获取建议的线程数量
     * @return 建议的线程数量
     */
    public int getSuggestThreads() {
        if (suggestThreads < 1) {
            suggestThreads = 1;
        }
        return suggestThreads;
    }

    /**
     * 建议批量大小及线程数量
     */
    @ExcludeFromJacocoGeneratedReport
    public void runDataFlowSuggest() {
        // Returns before computeAvgExpenseTime, which would otherwise divide by a zero sample
        // count.
        if (lastExpenseTimes.size() == 0) {
            return;
        }
        computeAvgExpenseTime();
        Integer userQueryStandexpense = (Integer) exportStart.getExportContext().getExtOption().get("queryStandexpense");
        if (avgExpenseTimes > userQueryStandexpense) {
            //进行降低处理
            if (suggestBatchSize >= 2) {
                // Scaling by 0.66 truncates toward zero: 1999 becomes 1319, 2 threads become 1
                // (1.32) and 3 become 1 (1.98); values below 2 are left unchanged.
                suggestBatchSize = (int) (suggestBatchSize * 0.66);
            }
            if (suggestThreads >= 2) {
                suggestThreads = (int) (suggestThreads * 0.66);
            }
        } else {
            //平均时长未超过标准耗时，则增加批量和线程数
            suggestBatchSize = suggestBatchSize * 2;
            if (suggestBatchSize > maxBatchSize) {
                suggestBatchSize = maxBatchSize;
            }
            ++suggestThreads;
            if (suggestThreads > workerMaxThread) {
                suggestThreads = workerMaxThread;
            }
        }
    }

    /**
     * 根据数据量来制定线程数和查询批量
     * @param totalRowCount 总行数
     */
    @ExcludeFromJacocoGeneratedReport
    public void initDataFlowSuggest(int totalRowCount) {
        // Up to 1000 rows: one thread and 100 rows per batch; up to 10000: two threads and 1000;
        // up to 100000: three threads and 10000; thread counts are capped by workerMaxThread, and
        // larger exports start at full width.
        if (totalRowCount <= 1000) {
            suggestThreads = 1;
            suggestBatchSize = 100;
        } else if (totalRowCount > 1000 && totalRowCount <= 10000) {
            suggestThreads = Math.min(2, workerMaxThread);
            suggestBatchSize = 1000;
        } else if (totalRowCount > 10000 && totalRowCount <= 100000) {
            suggestThreads = Math.min(3, workerMaxThread);
            suggestBatchSize = 10000;
        } else {
            suggestThreads = workerMaxThread;
            suggestBatchSize = maxBatchSize;
        }
    }

    /**
     * 计算最近一段时间的平均时长
     */
    @ExcludeFromJacocoGeneratedReport
    private void computeAvgExpenseTime() {
        long total = 0;
        lock.lock();
        try {
            for (Long item : lastExpenseTimes) {
                total += item;
            }
            // Integer division of the window sum, e.g. samples 100, 150 and 151 average to 133.
            avgExpenseTimes = total / lastExpenseTimes.size();
        } finally {
            lock.unlock();
        }
    }
}
