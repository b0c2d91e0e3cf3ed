/*
 * Appends an element through the optional transform, or else directly as a char sequence, a char,
 * or its toString() text.
 */
package magic

internal fun <T> Appendable.appendElement(element: T, transform: UnaryFunction<T, CharSequence>?) {
    when {
        transform != null -> append(transform.invoke(element))
        element is CharSequence? -> append(element)
        element is Char -> append(element)
        else -> append(element.toString())
    }
}
