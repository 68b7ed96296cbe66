// Stand-in for the host platform (kd.bos): a column of a list (the objects are also Controls).
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.form.container.Container;

public interface IListColumn {
    LocaleString getCaption();

    int getColType();

    String getListFieldKey();

    Container getParent();

    int getSeq();

    SeqColumnType getSeqColType();

    String getTextAlign();

    int getVisible();

    boolean isListColumnHidden(EntityType entityType, boolean b1, boolean b2);
}
