/*
 * Carries a business entity description, tip text, and page, form and query entity ids for the
 * beforeShowConfirmMessage hook. It is built from ext params alone, with no ExportContext, and
 * every field stays null until its setter runs.
 */
package kd.hr.expt.common.plugin;

import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "显示用户提示信息之前事件参数")
public class BeforeShowConfirmMessageEventArgs extends ExportBaseEventArgs {
    private static final long serialVersionUID = -2032566082387519975L;

    /**
     * Only the ext params string reaches the base class, so no custom params map is passed in
     * here.
     */
    public BeforeShowConfirmMessageEventArgs(String extParams) {
        super(extParams);
    }

    /** 业务实体名称 **/
    private String entityNameDesc;
    /** 提示信息 **/
    private String tips;
    /** 业务界面ap id **/
    private String pageId;
    /** 业务界面form id **/
    private String formId;
    /** 业务界面实体id **/
    private String queryEntityId;

    public String getEntityNameDesc() {
        return entityNameDesc;
    }

    public void setEntityNameDesc(String entityNameDesc) {
        this.entityNameDesc = entityNameDesc;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getQueryEntityId() {
        return queryEntityId;
    }

    public void setQueryEntityId(String queryEntityId) {
        this.queryEntityId = queryEntityId;
    }
}
