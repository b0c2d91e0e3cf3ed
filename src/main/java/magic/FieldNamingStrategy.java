/*
 * Maps a reflected Field to the name used for it externally.
 */
package magic;

import java.lang.reflect.Field;

public interface FieldNamingStrategy {

    public String translateName(Field f);
}
