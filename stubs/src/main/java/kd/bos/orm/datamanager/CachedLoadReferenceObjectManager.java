// Stand-in for the host platform (kd.bos): per-thread switch of the base-data reference cache
// (when disabled, references read from a DynamicObject are looked up in the store on every read).
package kd.bos.orm.datamanager;

public class CachedLoadReferenceObjectManager {
    private static final ThreadLocal<Boolean> DISABLED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public static void disableRefBasedataCache(boolean disable) {
        DISABLED.set(disable);
    }

    // stand-in: read by DynamicObject when it resolves a base-data id
    public static boolean isRefBasedataCacheDisabled() {
        return DISABLED.get();
    }
}
