/*
 * Stores export performance statistics in seven ConcurrentHashMaps, each mapping a String key to
 * an Integer and created with initial capacity 16. The class only holds the maps; every getter
 * returns the live map rather than a copy, and every setter swaps in a whole new map.
 */
package kd.hr.expt.common.dto;

import java.util.concurrent.ConcurrentHashMap;

/**
 * @Description 性能监控
 */
public class ExportPerformance {

    /**
     * Values are boxed Integers, so adding to a total is a read-modify-write; merge or compute
     * does it atomically, while a separate get then put can lose a concurrent update. Null keys
     * and values are rejected.
     */
    private ConcurrentHashMap<String,Integer> totalExpense = new ConcurrentHashMap<>(16); // 总耗时
    /**
     * A running maximum can be kept in one atomic step with merge(key, value, Math::max), which
     * keeps the larger of the stored and new value, e.g. stored 40 and new 25 stays 40.
     */
    private ConcurrentHashMap<String,Integer> maxExpense = new ConcurrentHashMap<>(16); // 最大耗时
    /**
     * Holds Integer values, so any average stored here keeps whole numbers only and drops a
     * fractional part.
     */
    private ConcurrentHashMap<String,Integer> averageExpense = new ConcurrentHashMap<>(16); // 平均耗时
    private ConcurrentHashMap<String,Integer> totalExcuteCount = new ConcurrentHashMap<>(16); // 执行次数:每执行一次任务数量+1
    private ConcurrentHashMap<String,Integer> maxQueueCount = new ConcurrentHashMap<>(16); // 最大队列数量
    private ConcurrentHashMap<String,Integer> totalQueueCount = new ConcurrentHashMap<>(16); // 队列总数量
    private ConcurrentHashMap<String,Integer> totalCachedCount = new ConcurrentHashMap<>(16); // 任务进入缓存数量

    public ConcurrentHashMap<String, Integer> getTotalExpense() {
        return totalExpense;
    }

    public void setTotalExpense(ConcurrentHashMap<String, Integer> totalExpense) {
        this.totalExpense = totalExpense;
    }

    public ConcurrentHashMap<String, Integer> getMaxExpense() {
        return maxExpense;
    }

    public void setMaxExpense(ConcurrentHashMap<String, Integer> maxExpense) {
        this.maxExpense = maxExpense;
    }

    public ConcurrentHashMap<String, Integer> getAverageExpense() {
        return averageExpense;
    }

    public void setAverageExpense(ConcurrentHashMap<String, Integer> averageExpense) {
        this.averageExpense = averageExpense;
    }

    public ConcurrentHashMap<String, Integer> getTotalExcuteCount() {
        return totalExcuteCount;
    }

    public void setTotalExcuteCount(ConcurrentHashMap<String, Integer> totalExcuteCount) {
        this.totalExcuteCount = totalExcuteCount;
    }

    public ConcurrentHashMap<String, Integer> getMaxQueueCount() {
        return maxQueueCount;
    }

    public void setMaxQueueCount(ConcurrentHashMap<String, Integer> maxQueueCount) {
        this.maxQueueCount = maxQueueCount;
    }

    public ConcurrentHashMap<String, Integer> getTotalQueueCount() {
        return totalQueueCount;
    }

    public void setTotalQueueCount(ConcurrentHashMap<String, Integer> totalQueueCount) {
        this.totalQueueCount = totalQueueCount;
    }

    public ConcurrentHashMap<String, Integer> getTotalCachedCount() {
        return totalCachedCount;
    }

    public void setTotalCachedCount(ConcurrentHashMap<String, Integer> totalCachedCount) {
        this.totalCachedCount = totalCachedCount;
    }
}
