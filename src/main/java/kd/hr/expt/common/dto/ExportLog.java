/*
 * Collects error messages in a synchronized list so several writer threads can append at once; the
 * getter returns that shared list itself.
 */
package kd.hr.expt.common.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @Description 导出日志
 */
public class ExportLog {

    // 异常日志，多线程写入
    private List<String> errorLogs = Collections.synchronizedList(new ArrayList<>());

    public List<String> getErrorLogs() {
        return errorLogs;
    }
}
