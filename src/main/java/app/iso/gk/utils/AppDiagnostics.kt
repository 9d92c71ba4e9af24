package app.iso.gk.utils

import android.app.Application
import android.util.Log
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler

/** Local app diagnostics: reported failures, crashes and memory pressure go to a bounded journal. */
object AppDiagnostics {
    /** Null until [install]; reports before that only reach logcat. */
    @Volatile private var journal: DiagnosticJournal? = null
    @Volatile private var directory: File? = null
    private val writer = Executors.newSingleThreadExecutor { Thread(it, "obvoTo-AppDiagnostics").apply { isDaemon = true } }

    /** Uncaught coroutine failures are reported instead of ending the process. */
    val coroutineHandler = CoroutineExceptionHandler { _, error -> report("coroutine.uncaught", error) }

    @Synchronized
    fun install(app: Application) {
        if (journal != null) return
        val d = File(app.filesDir, "app-diagnostics").also { directory = it }
        journal = DiagnosticJournal(d)
        // A crash is written synchronously before the previous handler ends the process.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { journal?.append(line("crash", error)) }
            previous?.uncaughtException(thread, error)
        }
        record("process.start")
    }

    fun report(tag: String, error: Throwable) {
        Log.w("AppDiagnostics", tag, error)
        record(tag, error)
    }

    fun memoryPressure(level: Int) = record("memory.trim level=$level")

    /** Flushes queued entries, then lists the journal files. */
    fun exportFiles(): List<File> {
        runCatching { writer.submit { }.get(3, TimeUnit.SECONDS) }
        return directory?.listFiles().orEmpty().filter { it.isFile }
    }

    private fun line(event: String, error: Throwable?) = buildString {
        append("time=").append(System.currentTimeMillis()).append(" event=").append(event)
        // Messages may hold paths or names; only the class and frames are kept.
        error?.let { append('\n').append(diagnosticStack(it)) }
    }

    private fun record(event: String, error: Throwable? = null) {
        val target = journal ?: return
        val entry = line(event, error)
        writer.execute { runCatching { target.append(entry) } }
    }
}
