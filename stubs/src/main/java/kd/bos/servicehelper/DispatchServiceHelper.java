// Stand-in for the platform class kd.bos.servicehelper.DispatchServiceHelper, written from this project's calls.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class DispatchServiceHelper {

    /** Calls methodName with params on the service serviceName of the app's service factory package. */
    public static Object invokeService(String factoryPackage, String appId, String serviceName, String methodName,
            Object... params) {
        Object[] args = params == null ? new Object[0] : params;
        try {
            // appId is ignored in this stub, which finds the service in the same process by
            // loading factoryPackage + ".ServiceFactory" and calling its static
            // getService(String); the platform instead routes the call to the app named by appId
            // through its service dispatch.
            Class<?> factory = Class.forName(factoryPackage + ".ServiceFactory", true, classLoader());
            Object service = factory.getMethod("getService", String.class).invoke(null, serviceName);
            if (service == null) {
                throw new IllegalStateException("No service " + serviceName + " in " + factory.getName());
            }
            Method method = find(service.getClass(), methodName, args);
            method.setAccessible(true);
            return method.invoke(service, args);
        } catch (InvocationTargetException e) {
            throw DispatchServiceHelper.<RuntimeException>rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot invoke " + serviceName + "." + methodName + " of " + factoryPackage, e);
        }
    }

    /** The public method of that name taking args.length parameters that accept the args. */
    private static Method find(Class<?> type, String name, Object[] args) throws NoSuchMethodException {
        Method found = null;
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length && !Modifier.isStatic(m.getModifiers())
                    && accepts(m.getParameterTypes(), args)) {
                if (found == null || found.getDeclaringClass().isInterface()) {
                    found = m;
                }
            }
        }
        if (found == null) {
            throw new NoSuchMethodException(type.getName() + "." + name + " with " + args.length + " parameters");
        }
        return found;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return java.lang.invoke.MethodType.methodType(type).wrap().returnType();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader == null ? DispatchServiceHelper.class.getClassLoader() : loader;
    }
}
