package magic

/**
 * Represents a value with lazy initialization.
 *
 * To create an instance of [LazyValue] use the [lazy] function.
 */
interface LazyValue<out T> {
    /**
     * Gets the lazily initialized value of the current Lazy instance.
     * Once the value was initialized it must not change during the rest of lifetime of this Lazy instance.
     */
    val value: T
}
