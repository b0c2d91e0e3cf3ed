/*
 * An empty open internal class that adds nothing to its superclass StringSearchBase.
 */
package magic

internal open class StringSearchTail : StringSearchBase()
