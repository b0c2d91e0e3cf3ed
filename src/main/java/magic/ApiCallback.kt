/*
 * Extends success delivery with a failure path carrying a numeric code and message.
 */
package magic

interface ApiCallback<T> : SuccessCallback<T> {

    fun onFailure(errorNo: Int, errorMsg: String)
}
