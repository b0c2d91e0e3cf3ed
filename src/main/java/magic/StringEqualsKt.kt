/*
 * Null-safe string equality: two nulls are equal, and case is ignored when requested.
 */
package magic

fun String?.equalsOrIgnoreCase(other: String?, ignoreCase: Boolean): Boolean {
    if (this === null)
        return other === null
    return if (!ignoreCase)
        this.equals(other)
    else
        this.equals(other, ignoreCase = true)
}
