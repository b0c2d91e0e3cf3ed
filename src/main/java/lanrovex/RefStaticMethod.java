package lanrovex;

import java.lang.reflect.Method;
import java.util.List;

/**
 * A static method of a framework class. invoke throws what the method throws, unchecked.
 */
public class RefStaticMethod<T> {
    private final List<Method> methods;

    RefStaticMethod(List<Method> methods) {
        this.methods = methods;
    }

    @SuppressWarnings("unchecked")
    public T invoke(Object... args) {
        // The overload is picked on each call from the runtime classes of args; the receiver is
        // null because the method is static.
        return (T) RefClass.call(RefClass.pick(methods, args), null, args);
    }
}
