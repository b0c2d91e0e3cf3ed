package magic

/**
 * Holds the bridge addSuppressed delegates to.
 */
internal object SuppressionBridgeHolder {
    @JvmField
    val bridge: SuppressionBridge = SuppressionBridge()
}
