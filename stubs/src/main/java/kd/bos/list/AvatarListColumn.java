// Stand-in for the host platform (kd.bos): avatar (picture) column.
package kd.bos.list;

public class AvatarListColumn extends ListColumn {
}
