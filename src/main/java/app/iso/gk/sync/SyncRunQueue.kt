package app.iso.gk.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import org.json.JSONObject

/** The one queued folder run of the app: which folders of which peer are reserved or running. */
object SyncRunQueue {
    class Outcome(val success: Boolean, val detail: String, val stopped: Boolean = false)

    private val admission = SyncRunAdmission()
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    val active: Boolean get() = synchronized(admission) { admission.busy }

    fun inFlight(): Set<SyncRunEligibility.Key> = synchronized(admission) { admission.inFlight }

    /** Drops the queued run of [peerId], or any queued run when null. */
    fun cancelPeer(peerId: String?): Boolean = synchronized(admission) { admission.cancel(peerId) }

    /** Queues a run of [ids] with [peerId]; throws while another run holds the queue. [done] gets success. */
    fun start(c: Context, peerId: String, ids: List<String>, done: ((Boolean) -> Unit)? = null) =
        launch(c, peerId, ids, {}) { done?.invoke(it.success) }

    /** Runs one changed folder, only while [current] still holds for its saved settings. */
    fun startInstant(c: Context, peerId: String, id: String, current: (JSONObject, SyncFolders.Folder) -> Boolean) {
        val cfg = DeviceSync.store.readPeer(peerId)
        val folder = checkNotNull(SyncFolders.list(cfg).firstOrNull { it.id == id }) { "This folder is no longer synced" }
        check(current(cfg, folder)) { "Folder settings changed" }
        start(c, peerId, listOf(id))
    }

    /** A run the sync server asked for: [started] acknowledges it once admitted, [finished] gets the outcome. */
    fun startInternet(
        c: Context, peerId: String, folders: List<String>, started: () -> Unit, finished: (Outcome) -> Unit,
        admitted: SyncInternetRunRequest.Admission,
    ) = launch(c, peerId, folders, started, finished)

    private fun launch(c: Context, peerId: String, ids: List<String>, started: () -> Unit, finished: (Outcome) -> Unit) {
        DeviceSync.guard()
        val ticket = synchronized(admission) { admission.reserve(peerId, ids) }
            ?: throw IllegalStateException(if (active) "Another sync is running" else "Nothing to sync")
        val context = c.applicationContext
        worker.execute {
            val outcome = try {
                started()
                for (id in ids.distinct()) {
                    DeviceSync.guard()
                    check(synchronized(admission) { admission.owns(ticket) }) { "Sync stopped" }
                    DeviceSync.runFolder(context, peerId, id)
                    synchronized(admission) { admission.complete(ticket, id) }
                }
                Outcome(true, "Sync complete")
            } catch (e: Exception) {
                SyncDiagnostics.event("run.failed", error = e)
                Outcome(false, e.message ?: e.javaClass.simpleName, stopped = !synchronized(admission) { admission.owns(ticket) })
            } finally {
                synchronized(admission) { admission.release(ticket) }
            }
            SyncActivity.end(outcome.detail)
            // Each finished, stopped or failed run is kept in the peer's history that the History page lists.
            runCatching {
                DeviceSync.store.updatePeer(peerId) { cfg ->
                    val names = SyncFolders.list(cfg).filter { it.id in ids }.joinToString { it.name }
                    val status = if (outcome.success) "Completed" else if (outcome.stopped) "Stopped" else "Failed"
                    SyncFolders.history(cfg, status, names, cfg.optJSONObject("peer")?.optString("name", "Paired device") ?: "Paired device", 0, outcome.detail)
                }
            }
            main.post { finished(outcome) }
        }
    }
}
