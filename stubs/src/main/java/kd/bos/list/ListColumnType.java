// Stand-in for the host platform (kd.bos): kinds of special list columns (codes kept apart from field column types 1-3).
package kd.bos.list;

public enum ListColumnType {
    VoucherNo(10), DynamicTextList(11), MergeColumn(12), ListColumnGroup(13);

    private final int value;

    ListColumnType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
