package magic

/**
 * A functional interface (callback) that has zero parameters.
 *
 * @param R return type of the function.
 */
interface NullaryFunction<out R> {
    /**
     * Marked operator, so instances can be called directly as f().
     */
    operator fun invoke(): R
}
