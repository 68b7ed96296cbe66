// Stand-in for the host platform (kd.bos): a list column showing one entity field (or the row number "fseq").
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class ListColumn extends Control implements IListColumn {
    private LocaleString caption;
    private String listFieldKey;
    private int seq;
    private IDataEntityProperty srcFieldProp;
    private Container parent;

    public ListColumn() {
    }

    // stand-in: the list control builds its columns from the entity's fields
    public ListColumn(Container parent, String listFieldKey, LocaleString caption, int seq, IDataEntityProperty srcFieldProp) {
        super(listFieldKey);
        this.parent = parent;
        this.listFieldKey = listFieldKey;
        this.caption = caption;
        this.seq = seq;
        this.srcFieldProp = srcFieldProp;
        parent.getItems().add(this);
    }

    @Override
    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public int getSeq() {
        return seq;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    @Override
    public Container getParent() {
        return parent;
    }

    // 1 文本，2 数值，3 日期
    @Override
    public int getColType() {
        return srcFieldProp instanceof DecimalProp ? 2 : srcFieldProp instanceof DateTimeProp ? 3 : 1;
    }

    @Override
    public SeqColumnType getSeqColType() {
        return "fseq".equals(listFieldKey) ? SeqColumnType.EntitySeq : null;
    }

    @Override
    public String getTextAlign() {
        return "default";
    }

    @Override
    public int getVisible() {
        return isVisible() ? ViewCommonUtil.VISIBLE_IN_LIST | ViewCommonUtil.VISIBLE_IN_LOOKUP : 0;
    }

    // 字段已不在实体上时隐藏
    @Override
    public boolean isListColumnHidden(EntityType entityType, boolean b1, boolean b2) {
        return srcFieldProp != null && entityType instanceof MainEntityType
                && !((MainEntityType) entityType).getAllFields().containsValue(srcFieldProp);
    }
}
