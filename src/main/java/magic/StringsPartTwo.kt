/*
 * An empty link in the chain; it inherits StringsPartOne and StringsPartThree extends it.
 */
package magic

internal open class StringsPartTwo : StringsPartOne()
