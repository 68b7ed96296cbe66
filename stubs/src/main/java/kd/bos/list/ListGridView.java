// Stand-in for the host platform (kd.bos): the grid of a list control (holds its columns and groups).
package kd.bos.list;

import kd.bos.form.container.Container;

public class ListGridView extends Container {

    public ListGridView(String key) {
        setKey(key);
    }
}
