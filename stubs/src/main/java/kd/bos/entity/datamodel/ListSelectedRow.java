// Stand-in for the host platform (kd.bos): one selected list row (bill pk, entry pk).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private Object entryPrimaryKeyValue;
    private Object subEntryPrimaryKeyValue;
    private Object queryEntityPrimaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    // stand-in: read by the list page to find the selected entry row
    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object v) {
        entryPrimaryKeyValue = v;
    }

    public void setSubEntryPrimaryKeyValue(Object v) {
        subEntryPrimaryKeyValue = v;
    }

    public void setQueryEntityPrimayKeyValue(Object v) {
        queryEntityPrimaryKeyValue = v;
    }
}
