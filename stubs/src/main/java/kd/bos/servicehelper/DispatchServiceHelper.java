// Stand-in for the host platform (kd.bos): a "micro-service" call, done in process: <prefix>.ServiceFactory.getService(name).method(params).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {
    public static Object invokeService(String factoryQualifiedPrefix, String appId, String serviceName, String methodName, Object... params) {
        try {
            Class<?> factory = Class.forName(factoryQualifiedPrefix + ".ServiceFactory");
            Object service = factory.getMethod("getService", String.class).invoke(null, serviceName);
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return m.invoke(service, params);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + " on " + serviceName);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(serviceName + "." + methodName, e);
        }
    }
}
