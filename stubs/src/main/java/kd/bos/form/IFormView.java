// Stand-in for the host platform (kd.bos): a live server-side form view.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    void close();

    void download(String url);

    <T> T getControl(String key);

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getParentView();

    <T> T getService(Class<T> cls);

    IFormView getViewNoPlugin(String pageId);

    void sendFormAction(IFormView view);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, Object confirmType, ConfirmCallBackListener listener, Map<Integer, String> btnNameMap);

    void showErrorNotification(String msg);

    void showForm(FormShowParameter parameter);

    void showMessage(String msg);

    void showSuccessNotification(String msg);

    void showTipNotification(String msg);

    void updateControlMetadata(String key, Map<String, Object> metadata);
}
