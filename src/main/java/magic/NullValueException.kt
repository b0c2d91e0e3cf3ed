/*
 * NullPointerException subtype, open for subclassing, carrying no message.
 */
package magic

open class NullValueException : NullPointerException()
