package magic

/**
 * Thrown when an implicit or explicit cast fails because the cast operand is null.
 */
open class NullCastException : ClassCastException {
    /**
     * A ClassCastException subclass, so existing catches for cast failures also catch it.
     */
    constructor() : super()

    constructor(message: String?) : super(message)
}
