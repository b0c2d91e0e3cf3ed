package lanrovex;

import org.apache.commons.lang3.reflect.FieldUtils;

/** Reads and writes a field of any visibility, found in the object's class or its supers. */
public class ReflectionUtils {

    public static Object readField(Object target, String name) throws IllegalAccessException {
        // Private fields are made accessible, and the field is searched for up the class
        // hierarchy.
        return FieldUtils.readField(target, name, true);
    }

    public static void writeField(Object target, String name, Object value) throws IllegalAccessException {
        FieldUtils.writeField(target, name, value, true);
    }
}
