package magic

/**
 * A functional interface (callback) that has one parameter.
 *
 * @param P1 type of the parameter
 * @param R return type of the function.
 */
interface UnaryFunction<in P1, out R> {
    /**
     * Not an operator, so callers write f.invoke(x), as appendElement does.
     */
    fun invoke(p1: P1): R
}
