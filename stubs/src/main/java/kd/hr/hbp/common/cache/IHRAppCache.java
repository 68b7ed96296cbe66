// Stand-in for the HR module kd.hr.hbp: key/value cache of an HR app, shared by all threads of the process.
package kd.hr.hbp.common.cache;

public interface IHRAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
