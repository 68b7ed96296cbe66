// Stand-in for the host platform (kd.bos): dynamic-text column (a text with "{field}" placeholders).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

public class DynamicTextListColumn extends ListColumn {
    private final List<ListFieldMeta> listFieldMetas = new ArrayList<>();

    public List<ListFieldMeta> getListFieldMetas() {
        return listFieldMetas;
    }
}
