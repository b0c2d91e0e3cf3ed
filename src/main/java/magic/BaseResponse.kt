/*
 * Gson maps the error_no, error_msg and data JSON keys onto nullable fields, with data kept as a
 * raw JsonElement.
 */
package magic

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class BaseResponse(
        @field:SerializedName(value = "error_no")
        val errorNo: Int? = null,
        @field:SerializedName(value = "error_msg")
        val errorMsg: String? = null,
        @field:SerializedName(value = "data")
        val data: JsonElement? = null
)
