/*
 * An empty open internal class; StringSearchTail extends it without adding members.
 */
package magic

internal open class StringSearchBase
