// Stand-in for the platform class kd.hr.hbp.common.util.ReflectUtil, written from this project's calls.
package kd.hr.hbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtil {

    /** Invokes the method of that name and argument count on the target, private or inherited ones included. */
    public static Object invoke(Object target, String methodName, Object[] args) {
        Object[] params = args == null ? new Object[0] : args;
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length
                        && argsFit(m.getParameterTypes(), params)) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, params);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException) {
                            throw (RuntimeException) cause;
                        }
                        throw new IllegalStateException(cause);
                    }
                }
            }
        }
        throw new IllegalArgumentException("No method " + methodName + " on " + target.getClass().getName());
    }

    private static boolean argsFit(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
