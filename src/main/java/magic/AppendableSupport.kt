/*
 * An empty open internal class, extended by StringsPartOne, which starts the StringsPart chain.
 */
package magic

internal open class AppendableSupport
