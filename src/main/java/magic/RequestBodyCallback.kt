package magic

/**
 * As a BaseCallback, it can be passed wherever BaseCallback is accepted.
 */
interface RequestBodyCallback : BaseCallback {
    /**
     * Gets the JSON body of an ApiClient.post request, before any encryption.
     */
    fun onResult(result: String)
}
