package magic

interface ResultCallback : BaseCallback {
    /**
     * Delivers the result as a raw string.
     */
    fun onResult(result: String)
}
