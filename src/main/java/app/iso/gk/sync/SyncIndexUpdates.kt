/*
 * Runs on the main looper: changed and flush post their work there, and each scan callback is
 * re-posted to it before touching the counters. The indexing flag lets only one batch run at a
 * time, because drain returns early while it is set. The completion step clears the flag, then
 * either drains again or re-arms tick. Setting force makes completions keep draining queued paths
 * without waiting for the delay, until a drain finds the queue empty and clears it.
 */
package app.iso.gk.sync

import android.app.Application
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.iso.gk.main.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Batches media-store scans requested by the local watcher. Each batch is scanned,
// its metadata reindexed off the main thread, and the next batch is scheduled.
internal object SyncIndexUpdates {
    private val main = Handler(Looper.getMainLooper())
    private val metadataScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val queue = SyncIndexQueue()
    private val tick = Runnable { drain() }
    private var context: Application? = null
    private var force = false

    @Volatile
    var indexing = false
        private set
    val busy: Boolean get() = indexing || !queue.empty

    fun changed(c: Context, path: String) {
        main.post {
            context = c.applicationContext as Application
            queue.add(path)
            // While a batch runs, no timer is armed, since its completion step reschedules tick
            // itself.
            if (queue.ready) drain() else if (!indexing) {
                main.removeCallbacks(tick)
                main.postDelayed(tick, queue.remaining(SystemClock.elapsedRealtime()))
            }
        }
    }

    fun flush() {
        main.post { force = true; drain() }
    }

    private fun drain() {
        if (indexing) return
        main.removeCallbacks(tick)
        val c = context ?: return
        val paths = queue.take()
        if (paths.isEmpty()) { force = false; return }
        indexing = true
        val uris = ArrayList<Uri>()
        // scanFile calls back once per path, so the metadata step starts only after the last
        // callback.
        var pending = paths.size
        SyncDiagnostics.event("index.batch_requested", mapOf("files" to paths.size, "scoped" to true))
        MediaScannerConnection.scanFile(c, paths.toTypedArray(), null) { _, uri ->
            main.post {
                // A null uri means the file was not indexed, so uris can be shorter than paths.
                uri?.let(uris::add)
                pending -= 1
                if (pending != 0) return@post
                metadataScope.launch {
                    // A reindex failure is only logged, so the refresh below still runs and
                    // indexing is still cleared.
                    try { SyncMarks.reindexed(c, paths) }
                    catch (error: Throwable) { SyncDiagnostics.event("index.metadata_failed", error = error) }
                    withContext(Dispatchers.Main) {
                        (c as? App)?.libraryViewModel?.refreshSyncedMedia(paths, uris)
                        SyncDiagnostics.event("index.batch_completed", mapOf("files" to paths.size, "indexed" to uris.size, "scoped" to true))
                        indexing = false
                        if (force || queue.ready) drain() else if (!queue.empty) main.postDelayed(tick, queue.remaining(SystemClock.elapsedRealtime()))
                    }
                }
            }
        }
    }
}
