/*
 * Guards the directory filesDir/mo/subDir with an interprocess lock on its mo.lock file, and
 * writes, moves or appends files inside it. acquire opens the lock file, keeps its
 * RandomAccessFile and FileChannel in fields, and polls FileChannel.tryLock. close releases the
 * lock, closes both and nulls all three fields, so the instance can acquire again. writeFile goes
 * through AtomicFile, so a failed write is undone with failWrite.
 */
package magic

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.util.concurrent.TimeUnit

class DirectoryLock(
        filesDir: File,
        subDir: String) : Closeable {

    private var randomAccessFile: RandomAccessFile? = null
    private var channel: FileChannel? = null
    private var lock: FileLock? = null
    private val directory: File = File(filesDir, "mo" + File.separator + subDir)

    companion object {
        // Builds the same path as the directory field and creates it if it is missing; the mkdirs
        // result is not checked.
        fun getDirectory(filesDir: File, subDir: String): File {
            val dir = File(filesDir, "mo" + File.separator + subDir)
            if(!dir.exists()) dir.mkdirs()
            return dir
        }
    }

    /**
     * Acquire the interprocess lock. If the lock is not available and [timeout] is positive,
     * retry every 100 ms until [timeout] ms have passed. Returns false if the lock was not taken.
     */
    @Throws(FileNotFoundException::class, InterruptedException::class) fun acquire(timeout: Long): Boolean {
        val lock = lockFile()
        // The file stays open after a false return, so a later acquire reuses the same
        // RandomAccessFile.
        if (null == randomAccessFile)
            randomAccessFile = RandomAccessFile(lock, "rw")

        try {
            channel = randomAccessFile!!.channel
            var delay = 0L
            var retrying = false
            // With timeout 250, attempts happen at 0, 100, 200 and 300 ms; after that, delay 300
            // exceeds 250 and the method returns false.
            while (true) {
                if (retrying) {
                    if (delay > timeout) return false
                    TimeUnit.MILLISECONDS.sleep(100)
                    delay += 100
                }
                retrying = true
                try {
                    this.lock = channel!!.tryLock()
                    // tryLock returns null while another process holds the lock
                    if (this.lock != null) return true
                    if (timeout <= 0) return false
                } catch (e: Throwable) {
                    // tryLock throws, for example, when this JVM already holds an overlapping
                    // lock; that case is handled like an unavailable lock.
                    if (timeout <= 0) return false
                }
            }
        } catch (e: Throwable) {
            // Reached by errors such as an interrupted sleep; the exception is rethrown after the
            // fields are cleared.
            close() // Cleanup the lock.
            throw e
        }
    }

    /**
     * False before acquire, after close, or once the lock is no longer valid.
     */
    fun isLocked(): Boolean = this.lock?.isValid ?: false

    fun writeFile(content: FileLoggable, append: Boolean): File? {
        // Called outside the try, so an IOException from creating the directory reaches the caller
        // instead of yielding null.
        val baseDir = ensureDirectory()
        val atomicFile = AtomicFile(File(baseDir, content.fileName))
        var out: FileOutputStream? = null
        var successful = false

        try {
            val bytes = content.bytes
            // Null or empty content writes nothing, yet still counts as success and returns the
            // base file.
            if (bytes != null && bytes.isNotEmpty()) {
                out = atomicFile.startWrite(append)
                out.write(bytes)
                atomicFile.finishWrite(out)
            }

            successful = true
        } catch (ioe: Throwable) {
            atomicFile.failWrite(out)
        }

        return if (successful) atomicFile.baseFile else null
    }

    fun moveFile(src: File, target: File) {
        src.renameTo(target)
    }

    fun appendFile(src: File, target: File, append: Boolean) {
        // Does nothing unless append is true and both files exist; otherwise src is appended after
        // a newline separator.
        if(target.exists() && src.exists()) {
            if(append) {
                FileOutputStream(target, true).use { output ->
                    FileInputStream(src).use { input ->
                        output.write("\n".toByteArray())
                        input.copyTo(output)
                    }
                }
            }
        }
    }

    private fun ensureDirectory(): File {
        if (!directory.exists())
            if (!directory.mkdirs())
                throw IOException("Couldn't create directory $directory")
        return directory
    }

    private fun lockFile(): File {
        val baseDir = ensureDirectory()
        return File(baseDir, "mo.lock")
    }

    override fun close() {
        try {
            if (null != lock) lock!!.release()
        } catch (ex: Throwable) {
            // no-op
        }

        channel.closeQuietly()
        randomAccessFile.closeQuietly()
        this.lock = null
        this.channel = null
        this.randomAccessFile = null
    }
}
