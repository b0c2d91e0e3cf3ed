package magic

import java.io.File

object AtomicFileReader {
    /** Reads the text of the given file through [AtomicFile]; returns null if reading fails. */
    fun readText(file: File): String? {
        val atomicFile = AtomicFile(file)
        return try {
            // use closes the reader. Any Throwable, including a missing file, yields null.
            atomicFile.openRead().reader().use { it.readText() }
        } catch (t: Throwable) {
            null
        }
    }
}
