// Stand-in for the host platform (kd.bos): the page a background job was started from.
package kd.bos.schedule.form;

public class JobFormInfo {
    private String parentPageId;

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }
}
