/*
 * Receives a possibly null result when a request succeeds.
 */
package magic

interface SuccessCallback<T> {

    fun onSuccess(response: T?)
}
