/*
 * Maps result codes to user-facing text; a table entry overrides any server message, and unknown
 * codes fall back to it or a default.
 */
package magic

/**
 * 结果消息类
 */
object ResultMessages {
    private val messages: MutableMap<Int, String> = mutableMapOf(
        -1 to "网络状态异常，请稍后再试",
        -3 to "网络状态异常，请稍后再试",
        0 to "成功",
    )

    fun getMessage(errorNo: Int, errorMsg: String? = null): String {
        return messages[errorNo] ?: (errorMsg ?: "请求失败，请稍后再试~")
    }
}
