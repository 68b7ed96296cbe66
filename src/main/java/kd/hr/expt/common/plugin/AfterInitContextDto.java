/*
 * Pairs an ExportContext with the ext params held by AbstractEventArgs; the constructor takes only
 * the ext params, so the context is null until setExportContext is called.
 */
package kd.hr.expt.common.plugin;

import kd.hr.expt.common.dto.ExportContext;
import kd.hr.hies.common.dto.AbstractEventArgs;

/**
 * 初始化上下文后切面层dto
 */
public class AfterInitContextDto extends AbstractEventArgs {

    private static final long serialVersionUID = 8602532489199223000L;

    private ExportContext exportContext;

    public AfterInitContextDto(String extParams) {
        super(extParams);
    }

    public ExportContext getExportContext() {
        return exportContext;
    }

    public void setExportContext(ExportContext exportContext) {
        this.exportContext = exportContext;
    }
}
