package lanrovex;

import org.apache.commons.lang3.reflect.MethodUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/** Calls a public method by name, matched by the arguments' types or by the given types. */
public class ReflectionHelper {

    public static Object invoke(Object target, String name, Object[] args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Only public methods are found, inherited ones included.
        return MethodUtils.invokeMethod(target, name, args);
    }

    /** Arguments past the given types (the trailing user id or calling package of newer levels) are left out. */
    public static Object invokeWithTypes(Object target, String name, Class[] types, Object[] args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Example: with two types and three args, the first two args are passed. When there are no
        // more args than types, they are passed unchanged.
        return MethodUtils.invokeMethod(target, name, args != null && args.length > types.length ? Arrays.copyOf(args, types.length) : args, types);
    }
}
