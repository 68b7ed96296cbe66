// Stand-in for the host platform (kd.bos): what a form is opened with (form id, custom params, parent page).
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class FormShowParameter {
    private String formId;
    private String pageId;
    private String parentPageId;
    private String caption;
    private String serviceAppId;
    private String settingKey;
    private int cancelRight;
    private boolean cancelDataRight;
    private Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    // stand-in: the page id the host gives the opened view
    public String getPageId() {
        return pageId;
    }

    // stand-in: set by the host when it opens the view
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    // stand-in: set by IFormView.showForm (the opener's page id)
    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getCaption() {
        return caption;
    }

    // stand-in: set by the example/tests or from the form definition
    public void setCaption(String caption) {
        this.caption = caption;
    }

    public FormConfig getFormConfig() {
        return new FormConfig(new LocaleString(caption == null ? formId : caption));
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    // stand-in: app serving the form, set by the example/tests
    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public String getSettingKey() {
        return settingKey;
    }

    // stand-in: key of the user settings of the page, set by the example/tests
    public void setSettingKey(String settingKey) {
        this.settingKey = settingKey;
    }

    public int getCancelRight() {
        return cancelRight;
    }

    // stand-in: a test revokes the function right of an open page
    public void setCancelRight(int cancelRight) {
        this.cancelRight = cancelRight;
    }

    public boolean isCancelDataRight() {
        return cancelDataRight;
    }

    // stand-in: a test revokes the data right of an open page
    public void setCancelDataRight(boolean cancelDataRight) {
        this.cancelDataRight = cancelDataRight;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    // stand-in: bean setter for the JSON round trip of a saved page
    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }
}
