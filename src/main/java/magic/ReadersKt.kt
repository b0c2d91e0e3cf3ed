/*
 * Drains a Reader into a Writer in chunks of bufferSize chars and returns the count; readText
 * collects the text into a String.
 */
package magic

import java.io.Reader
import java.io.StringWriter
import java.io.Writer

fun Reader.readText(): String {
    val sw = StringWriter()
    copyTo(sw)
    return sw.toString()
}

fun Reader.copyTo(out: Writer, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    var charsCopied: Long = 0
    val buffer = CharArray(bufferSize)
    var chars = read(buffer)
    while (chars >= 0) {
        out.write(buffer, 0, chars)
        charsCopied += chars
        chars = read(buffer)
    }
    return charsCopied
}
