/*
 * Template picker shown during export. On confirm, it takes the first selected row of the
 * billlistap list, loads that template's id and name from hies_diaetplconf, and wraps them in a
 * TplInfo. If the template is encrypted for the calling formId, it opens the password dialog,
 * which opens the progress form itself once a password is given; otherwise it opens the progress
 * form directly. In both cases the picker then closes.
 */
package kd.hr.expt.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.expt.common.dto.TplInfo;
import kd.hr.expt.common.enu.HiesExportRes;
import kd.hr.expt.common.util.ExportUtil;

/**
 * @Description 导出时选择模板（导出模板、引入模板）
 */
public class ExptTplSelectPlugin extends AbstractFormPlugin {
    private static final String BTN_OK = "btnok";

    @Override
    public void initialize() {
        addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (!BTN_OK.equals(key)) {
            return;
        }
        IFormView view = this.getView();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择模板。", HiesExportRes.ExptTplSelectPlugin_1.resId(), "hrmp-hies-export"));
            return;
        }
        // Only the first selected row is used, even when several are selected; the query asks for
        // at most one row, and get(0) requires that the template still exists.
        DynamicObject tpl = QueryServiceHelper.query("ExptTplSelectPlugin", "hies_diaetplconf", "id, name",
                new QFilter[]{new QFilter("id", "=", selectedRows.get(0).getPrimaryKeyValue())}, "", 1).get(0);
        TplInfo tplInfo = new TplInfo();
        tplInfo.setTplPkId(tpl.getLong("id"));
        tplInfo.setTplName(tpl.getString("name"));
        FormShowParameter parameter = view.getFormShowParameter();
        String formId = (String) parameter.getCustomParam("formId");
        String extParam = (String) parameter.getCustomParam("extParam");
        // Both branches forward the same tplInfo, extParam and formId, so the progress form
        // receives identical input whether or not a password step comes first.
        if (ExportUtil.isEntityEncrypt(formId, tplInfo.getTplPkId())) {
            ExportUtil.showEntityPwdForm(tplInfo, view, extParam, formId);
        } else {
            ExportUtil.showProgressForm(tplInfo, view, extParam, formId);
        }
        view.close();
    }
}
