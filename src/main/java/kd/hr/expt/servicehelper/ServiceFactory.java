/*
 * Resolves a service interface to its implementation by mapping the interface's simple name to an
 * implementation class name, then obtaining that class's singleton instance from TypesContainer.
 */
package kd.hr.expt.servicehelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.expt.mservice.ExportServiceImpl;
import kd.hr.expt.mservice.api.IExportService;

public class ServiceFactory {
    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        // Only IExportService is registered, so any other name fails lookup.
        serviceMap.put(IExportService.class.getSimpleName(), ExportServiceImpl.class.getName());
    }

    public static <T> T getService(Class<T> clazz){
        // Lookup uses the simple name, so same-named interfaces in different packages would share
        // one entry.
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className == null) {
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("未找到%s对应的服务实现。", "ServiceFactory_0", "hrmp-hies-export", new Object[0]), serviceName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
