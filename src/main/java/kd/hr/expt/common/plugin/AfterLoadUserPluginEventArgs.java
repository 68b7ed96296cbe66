/*
 * Hands the loaded HRExportPlugin list to the afterLoadUserPlugin hook, built from raw ext params,
 * from ext params with custom params, or from an ExportContext.
 */
package kd.hr.expt.common.plugin;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.expt.common.dto.ExportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 系统加载用户插件后事件参数
 */
@SdkPublic(scriptName = "系统加载用户插件后事件参数")
public class AfterLoadUserPluginEventArgs extends ExportBaseEventArgs {

    private static final long serialVersionUID = 7986847419005979218L;

    /** 用户插件 **/
    private List<HRExportPlugin> userPlugin;

    /**
     * Instantiates a new Event args.
     *
     * @param extParams the ext params
     */
    public AfterLoadUserPluginEventArgs(String extParams) {
        super(extParams);
    }

    public AfterLoadUserPluginEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        super(extParams, customParams);
    }

    /**
     * Takes ext params and custom params from the context via ExportBaseEventArgs; the plugin list
     * stays null until setUserPlugin runs.
     */
    public AfterLoadUserPluginEventArgs(ExportContext context) {
        super(context);
    }

    public List<HRExportPlugin> getUserPlugin() {
        return userPlugin;
    }

    /**
     * Keeps the given list reference itself, so later changes made through it are visible to
     * whoever reads getUserPlugin.
     */
    public void setUserPlugin(List<HRExportPlugin> userPlugin) {
        this.userPlugin = userPlugin;
    }
}
