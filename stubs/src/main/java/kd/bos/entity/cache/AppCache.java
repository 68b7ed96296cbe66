// Stand-in for the host platform (kd.bos): per-application caches, process-wide maps.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(String.valueOf(appId), id -> new IAppCache() {
            private final Map<String, Object> values = new ConcurrentHashMap<>();

            public void put(String key, Object value) {
                values.put(key, value);
            }

            public void remove(String key) {
                values.remove(key);
            }
        });
    }
}
