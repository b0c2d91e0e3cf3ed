package magic

/**
 * A lambda without generic interfaces renders as its class name.
 */
internal object Reflection {
    /**
     * Renders a lambda as the generic interface it implements, e.g. "magic.FunctionBase<java.lang.String>".
     */
    fun renderLambdaToString(lambda: LambdaBase<*>): String =
        lambda.javaClass.genericInterfaces.firstOrNull()?.toString() ?: lambda.javaClass.name
}
