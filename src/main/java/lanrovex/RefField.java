package lanrovex;

import java.lang.reflect.Field;

/** An instance field of a framework class; get gives null and set does nothing on failure. */
public class RefField<T> {
    private final Field field;

    RefField(Field field) {
        this.field = field;
    }

    @SuppressWarnings("unchecked")
    public T get(Object obj) {
        try {
            // A null obj also gives null, because the exception from field.get is caught. The cast
            // is unchecked, so a wrong T fails at the caller.
            return (T) field.get(obj);
        } catch (Exception e) {
            return null;
        }
    }

    public void set(Object obj, Object value) {
        try {
            field.set(obj, value);
        } catch (Exception ignored) {
        }
    }
}
