// Stand-in for the host platform (kd.bos): registry of entity metadata, filled by the example/tests and HR stand-ins.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    // stand-in: how the example/tests register an entity
    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    public static MainEntityType getDataEntityType(String number) {
        return number == null ? null : TYPES.get(number);
    }
}
