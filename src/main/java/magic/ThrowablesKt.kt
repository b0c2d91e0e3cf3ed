@file:JvmName("Throwables")
@file:JvmMultifileClass

package magic

/**
 * Adds the specified exception to the list of exceptions that were
 * suppressed to deliver this exception.
 */
fun Throwable.addSuppressed(exception: Throwable) {
    // Delegates to SuppressionBridgeHolder.bridge, so the result depends on the bridge it holds.
    SuppressionBridgeHolder.bridge.addSuppressed(this, exception)
}
