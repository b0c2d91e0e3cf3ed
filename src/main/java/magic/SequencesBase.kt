/*
 * An empty open internal class that declares no members and no supertype.
 */
package magic

internal open class SequencesBase
