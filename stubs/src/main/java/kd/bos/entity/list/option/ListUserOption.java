// Stand-in for the host platform (kd.bos): the user's list options (row numbers shown, decimals kept as shown).
package kd.bos.entity.list.option;

public class ListUserOption {
    private boolean hideSeq;
    private boolean showZero = true;

    public boolean isHideSeq() {
        return hideSeq;
    }

    public boolean isShowZero() {
        return showZero;
    }
}
