package lanrovex;

import java.util.List;

public class ClassUtils {

    /** Every interface the class and its supers implement, in order, without repeats. */
    public static List<Class<?>> getAllInterfaces(Class<?> cls) {
        // Commons Lang returns null, not an empty list, when cls is null.
        return org.apache.commons.lang3.ClassUtils.getAllInterfaces(cls);
    }
}
