/*
 * The last link of the empty chain: it inherits StringsPartFour and adds no members.
 */
package magic

internal open class StringsPartFive : StringsPartFour()
