/*
 * Runs a scheduled sync pass as a JobService. onStartJob claims the shared owner slot, and a
 * single-thread worker then walks the configured peers one at a time, starting SyncRunQueue for
 * each peer's due, runnable folders and moving on from that run's completion callback. While the
 * pass runs, an observer mirrors SyncActivity state into notification 47843. Every exit goes
 * through finish, which releases the owner slot, the observer and the notification.
 */
package app.iso.gk.sync

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Observer
import app.iso.gk.utils.AppNotifications
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SyncScheduleJobService : JobService() {
    /**
     * Identity of the current run: each posted or queued step compares against it, so steps left
     * over from an ended run do nothing.
     */
    @Volatile private var params: JobParameters? = null
    @Volatile private var startedWork = false
    /**
     * True only when neither SyncService nor DeviceSync was running at start, so finish stops only
     * a listener this job brought up itself.
     */
    private var ownedListener = false
    private val main = Handler(Looper.getMainLooper())
    private val observer = Observer<SyncActivity.State> { state ->
        if (owner !== this || SyncPreferences.hidden(this)) return@Observer
        getSystemService(NotificationManager::class.java)
            .notify(47843, SyncService.notification(this, state))
    }

    override fun onStartJob(p: JobParameters): Boolean {
        DeviceSync.init(this)
        if (!DeviceSync.folderAccessAllowed || !DeviceSync.enabled(this)) return false
        if (DeviceSync.isTransferring || SyncRunQueue.active) {
            // Another transfer is busy, so the job is finished with retry on the main thread and
            // the scheduler tries again later.
            main.post { jobFinished(p, true) }
            return true
        }
        params = p
        owner = this
        ownedListener = !SyncService.running && !DeviceSync.isRunning
        startedWork = false
        AppNotifications.register(this)
        SyncActivity.state.observeForever(observer)
        SyncDiagnostics.event("schedule.start", mapOf("hours" to SyncSchedule.hours(this)))
        scheduleWorker.execute {
            val peers = try {
                SyncPeers.ids(DeviceSync.config(this)).toList()
            } catch (error: Throwable) {
                SyncDiagnostics.event("schedule.config_failed", error = error)
                // An unreadable config ends the run with retry, unless params no longer refers to
                // this run by the time the post executes.
                main.post { if (params === p) finish(retry = true, stop = true) }
                return@execute
            }
            next(this, p, peers, 0)
        }
        return true
    }

    private fun next(service: SyncScheduleJobService, parameters: JobParameters, peers: List<String>, index: Int) {
        if (owner !== service || params !== parameters) return
        if (!DeviceSync.enabled(this)) {
            main.post { if (params === parameters) finish(retry = false, stop = true) }
            return
        }
        if (index >= peers.size) {
            main.post { if (params === parameters) finish(retry = false, stop = true) }
            return
        }
        val nextPeer = peers[index]
        val nextRoot = try {
            DeviceSync.store.readPeerUi(nextPeer)
        } catch (_: Throwable) {
            null
        }
        val nextFolders = nextRoot?.let { root ->
            val config = DeviceSync.config(this)
            // The global interval and schedule start are copied into the peer root before
            // SyncSchedule.due reads it, defaulting to 24 hours and the current time.
            root.put("syncIntervalHours", config.optInt("syncIntervalHours", 24))
                .put("syncScheduleStartedAt", config.optLong("syncScheduleStartedAt", System.currentTimeMillis()))
            val due = SyncFolders.list(root)
                .filter { SyncSchedule.due(root, it, System.currentTimeMillis()) }
                .map { it.id }
            SyncRunnableFolders.ids(root, due, checkPaths = true)
        }.orEmpty()
        if (nextFolders.isEmpty()) {
            // A peer with nothing due is skipped through the worker queue rather than by a direct
            // call, so long peer lists do not deepen the stack.
            scheduleWorker.execute { next(service, parameters, peers, index + 1) }
            return
        }
        // Checked again because reading the peer can take long enough for the job to be stopped or
        // cancelled meanwhile.
        if (owner !== service || params !== parameters) return
        startedWork = true
        try {
            SyncRunQueue.start(this, nextPeer, nextFolders) { success ->
                SyncDiagnostics.event(
                    "schedule.peer_finished",
                    mapOf("success" to success, "peer" to SyncDiagnostics.ref(nextPeer))
                )
                // Whether the peer run succeeded or failed, the walk continues with the next peer.
                scheduleWorker.execute { next(service, parameters, peers, index + 1) }
            }
        } catch (error: Throwable) {
            SyncDiagnostics.event("schedule.peer_failed", error = error)
            scheduleWorker.execute { next(service, parameters, peers, index + 1) }
        }
    }

    private fun finish(retry: Boolean, stop: Boolean) {
        if (owner !== this) return
        owner = null
        main.removeCallbacksAndMessages(null)
        SyncActivity.state.removeObserver(observer)
        val finished = params
        params = null
        // DeviceSync is stopped only on a normal stop, when this job started the listener and
        // actually launched a peer run.
        if (stop && ownedListener && startedWork) DeviceSync.stop(false)
        getSystemService(NotificationManager::class.java).cancel(47843)
        // params is null when onStopJob or onDestroy ended the run, so both jobFinished and the
        // SyncSchedule.sync call below are skipped.
        if (finished != null) jobFinished(finished, retry)
        SyncDiagnostics.event("schedule.finished", mapOf("retry" to retry))
        if (finished != null) runCatching { SyncSchedule.sync(this) }
    }

    override fun onStopJob(p: JobParameters): Boolean {
        if (owner === this) {
            params = null
            finish(retry = false, stop = true)
        }
        // Returning true asks the scheduler to reschedule, which happens only while sync is still
        // enabled.
        return DeviceSync.enabled(this)
    }

    override fun onDestroy() {
        if (owner === this) {
            params = null
            finish(retry = false, stop = true)
        }
        super.onDestroy()
    }

    companion object {
        /**
         * Shared by all instances, so peer steps from any run execute one at a time and in order.
         */
        private val scheduleWorker: ExecutorService = Executors.newSingleThreadExecutor()
        @Volatile private var owner: SyncScheduleJobService? = null
        val running: Boolean get() = owner != null

        /** Ends the current scheduled run without stopping the device sync listener. */
        fun cancelRequested() {
            owner?.finish(retry = false, stop = false)
        }
    }
}
