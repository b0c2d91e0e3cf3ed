package lanrovex;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Parameter types of the framework method a MethodRef / RefStaticMethod field binds to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MethodParams {
    /**
     * Types listed in declaration order, which tells same-named overloads apart. RUNTIME retention
     * lets them be read by reflection.
     */
    Class<?>[] value();
}
