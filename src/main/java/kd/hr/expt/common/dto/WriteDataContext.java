/*
 * Base per-file state for an export writer: the workbook being filled, the file name and local
 * paths, the sheet styles, the masking and field-control data, plus two volatile flags and a
 * one-permit semaphore that coordinate the threads working on the same file. hasDataFinished marks
 * when the file stops accepting data, and hasgenFinished marks when it has been generated.
 * Volatile makes a flag set by one thread visible to the others without locking. The semaphore is
 * final and created per instance, so each file has its own lock. A writer takes the single permit
 * before writing and releases it afterwards; a permit that is never released blocks every later
 * acquire on the same file.
 */
package kd.hr.expt.common.dto;

import java.util.Map;
import java.util.concurrent.Semaphore;

import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.permission.api.FieldControlRule;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.hies.business.export.ExportSheetStyle;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * @Description 写入线程上下文：对应一个导出的Excel文件
 */
public abstract class WriteDataContext {

    // 导出执行器
    private ExportStart exportStart;
    // 当前写入的Excel
    private SXSSFWorkbook wb;
    // 导出文件名
    private String fileName;
    // 生成后的本地文件路径
    private String fileLocalPath;
    // 自定义模板下载到本地的临时文件路径
    private String cusSheetfileLocalPath;
    // 文件是否已不再接收数据
    private volatile boolean hasDataFinished;
    // 文件是否已生成
    private volatile boolean hasgenFinished;
    // 表格样式
    private ExportSheetStyle styles;
    // 脱敏参数
    private SensitiveArgs sensitiveArgs;
    // 字段控制规则
    private Map<Long, FieldControlRule> fieldControlRules;
    // 行政区划名称
    private Map<Long, String> adminDivisionMap;
    // 同一文件只允许一个线程写入
    private final Semaphore semaphore = new Semaphore(1);

    public ExportStart getExportStart() {
        return exportStart;
    }

    public void setExportStart(ExportStart exportStart) {
        this.exportStart = exportStart;
    }

    public SXSSFWorkbook getWb() {
        return wb;
    }

    public void setWb(SXSSFWorkbook wb) {
        this.wb = wb;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileLocalPath() {
        return fileLocalPath;
    }

    public void setFileLocalPath(String fileLocalPath) {
        this.fileLocalPath = fileLocalPath;
    }

    public String getCusSheetfileLocalPath() {
        return cusSheetfileLocalPath;
    }

    public void setCusSheetfileLocalPath(String cusSheetfileLocalPath) {
        this.cusSheetfileLocalPath = cusSheetfileLocalPath;
    }

    public boolean isHasDataFinished() {
        return hasDataFinished;
    }

    /**
     * Volatile gives visibility only; a read of the flag followed by a set from another thread is
     * not atomic.
     */
    public void setHasDataFinished(boolean hasDataFinished) {
        this.hasDataFinished = hasDataFinished;
    }

    public boolean isHasgenFinished() {
        return hasgenFinished;
    }

    public void setHasgenFinished(boolean hasgenFinished) {
        this.hasgenFinished = hasgenFinished;
    }

    public ExportSheetStyle getStyles() {
        return styles;
    }

    public void setStyles(ExportSheetStyle styles) {
        this.styles = styles;
    }

    public SensitiveArgs getSensitiveArgs() {
        return sensitiveArgs;
    }

    public void setSensitiveArgs(SensitiveArgs sensitiveArgs) {
        this.sensitiveArgs = sensitiveArgs;
    }

    public Map<Long, FieldControlRule> getFieldControlRules() {
        return fieldControlRules;
    }

    public void setFieldControlRules(Map<Long, FieldControlRule> fieldControlRules) {
        this.fieldControlRules = fieldControlRules;
    }

    public Map<Long, String> getAdminDivisionMap() {
        return adminDivisionMap;
    }

    public void setAdminDivisionMap(Map<Long, String> adminDivisionMap) {
        this.adminDivisionMap = adminDivisionMap;
    }

    /**
     * Exposes the lock itself instead of wrapping it, so pairing each acquire with a release is
     * left to callers.
     */
    public Semaphore getSemaphore() {
        return semaphore;
    }
}
