/*
 * Base for the export event args, offering the AbstractEventArgs constructors plus one that reads
 * ext params and custom params from an ExportContext.
 */
package kd.hr.expt.common.plugin;

import java.util.concurrent.ConcurrentHashMap;

import kd.hr.expt.common.dto.ExportContext;
import kd.hr.hies.common.dto.AbstractEventArgs;

/**
 * 导出事件参数基类
 */
public class ExportBaseEventArgs extends AbstractEventArgs {
    private static final long serialVersionUID = 7456074154607349492L;

    public ExportBaseEventArgs() {
        super();
    }

    public ExportBaseEventArgs(String extParams) {
        super(extParams);
    }

    public ExportBaseEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        super(extParams, customParams);
    }

    /**
     * Reads the "extParam" entry of the context's ext option map, cast to String, along with its
     * custom params; a null context throws NullPointerException, and a non-String entry throws
     * ClassCastException.
     */
    public ExportBaseEventArgs(ExportContext context) {
        super((String) context.getExtOption().get("extParam"), context.getCustomParams());
    }
}
