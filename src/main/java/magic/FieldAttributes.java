/*
 * Wraps a reflected Field, which must be non-null; a null argument throws NullPointerException.
 */
package magic;

import java.lang.reflect.Field;

public final class FieldAttributes {
    private final Field field;

    public FieldAttributes(Field f) {
        java.util.Objects.requireNonNull(f);
        this.field = f;
    }
}
