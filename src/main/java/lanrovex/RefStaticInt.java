package lanrovex;

import java.lang.reflect.Field;

/** A static int field of a framework class; get gives 0 on failure. */
public class RefStaticInt {
    private final Field field;

    RefStaticInt(Field field) {
        this.field = field;
    }

    public int get() {
        try {
            // 0 can also be the real value, so a caller cannot tell it from failure.
            return field.getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }
}
