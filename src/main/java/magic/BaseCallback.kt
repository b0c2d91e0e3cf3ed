package magic

/**
 * Marker for the callbacks ApiClient hands results to.
 */
interface BaseCallback
