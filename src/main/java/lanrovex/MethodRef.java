package lanrovex;

import java.lang.reflect.Method;
import java.util.List;

/**
 * An instance method of a framework class. invoke throws what the method throws, unchecked.
 */
public class MethodRef<T> {
    /**
     * All bound overloads of one name, or a single method.
     */
    private final List<Method> methods;

    MethodRef(List<Method> methods) {
        this.methods = methods;
    }

    @SuppressWarnings("unchecked")
    public T invoke(Object receiver, Object... args) {
        // One overload is picked to match the runtime arguments; receiver is the framework object
        // to call it on.
        return (T) RefClass.call(RefClass.pick(methods, args), receiver, args);
    }

    @Override
    public String toString() {
        return methods.toString();
    }
}
