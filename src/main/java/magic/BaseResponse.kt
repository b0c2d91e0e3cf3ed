package magic

/**
 * Every field is nullable, so a missing JSON key leaves null.
 */
data class BaseResponse(
        @field:JsonKey(value = "error_no")
        val code: Int? = null,
        @field:JsonKey(value = "error_msg")
        val msg: String? = null,
        @field:JsonKey(value = "data")
        val data: ResponseData? = null
)
