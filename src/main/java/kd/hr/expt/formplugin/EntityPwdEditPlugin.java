/*
 * Password dialog for an encrypted entity export. On confirm, it reads the entered password and
 * shows a tip instead if it is empty. Otherwise it stores the password on the TplInfo passed in by
 * the opening form, opens the export progress form with the same extParam and formId, and closes
 * itself.
 */
package kd.hr.expt.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.expt.common.dto.TplInfo;
import kd.hr.expt.common.enu.HiesExportRes;
import kd.hr.expt.common.util.ExportUtil;

/**
 * @Description 实体加密导出密码
 */
public class EntityPwdEditPlugin extends AbstractFormPlugin {
    private static final String BTN_OK = "btnok";
    private static final String PASSWORD = "password";

    @Override
    public void initialize() {
        addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        // Only the confirm button is registered in initialize, but the key is still checked, so
        // clicks from any other control return without effect.
        String key = ((Control) evt.getSource()).getKey();
        if (!BTN_OK.equals(key)) {
            return;
        }
        IFormView view = this.getView();
        String password = (String) this.getModel().getValue(PASSWORD);
        if (StringUtils.isEmpty(password)) {
            view.showTipNotification(ResManager.loadKDString("请输入密码。", HiesExportRes.EntityPwdEdit_1.resId(), "hrmp-hies-export"));
            return;
        }
        FormShowParameter parameter = view.getFormShowParameter();
        // The opening form must put a TplInfo under "tplInfo"; without it, setEntityPwd throws a
        // NullPointerException.
        TplInfo tplInfo = (TplInfo) parameter.getCustomParam("tplInfo");
        tplInfo.setEntityPwd(password);
        ExportUtil.showProgressForm(tplInfo, view, (String) parameter.getCustomParam("extParam"), (String) parameter.getCustomParam("formId"));
        view.close();
    }
}
