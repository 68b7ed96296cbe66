// Stand-in for the host platform (kd.bos): operation (buttons) column.
package kd.bos.list;

public class ListOperationColumn extends ListColumn {
}
