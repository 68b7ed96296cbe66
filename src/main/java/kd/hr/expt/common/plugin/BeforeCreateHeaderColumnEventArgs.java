/*
 * Holds header writer formats and field captions, as KeyValue pairs, for the
 * beforeCreateHeaderColumn hook, with ext params and custom params taken from the ExportContext by
 * the base class.
 */
package kd.hr.expt.common.plugin;

import java.util.List;

import kd.bos.entity.datamodel.KeyValue;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.sdk.annotation.SdkPublic;

/**
 * 创建模板字段列前事件参数
 */
@SdkPublic(scriptName = "创建模板字段列前事件参数")
public class BeforeCreateHeaderColumnEventArgs extends ExportBaseEventArgs {

    private static final long serialVersionUID = -4158234438153968483L;

    /** 模板字段写入配置信息 **/
    private List<ExportHeaderWriterFormat> headerWriterFormats;

    /** 字段实体和标题 **/
    private List<KeyValue> fieldCaptions;

    public BeforeCreateHeaderColumnEventArgs(ExportContext context) {
        super(context);
    }

    public List<ExportHeaderWriterFormat> getHeaderWriterFormats() {
        return headerWriterFormats;
    }

    /**
     * Both lists start null and are stored as the references passed in, so a plugin may replace
     * them or edit them in place.
     */
    public void setHeaderWriterFormats(List<ExportHeaderWriterFormat> headerWriterFormats) {
        this.headerWriterFormats = headerWriterFormats;
    }

    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }

    public void setFieldCaptions(List<KeyValue> fieldCaptions) {
        this.fieldCaptions = fieldCaptions;
    }
}
