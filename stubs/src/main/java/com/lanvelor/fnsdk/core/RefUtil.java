package com.lanvelor.fnsdk.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stand-in for the FN host framework class RefUtil, written for this project.
 * Calls a public method found by name and parameter types; reflection failures come back as a
 * RuntimeException, and an exception thrown by the called method as one that wraps it.
 */
public class RefUtil {

    public static Object invokeStatic(String className, String method, Class[] types, Object[] args) {
        try {
            Method m = Class.forName(className).getMethod(method, types);
            return m.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static Object invoke(Object target, String method, Class[] types, Object[] args) {
        try {
            Method m = target.getClass().getMethod(method, types);
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
