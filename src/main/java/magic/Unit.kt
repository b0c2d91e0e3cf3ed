package magic

/**  The type with only one value: the Unit object. This type corresponds to the `void` type in Java. */
object Unit {
    /**
     * Prints the same text as Kotlin's own Unit.
     */
    override fun toString() = "kotlin.Unit"
}
