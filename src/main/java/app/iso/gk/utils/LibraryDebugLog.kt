/*
 * In debug builds only, formats a checkpoint line with the caller's time, thread name, event,
 * details and heap usage. The line goes straight to logcat and is appended to a file in the app's
 * files directory on one background thread. Release builds return before doing any work.
 */
package app.iso.gk.utils

import android.content.Context
import android.util.Log
import app.iso.gk.BuildConfig
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Debug-only checkpoint log with memory usage.
 * Writes to logcat (tag obvoToLibrary) and a size-capped file in app private storage.
 */
object LibraryDebugLog {

    private const val TAG = "obvoToLibrary"
    private const val FILE_NAME = "library_debug.log"
    /**
     * Once the file has grown past this size, it is emptied before the next append, so it holds
     * only the lines written since the last reset.
     */
    private const val MAX_FILE_BYTES = 1L * 1024 * 1024
    private const val MB = 1024L * 1024L

    private val dateFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    /**
     * A single worker keeps appends in call order; when 256 writes are pending, the oldest pending
     * write is dropped to make room for the new one.
     */
    private val executor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(256),
        ThreadPoolExecutor.DiscardOldestPolicy(),
    )

    fun mark(context: Context, event: String, details: String = "") {
        if (!BuildConfig.DEBUG) return
        // Only the application context is captured by the queued task.
        val appContext = context.applicationContext
        val line = buildMessage(event, details)
        Log.d(TAG, line)
        executor.execute {
            // File errors are swallowed, so logging cannot fail the caller.
            runCatching {
                val file = File(appContext.filesDir, FILE_NAME)
                if (file.length() > MAX_FILE_BYTES) {
                    file.writeText("")
                }
                file.appendText(line + "\n")
            }
        }
    }

    fun memorySummary(): String {
        val runtime = Runtime.getRuntime()
        // Integer division truncates to whole megabytes; used is the part of the currently
        // allocated heap that is not free.
        val used = (runtime.totalMemory() - runtime.freeMemory()) / MB
        val total = runtime.totalMemory() / MB
        val max = runtime.maxMemory() / MB
        return "mem=${used}MB/${total}MB max=${max}MB"
    }

    private fun buildMessage(event: String, details: String): String {
        // SimpleDateFormat is not thread-safe and mark can be called on any thread, so formatting
        // runs under a lock; the time and thread name are the caller's, not the writer's.
        val timestamp = synchronized(dateFormat) { dateFormat.format(Date()) }
        val thread = Thread.currentThread().name
        return buildString {
            append(timestamp)
            append(" [")
            append(thread)
            append("] ")
            append(event)
            if (details.isNotBlank()) {
                append(" ")
                append(details)
            }
            append(" ")
            append(memorySummary())
        }
    }
}
