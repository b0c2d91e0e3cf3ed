/*
 * Reflective handle on ParceledListSlice.getList, which yields the slice's contents as a List.
 */
package lanrovex;

import java.util.List;

public class ParceledListReflection {
    public static Class Class = RefClass.init(ParceledListReflection.class, "android.content.pm.ParceledListSlice");
    public static MethodRef<List> getList;
}
