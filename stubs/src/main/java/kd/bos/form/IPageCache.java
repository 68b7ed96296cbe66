// Stand-in for the host platform (kd.bos): page-scoped String cache of a view.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    // a null value removes the key
    void put(String key, String value);

    // stand-in: all entries (a saved page keeps them)
    Map<String, String> getAll();
}
