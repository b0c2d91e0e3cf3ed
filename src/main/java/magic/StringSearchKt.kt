package magic

/**
 * Returns the last valid character index in the char sequence.
 */
fun CharSequence.lastIndex(): Int {
    // An empty sequence gives -1, which makes the search range below empty.
    return this.length - 1
}

/**
 * Returns the index of the first occurrence of any character from the specified [chars] in this char sequence,
 * starting from the specified [startIndex] and optionally ignoring the case.
 * When [ignoreCase] is false, it uses regular equality check to compare characters.
 *
 * @param chars characters to look for.
 * @param startIndex the index of character to start searching at. A negative [startIndex] starts the search
 *  at the first character.
 * @param ignoreCase `true` to ignore character case when looking for a match.
 *
 * @return An index of the first occurrence of matched character from [chars] or -1 if none of [chars] are found.
 */
fun CharSequence.indexOfAny(chars: CharArray, startIndex: Int, ignoreCase: Boolean): Int {
    // String.indexOf treats a negative start as 0 and returns -1 past the end, so this path agrees
    // with the loop.
    if (!ignoreCase && chars.size == 1 && this is String) {
        val char = chars.single()
        return this.indexOf(char, startIndex)
    }

    // A negative startIndex begins at 0. A start past the last index gives an empty range and -1.
    for (index in startIndex.coerceAtLeast(0)..this.lastIndex()) {
        val charAtIndex = this[index]
        // Every index is checked against all of chars, so the cost is length times chars.size.
        if (chars.any { it.equals(charAtIndex, ignoreCase) }) {
            return index
        }
    }

    return -1
}

/**
 * Returns index of first occurrence of a specified char from [startIndex].
 */
fun CharSequence.indexOfChar(
        char: Char,
        startIndex: Int = 0,
        ignoreCase: Boolean = false): Int = when {
    // The String fast path applies only to case-sensitive searches. All other searches go through
    // indexOfAny.
    !ignoreCase && this is String -> this.indexOf(char, startIndex)
    else -> indexOfAny(charArrayOf(char), startIndex, ignoreCase)
}
