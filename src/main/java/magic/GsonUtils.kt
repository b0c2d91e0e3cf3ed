/*
 * One shared Gson instance converts objects to JSON and parses JSON back, either by Class or by
 * full Type.
 */
package magic

import com.google.gson.Gson
import com.google.gson.JsonElement
import java.lang.reflect.Type

object GsonUtils {
    private val gson = Gson()

    fun toJson(src: Any): String = gson.toJson(src)

    fun <T> fromJson(json: String?, clazz: Class<T>): T? = gson.fromJson(json, clazz)

    fun <T> fromJson(json: JsonElement?, type: Type): T? = gson.fromJson(json, type)
}
