// Stand-in for the host platform (kd.bos): a column group (two-level header); the list puts an entry's columns in one.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;

public class ListColumnGroup extends Container {
    private final LocaleString name;

    // stand-in: the list control groups an entry's columns
    public ListColumnGroup(Container parent, String key, LocaleString name) {
        setKey(key);
        this.name = name;
        parent.getItems().add(this);
    }

    public LocaleString getName() {
        return name;
    }

    public int getVisible() {
        return isVisible() ? ViewCommonUtil.VISIBLE_IN_LIST | ViewCommonUtil.VISIBLE_IN_LOOKUP : 0;
    }
}
