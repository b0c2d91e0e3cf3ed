/*
 * Fills a mirror class's static reference fields from a framework class by reflection, and gives
 * those references shared lookup, overload-choice and call helpers. init walks the mirror's
 * declared fields and finds each same-named field or method in the framework class or its
 * superclasses. It makes that member accessible and stores a typed wrapper, and pick and call then
 * serve the method wrappers at each invocation.
 */
package lanrovex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds the static Ref fields of a mirror class to the same-named members of a framework class.
 * A member the framework class lacks leaves its field null; an absent class gives null.
 */
public final class RefClass {

    public static Class init(Class<?> mirror, String className) {
        try {
            // Passing false loads the class without running its static initializer.
            return init(mirror, Class.forName(className, false, RefClass.class.getClassLoader()));
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static Class init(Class<?> mirror, Class<?> real) {
        for (Field f : mirror.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            Class<?> type = f.getType();
            try {
                Object ref = null;
                // Types are compared exactly, so a static field of any other type, such as the
                // mirror's own Class field, is left as it is.
                if (type == RefField.class) {
                    ref = new RefField(findField(real, f.getName()));
                } else if (type == RefStaticField.class) {
                    ref = new RefStaticField(findField(real, f.getName()));
                } else if (type == RefStaticInt.class) {
                    ref = new RefStaticInt(findField(real, f.getName()));
                } else if (type == MethodRef.class) {
                    ref = new MethodRef(findMethods(real, f));
                } else if (type == RefStaticMethod.class) {
                    ref = new RefStaticMethod(findMethods(real, f));
                }
                if (ref != null) {
                    f.setAccessible(true);
                    f.set(null, ref);
                }
            } catch (Exception | LinkageError ignored) {
                // the framework class lacks this member: the field stays null
            }
        }
        // The class is returned so a mirror can store it in its static Class field during its own
        // initialization.
        return real;
    }

    static Field findField(Class<?> cls, String name) throws NoSuchFieldException {
        // The nearest declaration wins, so a subclass field hides a same-named one in a
        // superclass.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(cls.getName() + "." + name);
    }

    /** The method named by the field: the one @MethodParams gives, else every overload. */
    static List<Method> findMethods(Class<?> cls, Field f) throws NoSuchMethodException {
        MethodParams params = f.getAnnotation(MethodParams.class);
        List<Method> found = new ArrayList<>();
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            if (params != null) {
                try {
                    found.add(c.getDeclaredMethod(f.getName(), params.value()));
                    // With exact parameter types, the search stops at the nearest class that
                    // declares that signature.
                    break;
                } catch (NoSuchMethodException ignored) {
                }
            } else {
                // Without them, overloads from every class up the chain are gathered, subclass
                // first, so an overridden method can appear more than once.
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(f.getName()) && !m.isBridge()) {
                        found.add(m);
                    }
                }
            }
        }
        if (found.isEmpty()) {
            throw new NoSuchMethodException(cls.getName() + "." + f.getName());
        }
        for (Method m : found) {
            m.setAccessible(true);
        }
        return found;
    }

    /** The first overload whose parameters take the arguments. */
    static Method pick(List<Method> methods, Object[] args) {
        // A single candidate is returned without checking the arguments.
        if (methods.size() == 1) {
            return methods.get(0);
        }
        for (Method m : methods) {
            // A null argument has no class and matches any non-primitive parameter. Autoboxing is
            // allowed, so an Integer fits an int.
            if (org.apache.commons.lang3.ClassUtils.isAssignable(
                    org.apache.commons.lang3.ClassUtils.toClass(args), m.getParameterTypes(), true)) {
                return m;
            }
        }
        throw new IllegalArgumentException("no overload of " + methods.get(0).getName() + " takes the arguments");
    }

    static Object call(Method m, Object receiver, Object[] args) {
        try {
            return m.invoke(receiver, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Unchecked causes are rethrown as they are, while checked ones and errors are wrapped
            // in a RuntimeException.
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
