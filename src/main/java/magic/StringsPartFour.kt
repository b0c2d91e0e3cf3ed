/*
 * An empty link in the chain; it inherits StringsPartThree and StringsPartFive extends it.
 */
package magic

internal open class StringsPartFour : StringsPartThree()
