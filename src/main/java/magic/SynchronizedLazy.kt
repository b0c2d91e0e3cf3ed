/*
 * Holds a value computed by a one-shot initializer under a lock that defaults to the instance
 * itself. Reads check the volatile field first and lock only while it still holds the
 * UninitializedValue sentinel. The second check inside the lock stops two threads from both
 * running the initializer. After success the initializer is dropped; if it throws, nothing is
 * stored and the next read retries.
 */
package magic

import java.io.Serializable

internal class SynchronizedLazy<out T>(initializer: NullaryFunction<T>, lock: Any? = null) : Serializable, LazyValue<T> {
    private var initializer: NullaryFunction<T>? = initializer
    @Volatile
    private var _value: Any? = UninitializedValue

    private val lock = lock ?: this

    override val value: T
        get() {
            val _v1 = _value
            if (_v1 !== UninitializedValue) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }

            return synchronized(lock) {
                val _v2 = _value
                if (_v2 !== UninitializedValue) {
                    @Suppress("UNCHECKED_CAST") (_v2 as T)
                } else {
                    val typedValue = initializer!!()
                    _value = typedValue
                    initializer = null
                    typedValue
                }
            }
        }

    fun isInitialized(): Boolean = _value !== UninitializedValue

    override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."
}
