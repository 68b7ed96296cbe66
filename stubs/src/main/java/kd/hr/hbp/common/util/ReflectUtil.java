// Stand-in for the HR module kd.hr.hbp: creates an object with the constructor matching the arguments.
package kd.hr.hbp.common.util;

import java.lang.reflect.Constructor;

public final class ReflectUtil {
    private ReflectUtil() {
    }

    public static Object newInstance(Class<?> cls, Object[] args) {
        Object[] params = args == null ? new Object[0] : args;
        for (Constructor<?> ctor : cls.getDeclaredConstructors()) {
            Class<?>[] types = ctor.getParameterTypes();
            if (types.length != params.length) {
                continue;
            }
            boolean match = true;
            for (int i = 0; i < types.length && match; i++) {
                match = params[i] == null ? !types[i].isPrimitive() : wrap(types[i]).isInstance(params[i]);
            }
            if (match) {
                try {
                    ctor.setAccessible(true);
                    return ctor.newInstance(params);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("newInstance " + cls.getName(), e);
                }
            }
        }
        throw new IllegalArgumentException("No constructor of " + cls.getName() + " matches the arguments");
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return java.lang.invoke.MethodType.methodType(type).wrap().returnType();
    }
}
