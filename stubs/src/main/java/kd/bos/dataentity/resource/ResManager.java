// Stand-in for the host platform (kd.bos): localised texts; here the default (Chinese) description itself.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return description;
    }
}
