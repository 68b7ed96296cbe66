// Stand-in for the host platform (kd.bos): cache of one application.
package kd.bos.entity.cache;

public interface IAppCache {
    // stand-in: stores a value (the suspend marker of an export page)
    void put(String key, Object value);

    void remove(String key);
}
