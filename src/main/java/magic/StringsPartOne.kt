/*
 * The first link of the empty chain, built on AppendableSupport; StringsPartTwo extends it.
 */
package magic

internal open class StringsPartOne : AppendableSupport()
