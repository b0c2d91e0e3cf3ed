/*
 * Lets a callback state its response type directly instead of via reflection.
 */
package magic

import java.lang.reflect.Type

abstract interface TypedCallback<T> : ApiCallback<T> {
    val responseType: Type
}
