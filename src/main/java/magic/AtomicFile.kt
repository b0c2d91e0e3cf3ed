package magic

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream

/**
 * The framework's AtomicFile, with a write that can append to the current contents.
 */
class AtomicFile(file: File) : android.util.AtomicFile(file) {
    /**
     * With append, the new bytes go after the current contents; without it, the write starts from
     * an empty file.
     */
    fun startWrite(append: Boolean): FileOutputStream = if (append) openAppend() else startWrite()
}

/**
 * Extension form of ArchiveExtractor.closeQuietly, callable on a null Closeable.
 */
internal fun Closeable?.closeQuietly() = ArchiveExtractor.closeQuietly(this)
