/*
 * Dispatches export plugin events by name. A static map ties each event name to an action that
 * runs that event on every plugin in a list, in list order, casting the shared event argument to
 * the type the plugin method takes. Both fireUserPluginEvent overloads look up the action and run
 * it, and return early when the plugin list is null or empty. The overload taking ExportStart
 * reads plugins from its export context and reports failures and slow runs to its monitor, while
 * the list overload only logs slow runs.
 */
package kd.hr.expt.common.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.dto.AbstractEventArgs;

/**
 * 插件引擎，插件事件分发
 */

public class UserExportPluginEngine {
    private static Log log = LogFactory.getLog(UserExportPluginEngine.class);
    /**
     * Filled by double-brace initialisation, which makes it an anonymous HashMap subclass and is
     * why it declares serialVersionUID. Each action casts the argument, so the caller must pass an
     * instance of the class that event expects, or a ClassCastException is thrown.
     */
    @ExcludeFromJacocoGeneratedReport
    private static Map<String, BiConsumer<List<HRExportPlugin>, AbstractEventArgs>> actionMappings = new HashMap<String, BiConsumer<List<HRExportPlugin>, AbstractEventArgs>>() {
        private static final long serialVersionUID = 7205964639915037565L;

        {
            put("afterLoadUserPlugin", (plugins, params) -> plugins.forEach(userExportPlugin ->
                    userExportPlugin.afterLoadUserPlugin((AfterLoadUserPluginEventArgs) params)
            ));
            put("beforeShowConfirmMessage", (plugins, params) -> plugins.forEach(userExportPlugin ->
                    userExportPlugin.beforeShowConfirmMessage((BeforeShowConfirmMessageEventArgs) params)
            ));
            put("beforeQueryPrimaryKeys", (plugins, params) -> plugins.forEach(userExportPlugin ->
                    userExportPlugin.beforeQueryPrimaryKeys((BeforeQueryPrimaryKeysEventArgs) params)
            ));
            put("afterQueryData", (plugins, params) -> plugins.forEach(userExportPlugin ->
                    userExportPlugin.afterQueryData((AfterQueryDataEventArgs) params)
            ));
            put("beforeCreateHeaderColumn", (plugins, params) -> plugins.forEach(userExportPlugin ->
                    userExportPlugin.beforeCreateHeaderColumn((BeforeCreateHeaderColumnEventArgs) params)
            ));
            put("beforeQueryRefBd", (plugins, params) -> plugins.forEach(userExportPlugin -> userExportPlugin.beforeQueryRefBd((BeforeQueryRefBdEventArgs) (Object) params)));
            put("AfterQueryRefBd", (plugins, params) -> plugins.forEach(userExportPlugin -> userExportPlugin.afterQueryRefBd((AfterQueryRefBdEventArgs) (Object) params)));
            put("beforeWriteData", (plugins, params) -> plugins.forEach(userExportPlugin ->
                    userExportPlugin.beforeWriteData((BeforeWriteDataEventArgs) params)
            ));
            // Unlike the other events, the context values are copied into a fresh
            // AfterInitContextArgs for each plugin and written back into the ExportContext after
            // that plugin returns. Each plugin therefore sees what earlier plugins set: a file
            // name chosen by the first plugin is the file name the second one receives.
            put("afterInitContext", (plugins, params) -> {
                for (HRExportPlugin userExportPlugin : plugins) {
                    AfterInitContextDto dto = (AfterInitContextDto) params;
                    ExportContext exportContext = dto.getExportContext();
                    AfterInitContextArgs args = new AfterInitContextArgs(exportContext);
                    args.setSerialModel(exportContext.isSerialModel());
                    args.setFileName(exportContext.getFileName());

                    // These ext-option values come from an untyped map, so each stored value must
                    // be of the cast type or absent.
                    args.setQueyStandExpense((Integer) exportContext.getExtOption().get("queryStandexpense"));
                    args.setFilterToSelectByList((Boolean) exportContext.getExtOption().get("isFilterToSelectByList"));
                    args.setAllowUseTempTableBySelect((Boolean) exportContext.getExtOption().get("allowUseTempTableBySelect"));
                    args.setSplitExcelMaxRowCount((Integer) exportContext.getExtOption().get("splitExcelMaxRowCount"));
                    args.setCusQueryMaxThread(exportContext.getCusQueryMaxThread());

                    userExportPlugin.afterInitContext(args);

                    exportContext.setSerialModel(args.isSerialModel());
                    exportContext.setFileName(args.getFileName());
                    exportContext.getExtOption().put("queryStandexpense", args.getQueyStandExpense());
                    exportContext.getExtOption().put("isFilterToSelectByList", args.getFilterToSelectByList());
                    exportContext.getExtOption().put("allowUseTempTableBySelect", args.getAllowUseTempTableBySelect());
                    exportContext.getExtOption().put("splitExcelMaxRowCount", args.getSplitExcelMaxRowCount());
                    exportContext.setCusQueryMaxThread(args.getCusQueryMaxThread());
                }
            });
        }
    };

    /**
     * 触发插件事件方法
     *
     * @param exportStart
     * @param eventMethod
     * @param params
     */
    @ExcludeFromJacocoGeneratedReport
    public static void fireUserPluginEvent(ExportStart exportStart, String eventMethod, AbstractEventArgs params) {
        // eventMethod must be one of the keys registered in actionMappings, because the lookup has
        // no fallback for other names.
        List<HRExportPlugin> userPluginInstances = exportStart.getExportContext().getUserPluginInstances();
        if (CollectionUtils.isEmpty(userPluginInstances))
            return;
        long start = System.currentTimeMillis();
        try {
            actionMappings.get(eventMethod).accept(userPluginInstances, params);
        } catch (Throwable e) {
            // The failure is counted under pluginExceptionCount and then rethrown unchanged, so
            // the export still sees the error.
            exportStart.getMonitor().addOtherTotalCount("pluginExceptionCount", 1);
            throw e;
        } finally {
            // This runs on success and failure alike. Only calls taking over 100 ms are recorded
            // under the event name, so a 40 ms call leaves no entry and a 150 ms call records 150.
            long spense = System.currentTimeMillis() - start;
            if (spense > 100) {
                exportStart.getMonitor().addExpenseStatistics(eventMethod, spense, false);
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    public static void fireUserPluginEvent(List<HRExportPlugin> userPluginInstances, String eventMethod, AbstractEventArgs params) {
        if (CollectionUtils.isEmpty(userPluginInstances))
            return;
        long start = System.currentTimeMillis();
        // There is no monitor here, so an exception leaves nothing counted and skips the timing
        // log.
        actionMappings.get(eventMethod).accept(userPluginInstances, params);
        long spense = System.currentTimeMillis() - start;
        if (spense > 100) {
            log.info("fireUserPluginEvent_expense:" + spense);
        }
    }

}
