/*
 * Redirects an export so it reads a different entity than the list's own. Before the confirm
 * prompt, it reads a filter value from the page's filter container and passes it on as the extra
 * parameter. It also points the form and the query entity at other ids. The tips are built from a
 * count of lc_importtest1 records filtered by that value.
 */
package kd.hr.expt.formplugin.plugindemo;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterKeyValueCollection;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.enu.HiesExportRes;
import kd.hr.expt.common.plugin.BeforeQueryPrimaryKeysEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 导出实体与列表标识实体不一致
 */
@ExcludeFromJacocoGeneratedReport
public class ExportOtherEntityDataPlugin extends HRDataBaseList implements HRExportPlugin {
    @Override
    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
        // 获取查询页签 功能源表单中 只有查询页签
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(args.getPageId());

        FilterContainer filterContainer = view.getControl("filtercontainerap");
        List<FilterKeyValueCollection> filterValueCollection = filterContainer.getCachedFilterValues().getOtherFilterValues().getFilterValueCollection();
        // A one-element array lets the lambda below store the value it finds, since a captured
        // local must be effectively final; if several filters match, the last one wins.
        final Object[] val = {null};
        filterValueCollection.forEach(item->{
            // Only the second key-value pair of each filter is checked; when its key is "Value",
            // the first element of its value list is taken.
            if(item.getFilterKeyValues().get(1).getKey().equals("Value")){
                val[0] = item.getFilterKeyValues().get(1).getValue().get(0);
            }
        });
        args.setExtParams(val[0] == null ? null : String.valueOf(val[0]));
        args.setFormId("hspm_empproexp");
        args.setQueryEntityId("hspm_empproexpquery");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("lc_importtest1");

        // With no extra parameter the filter array holds a single null; otherwise records are
        // counted where enable equals the parameter.
        int count = helper.count("lc_importtest1", new QFilter[]{args.getExtParams() == null ? null : new QFilter("enable","=",args.getExtParams())});
        // The count fills the first placeholder and an empty string fills the second.
        args.setTips(String.format(ResManager.loadKDString("当前操作将导出%1$s张%2$s，确认要继续吗？", HiesExportRes.HRExportPlugin_3.resId(), "hrmp-hies-export"),count,""));
        args.setEntityNameDesc(ResManager.loadKDString("受控基础资料",HiesExportRes.HRExportPlugin_4.resId(), "hrmp-hies-export"));
    }

    @Override
    public void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs args) {

    }
}
