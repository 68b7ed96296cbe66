// Stand-in for the host platform (kd.bos): a field referenced by a dynamic-text column.
package kd.bos.list;

public class ListFieldMeta {
    private final String key;

    public ListFieldMeta(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
