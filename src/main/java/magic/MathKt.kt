package magic

/**
 * Returns the greater of two values.
 */
fun maxOf(a: Int, b: Int): Int {
    // When a equals b, a is returned, so equal inputs give the same value.
    return if (a < b) b else a
}
