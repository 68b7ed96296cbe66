// Stand-in for the host platform (kd.bos): a merged column (several field columns shown in one).
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.form.container.Container;

public class MergeListColumn extends Container {
    private final Container parent;
    private final String listFieldKey;
    private final LocaleString caption;
    private final Integer seq;

    public MergeListColumn(Container parent, String listFieldKey, LocaleString caption, Integer seq) {
        setKey(listFieldKey);
        this.parent = parent;
        this.listFieldKey = listFieldKey;
        this.caption = caption;
        this.seq = seq;
        parent.getItems().add(this);
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public Container getParent() {
        return parent;
    }

    public Integer getSeq() {
        return seq;
    }

    public int getVisible() {
        return isVisible() ? ViewCommonUtil.VISIBLE_IN_LIST | ViewCommonUtil.VISIBLE_IN_LOOKUP : 0;
    }

    // 所合并的列全部隐藏时隐藏
    public boolean isListColumnHidden(EntityType entityType, boolean b1, boolean b2) {
        return getItems().stream().allMatch(c -> c instanceof IListColumn && ((IListColumn) c).isListColumnHidden(entityType, b1, b2));
    }
}
