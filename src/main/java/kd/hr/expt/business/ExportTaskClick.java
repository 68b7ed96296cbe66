/*
 * Responds to a click on a background export task by opening the task record list
 * ("hies_taskinfo") in a new main tab. The list is filtered to records the current user created
 * and marked as export records through the "oprtype" parameter. It opens from the page that
 * launched the job form when that page is still in the session, otherwise from the main view.
 */
package kd.hr.expt.business;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.enu.OprType;

/**
 * @Description 点击后台任务时打开导出任务记录列表
 */
public class ExportTaskClick extends AbstractTaskClick {

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void click(ClickEventArgs e) {
        // The base click handling runs before the record list is opened.
        super.click(e);

        // 构建参数
        ListShowParameter showParameter = new ListShowParameter();
        // 任务记录标识
        showParameter.setBillFormId("hies_taskinfo");
        // 构建列表Filter,创建人为当前用户的
        ListFilterParameter filterParameter = new ListFilterParameter();
        // Filters on the creator field equal to the current request's user id.
        filterParameter.setFilter(new QFilter("creator", "=", RequestContext.get().getCurrUserId()));
        showParameter.setListFilterParameter(filterParameter);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Marks the opened list as showing export records.
        showParameter.setCustomParam("oprtype", OprType.EXPORT.getValue());
        // 权限校验的应用标识
        showParameter.setCustomParam("checkRightAppId", "15NPDX/GJFOO");

        IFormView parentView = getParentView();
        if (parentView == null) {
            this.getMainView().showForm(showParameter);
            return;
        }
        // After showForm adds the list to the parent page, the main view's sendFormAction is given
        // that parent view.
        parentView.showForm(showParameter);
        this.getMainView().sendFormAction(parentView);
    }

    /**
     * 获取父界面
     */
    @ExcludeFromJacocoGeneratedReport
    public IFormView getParentView() {
        // No job form info, or a blank parent page id, means there is no parent page to open from.
        if (getJobFormInfo() == null || StringUtils.isBlank(this.getJobFormInfo().getParentPageId())) {
            return null;
        }
        return SessionManager.getCurrent().getViewNoPlugin(this.getJobFormInfo().getParentPageId());
    }

}
