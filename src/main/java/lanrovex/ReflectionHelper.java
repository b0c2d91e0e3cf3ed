package lanrovex;

import org.apache.commons.lang3.reflect.MethodUtils;

import java.lang.reflect.InvocationTargetException;

/** Calls a public method by name, matched by the arguments' types or by the given types. */
public class ReflectionHelper {

    public static Object invoke(Object target, String name, Object[] args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return MethodUtils.invokeMethod(target, name, args);
    }

    public static Object invokeWithTypes(Object target, String name, Class[] types, Object[] args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return MethodUtils.invokeMethod(target, name, args, types);
    }
}
