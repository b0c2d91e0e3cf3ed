/*
 * Callback marker: ApiClient hands it the whole decrypted response text.
 */
package magic

interface StringCallback : ApiCallback<String>
