/*
 * Keeps trace data in two maps of initial capacity 16: billCount is a plain HashMap with no
 * synchronization, while other is a ConcurrentHashMap that accepts concurrent updates but rejects
 * null keys and values.
 */
package kd.hr.expt.common.dto;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @Description 记录导出过程中相关信息
 */
public class ExportTrace {
    private HashMap<String,Object> billCount = new HashMap<>(16);
    private ConcurrentHashMap<String,Object> other = new ConcurrentHashMap<>(16);

    public ConcurrentHashMap<String, Object> getOther() {
        return other;
    }

    public void setOther(ConcurrentHashMap<String, Object> other) {
        this.other = other;
    }

    public HashMap<String, Object> getBillCount() {
        return billCount;
    }

    public void setBillCount(HashMap<String, Object> billCount) {
        this.billCount = billCount;
    }
}
