/*
 * Forwards addSuppressed calls to Throwable.addSuppressed, which is found by reflection once, when
 * the nested object is first used. If the method is absent, the call does nothing.
 */
package magic

import java.lang.reflect.Method

open class SuppressionBridge {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        SuppressionMethod.addSuppressedMethod?.invoke(cause, exception)
    }

    /**
     * Looks up Throwable.addSuppressed(Throwable) once via reflection.
     */
    private object SuppressionMethod {
        @JvmField
        val addSuppressedMethod: Method? = Throwable::class.java.getMethods().firstOrNull { method ->
            method.getName() == "addSuppressed" && method.getParameterTypes().single() == Throwable::class.java
        }
    }
}
