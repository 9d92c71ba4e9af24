/*
 * Keeps size-rotated JSON-lines logs under the app's files directory, forwards failures to
 * AppDiagnostics and packages the logs for sharing. Object fields hold one open buffered stream,
 * its running byte count and its unflushed line count. export flushes that stream on a
 * single-thread executor and zips the log directory with the app and sync diagnostic files. It
 * then posts the zip, or null, to the main thread, where share builds a chooser intent.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import app.iso.gk.sync.SyncDiagnostics
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object DuplicateDiagnostics {
    private val queuedWrites = AtomicInteger()

    private val writer = Executors.newSingleThreadExecutor()

    private var directory: File? = null
    private var output: BufferedWriter? = null
    private var bytes = 0L
    private var pending = 0
    private var lastFlush = 0L

    @Volatile private var idle = false
    @Volatile private var thermal = 0
    @Volatile private var screen = true
    @Volatile private var powerSave = false
    @Volatile private var lastPowerRead = 0L

    /**
     * Hashes the UTF-8 bytes with SHA-256 and keeps the first 6 bytes, which gives 12 lowercase
     * hex characters.
     */
    fun token(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .take(6)
        .joinToString("") { "%02x".format(it) }

    fun mark(context: Context, scan: String, event: String, details: String? = "", error: Throwable? = null) {
        // Only failures are forwarded to the app diagnostics; everything else is ignored.
        if (error != null) AppDiagnostics.report("duplicate.$event", error)
    }

    private fun writeDiagnostic(context: Context, scan: String, error: Throwable?, line: String) {
        try {
            val root = File(context.filesDir, "duplicate-diagnostics").apply { mkdirs() }
            // Per-file and decode stages only go to the lifecycle log when they failed.
            if (!(scan.startsWith("file.") || scan.startsWith("decode.")) || error != null) {
                // stages.jsonl keeps one older copy. Past 4 MiB, the old previous file is deleted
                // first so that renameTo has a free target, and appendText then starts a fresh
                // file.
                val lifecycle = File(root, "stages.jsonl")
                if (lifecycle.length() > 4L * 1024L * 1024L) {
                    File(root, "stages.previous.jsonl").delete()
                    lifecycle.renameTo(File(root, "stages.previous.jsonl"))
                }
                lifecycle.appendText("$line\n")
            }

            // Runs on the first call, when directory is null, and whenever the root changes. The
            // byte count starts from the length of the existing events.jsonl, so rotation counts
            // data written by earlier runs.
            if (directory != root) {
                output?.close()
                directory = root
                output = null
                bytes = File(root, "events.jsonl").length()
            }
            // Keeps up to four event files. events.3 is dropped, then files are renamed from the
            // highest number down (2→3, 1→2, current→1) so that each target name is already free.
            if (bytes + line.length > 8L * 1024L * 1024L) {
                output?.close()
                output = null
                File(root, "events.3.jsonl").delete()
                for (index in 2 downTo 0) {
                    val source = File(root, if (index == 0) "events.jsonl" else "events.$index.jsonl")
                    if (source.exists()) source.renameTo(File(root, "events.${index + 1}.jsonl"))
                }
                bytes = 0L
            }

            // Opened in append mode with a 32 KiB buffer. It is reused until rotation or a
            // directory change sets output to null.
            val stream = output ?: BufferedWriter(
                OutputStreamWriter(FileOutputStream(File(root, "events.jsonl"), true), Charsets.UTF_8),
                32_768
            ).also { output = it }
            stream.write(line)
            stream.newLine()
            // Adds the encoded UTF-8 byte count plus one for the line break.
            bytes += line.toByteArray().size + 1
            pending++

            val now = SystemClock.elapsedRealtime()
            val due = now - lastFlush >= 1_000L
            // Flushes at once for failures and for checkpoint, complete or pause stages. Otherwise
            // lines are batched until 100 are pending or 1000 ms of elapsed realtime have passed
            // since the last flush.
            if (error != null || scan.contains("checkpoint") || scan.contains("complete") ||
                scan.contains("pause") || pending >= 100 || due) {
                stream.flush()
                pending = 0
                lastFlush = now
            }
        } catch (t: Throwable) {
            // Write failures are only logged and are never rethrown to the caller.
            Log.e("obvoToDuplicates", "Diagnostic write failed", t)
        } finally {
            // Decremented on every exit path, including failures.
            queuedWrites.decrementAndGet()
        }
    }

    fun export(context: Context, callback: (File?) -> Unit) {
        val application = context.applicationContext
        // Runs on the single writer thread, so the flush and the file copies never overlap other
        // tasks on that executor.
        writer.execute {
            val zip = try {
                output?.flush()
                val root = File(application.filesDir, "duplicate-diagnostics")
                val target = File(application.cacheDir, "duplicate-diagnostics/duplicate-diagnostics.zip")
                target.parentFile!!.mkdirs()
                // Overwrites any earlier zip. Local logs go at the zip root sorted by name, and a
                // missing directory adds none. App and sync files get app/ and sync/ prefixes.
                ZipOutputStream(FileOutputStream(target)).use { stream ->
                    (root.listFiles()?.filter { it.isFile }?.sortedBy { it.name }.orEmpty()).forEach { file ->
                        stream.putNextEntry(ZipEntry(file.name))
                        FileInputStream(file).use { it.copyTo(stream) }
                        stream.closeEntry()
                    }
                    AppDiagnostics.exportFiles().forEach { file -> stream.putNextEntry(ZipEntry("app/${file.name}")); FileInputStream(file).use { it.copyTo(stream) }; stream.closeEntry() }
                    SyncDiagnostics.exportFiles().forEach { file -> stream.putNextEntry(ZipEntry("sync/${file.name}")); FileInputStream(file).use { it.copyTo(stream) }; stream.closeEntry() }
                }
                target
            } catch (e: Throwable) {
                // Any failure yields null instead of a possibly partial zip.
                null
            }
            // The callback runs on the main looper whether or not the export succeeded.
            Handler(Looper.getMainLooper()).post { callback(zip) }
        }
    }

    fun share(fragment: Fragment) {
        val context = fragment.requireContext()
        Toast.makeText(context, "Preparing diagnostic log…", Toast.LENGTH_SHORT).show()
        export(context) { file ->
            if (!fragment.isAdded) return@export
            if (file == null) {
                Toast.makeText(context, "Could not prepare log", Toast.LENGTH_LONG).show()
                return@export
            }
            // The read grant lets the chosen app open the content URI.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.diagnostics", file)
            fragment.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND)
                        .setType("application/zip")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    "Share duplicate diagnostics",
                ),
            )
        }
    }
}
