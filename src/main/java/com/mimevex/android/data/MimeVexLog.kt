/*
 * Appends timestamped, level-tagged lines to a log file under the app's files directory, and reads
 * or deletes that file. All three operations synchronize on one lock, so trims, appends, reads and
 * deletes don't interleave within the process. Failures are swallowed: write drops the line, read
 * returns "", clear returns a failed Result.
 */
package com.mimevex.android.data

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object MimeVexLog {
    private const val FILE_NAME = "mimevex.log"
    /**
     * 2 MiB (2,097,152 bytes), checked before each append, so the file can pass it until the next
     * write.
     */
    private const val MAX_BYTES = 2L * 1024L * 1024L
    private val lock = Any()

    fun write(context: Context, level: String = "INFO", message: String) {
        val line = "${timestamp()} [$level] $message\n"
        synchronized(lock) {
            runCatching {
                val dir = File(context.applicationContext.filesDir, "logs")
                dir.mkdirs()
                val file = File(dir, FILE_NAME)
                // Once the file is too large, keep only its most recent lines.
                if (file.exists() && file.length() > MAX_BYTES) {
                    // Trims by line count, not bytes, keeping the last 4,000 lines.
                    val tail = file.readLines().takeLast(4_000).joinToString("\n") + "\n"
                    file.writeText(tail)
                }
                file.appendText(line)
            }
        }
    }

    fun read(context: Context, maxLines: Int = 500): String = synchronized(lock) {
        runCatching {
            val file = File(File(context.applicationContext.filesDir, "logs"), FILE_NAME)
            if (!file.exists()) ""
            else file.readLines().takeLast(maxLines).joinToString("\n")
        }.getOrDefault("")
    }

    fun clear(context: Context): Result<Boolean> = synchronized(lock) {
        runCatching {
            // Succeeds with false when no log file exists.
            File(File(context.applicationContext.filesDir, "logs"), FILE_NAME).delete()
        }
    }

    /**
     * Uses the device's default time zone; Locale.US keeps the digits ASCII.
     */
    private fun timestamp(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
}
