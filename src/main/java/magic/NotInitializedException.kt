/*
 * Unchecked exception for use before initialization, with optional message.
 */
package magic

class NotInitializedException : RuntimeException {
    constructor() : super()

    constructor(message: String?) : super(message)
}
