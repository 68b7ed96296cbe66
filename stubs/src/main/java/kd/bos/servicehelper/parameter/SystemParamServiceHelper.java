// Stand-in for the host platform (kd.bos): custom system parameters, as set.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.CustomParam;

public class SystemParamServiceHelper {
    private static final Map<String, String> CUSTOM = new ConcurrentHashMap<>();

    // stand-in: the example/tests set a custom parameter (e.g. EXPORT_MAX_EXPORT_DATA_SIZE); null removes it
    public static void setCustomParameter(String key, String value) {
        if (value == null) {
            CUSTOM.remove(key);
        } else {
            CUSTOM.put(key, value);
        }
    }

    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        return new HashMap<>(CUSTOM);
    }
}
