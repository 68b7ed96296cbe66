// Stand-in for the host platform (kd.bos): parameters of a list page (the entity listed, its filter, lookup mode).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean lookUp;
    private boolean hasRight;
    private boolean multiSelect = true;
    private boolean showTitle = true;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    // stand-in: read by ListView (the entity it lists)
    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter p) {
        listFilterParameter = p == null ? new ListFilterParameter() : p;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean b) {
        lookUp = b;
    }

    public void setHasRight(boolean b) {
        hasRight = b;
    }

    public void setMultiSelect(boolean b) {
        multiSelect = b;
    }

    public void setShowTitle(boolean b) {
        showTitle = b;
    }
}
