/*
 * An empty link in the chain; it inherits StringsPartTwo and StringsPartFour extends it.
 */
package magic

internal open class StringsPartThree : StringsPartTwo()
