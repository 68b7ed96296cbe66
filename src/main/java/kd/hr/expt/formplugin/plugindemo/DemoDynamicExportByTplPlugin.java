/*
 * After user plugins load, this runs the interface default and then appends a
 * DemoExportByTplPlugin to the loaded plugin list, so that plugin's hooks also take part in the
 * export.
 */
package kd.hr.expt.formplugin.plugindemo;

import kd.hr.expt.common.plugin.AfterLoadUserPluginEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 通过模板导出的demo
 */
@ExcludeFromJacocoGeneratedReport
public class DemoDynamicExportByTplPlugin extends HRDataBaseList implements HRExportPlugin {
    @Override
    public void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
        HRExportPlugin.super.afterLoadUserPlugin(args);
        args.getUserPlugin().add(new DemoExportByTplPlugin());
    }
}
