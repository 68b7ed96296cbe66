// Stand-in for the host platform (kd.bos): list view helper (column visibility bits: 1 list, 2 lookup).
package kd.bos.list;

public class ViewCommonUtil {
    static final int VISIBLE_IN_LIST = 1;
    static final int VISIBLE_IN_LOOKUP = 2;

    public static boolean getListColumnVisible(boolean isList, boolean isLookup, int visibleValue) {
        return (visibleValue & (isLookup ? VISIBLE_IN_LOOKUP : VISIBLE_IN_LIST)) != 0;
    }
}
