/*
 * Sentinel marking a lazy value not yet computed, compared by identity.
 */
package magic

internal object UninitializedValue
