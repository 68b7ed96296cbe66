/*
 * Abstract layer that adds the per-entity column layouts used by template exports; the
 * single-entity and multi-entity contexts extend it and read this list.
 */
package kd.hr.expt.common.dto;

import java.util.List;

import kd.hr.hies.business.export.ExportDataWriterFormat;

/**
 * @Description 模板导出的写入线程上下文
 */
public abstract class WriteDataByTplContext extends WriteDataContext {

    // 各实体的字段列布局
    private List<ExportDataWriterFormat> dataWriterFormats;

    public List<ExportDataWriterFormat> getDataWriterFormats() {
        return dataWriterFormats;
    }

    public void setDataWriterFormats(List<ExportDataWriterFormat> dataWriterFormats) {
        this.dataWriterFormats = dataWriterFormats;
    }
}
