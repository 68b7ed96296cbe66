// Stand-in for the host platform (kd.bos): the value of one list cell as the list shows it.
package kd.bos.entity.list;

public class FormatFieldData {
    private final Object fieldValue;

    public FormatFieldData(Object fieldValue) {
        this.fieldValue = fieldValue;
    }

    public Object getFieldValue() {
        return fieldValue;
    }
}
