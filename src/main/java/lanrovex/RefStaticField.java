package lanrovex;

import java.lang.reflect.Field;

/** A static field of a framework class; get gives null on failure. */
public class RefStaticField<T> {
    private final Field field;

    RefStaticField(Field field) {
        this.field = field;
    }

    @SuppressWarnings("unchecked")
    public T get() {
        try {
            // The cast is unchecked; a wrong T fails where the caller uses the value.
            return (T) field.get(null);
        } catch (Exception e) {
            return null;
        }
    }
}
