package magic;

/**
 * Stand-in for the crash SDK's collector mode: collect with the crash prompt shown, or hidden.
 */
public enum CollectorMode {
    emCollector,
    emHideCollector
}
