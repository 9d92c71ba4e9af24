/*
 * Keeps per-folder sync timing and one periodic JobScheduler job in line with the settings in the
 * DeviceSync store. Setters write the store, then sync re-checks on a single worker thread whether
 * any folder still needs the job. due and manual let callers decide, per folder, whether it runs
 * on schedule or only by hand.
 */
package app.iso.gk.sync

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.obvoto.shared.screens.syncScheduleLabel
import org.json.JSONObject
import java.util.concurrent.Executors

/** Periodic sync scheduling for peer folders and the app-open trigger settings. */
object SyncSchedule {
    const val JOB_ID = 47_843
    const val HOUR = 60L * 60L * 1000L
    private val worker = Executors.newSingleThreadExecutor()

    fun whenAppOpens(c: Context): Boolean = DeviceSync.settings(c).optBoolean("syncWhenAppOpens", true)

    /**
     * The override is passed only when its key exists; otherwise the rule gets null and relies on
     * the flag read from this same config.
     */
    internal fun whenAppOpens(cfg: JSONObject): Boolean = SyncScheduleRules.whenAppOpens(
        cfg.optBoolean("syncWhenAppOpens", true),
        "syncWhenAppOpensOverride".takeIf(cfg::has)?.let(cfg::getBoolean),
    )
    // True when any enabled peer allows syncing when the app opens.
    internal fun anyWhenAppOpens(cfg: JSONObject): Boolean = SyncPeers.views(cfg)
        .any { peer ->
            SyncPeerControl.enabled(peer) && whenAppOpens(peer)
        }

    fun setPeerWhenAppOpens(
        c: Context, peer: String, value: Boolean, done: (String?) -> Unit,
    ) {
        // done is not called here; it goes to SyncControlEdits together with the edit.
        SyncControlEdits.submit(c, done) {
            DeviceSync.store.updatePeer(peer) { it.put("syncWhenAppOpensOverride", value) }
        }
    }
    /**
     * A missing value means 24, and stored values are clamped, so 30 reads as 24 and -3 as 0.
     */
    fun hours(c: Context) = DeviceSync.settings(c).optInt("syncIntervalHours", 24).coerceIn(0, 24)
    fun effective(cfg: JSONObject, folder: SyncFolders.Folder) = SyncScheduleRules.effectiveHours(
        folder.scheduleHours, cfg.optInt("syncIntervalHours", 24),
    )
    fun label(hours: Int) = syncScheduleLabel(hours)

    internal fun manual(cfg: JSONObject, folder: SyncFolders.Folder): Boolean {
        // Only received folders look up their remote entry by id; no match gives null, and a match
        // without scheduleHours gives 24.
        val cloudHours = cfg.optJSONArray("remoteFolders")
            ?.takeIf { folder.received }
            ?.let { remote ->
                (0 until remote.length()).asSequence()
                    .mapNotNull(remote::optJSONObject)
                    .firstOrNull { it.optString("id") == folder.remoteId }
            }
            ?.optInt("scheduleHours", 24)
        return !SyncScheduleRules.appOpenAllowed(folder.scheduleHours, cloudHours)
    }

    fun due(cfg: JSONObject, folder: SyncFolders.Folder, now: Long): Boolean {
        // A disabled peer, an unscheduled folder or pending cloud work means false, as does a null
        // deadline; without syncScheduleStartedAt the start is taken as now.
        return if (!SyncPeerControl.enabled(cfg) || !scheduledFolder(cfg, folder) || SyncFolderCloud.pending(cfg, folder.id)) false else
            SyncScheduleRules.deadline(
                effective(cfg, folder),
                folder.nextScheduledAt,
                cfg.optLong("syncScheduleStartedAt", now),
                now,
            )?.let { now >= it } ?: false
    }

    private fun scheduledFolder(cfg: JSONObject, folder: SyncFolders.Folder): Boolean = folder.enabled && !folder.received &&
        SyncCategories.folderEnabled(cfg, folder.tool)

    fun setWhenAppOpens(c: Context, value: Boolean) {
        // The write comes first so anyWhenAppOpens sees the new flag; this method only turns the
        // open trigger off, never on, and does so on the main thread.
        DeviceSync.init(c); DeviceSync.store.update { it.put("syncWhenAppOpens", value) }
        if (!anyWhenAppOpens(DeviceSync.config(c))) {
            // No enabled peer syncs on app open any more, so drop the open trigger.
            Handler(Looper.getMainLooper()).post { SyncAutoRun.disableOpenTrigger() }
        }
    }

    fun setHours(c: Context, value: Int) {
        require(value in 0..24); DeviceSync.init(c)
        val now = System.currentTimeMillis()
        DeviceSync.store.update { cfg ->
            cfg.put("syncIntervalHours", value)
            SyncPeers.ids(cfg).forEach { peer ->
                SyncPeers.update(cfg, peer) { state -> SyncFolders.write(state,
                    SyncFolders.list(state).map { if (it.scheduleHours == null) it.copy(
                        nextScheduledAt = SyncScheduleRules.nextAfter(now, value),
                    ) else it },
                ) }
            }
        }
        sync(c)
    }

    internal fun markAttempt(c: Context, peer: String, id: String) {
        val hours = hours(c)
        DeviceSync.store.updatePeer(peer) { cfg ->
            SyncFolders.write(cfg, SyncFolders.list(cfg).map {
                // Only the attempted folder moves, to now plus its effective hours, using the
                // global value read before the edit.
                if (it.id == id) it.copy(nextScheduledAt = SyncScheduleRules.nextAfter(
                    System.currentTimeMillis(), SyncScheduleRules.effectiveHours(it.scheduleHours, hours)
                )) else it
            })
        }
    }

    internal fun job(c: Context): JobInfo = JobInfo.Builder(
        JOB_ID, ComponentName(c, SyncScheduleJobService::class.java)
    ).setPeriodic(HOUR)
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setPersisted(true)
        .build()

    fun sync(c: Context) {
        // Main-thread callers queue the work with the application context on the single worker, so
        // refreshes run one at a time off the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            val app = c.applicationContext
            worker.execute { runSyncSafely(app) }
            return
        }
        DeviceSync.init(c)
        var cfg = DeviceSync.config(c)
        // The start time is written once, then the config is re-read so due checks share one
        // origin.
        if (!cfg.has("syncScheduleStartedAt")) {
            DeviceSync.store.update { it.put("syncScheduleStartedAt", System.currentTimeMillis()) }
            cfg = DeviceSync.config(c)
        }
        val scheduler = c.getSystemService(JobScheduler::class.java)
        val allowed = cfg.optBoolean("syncEnabled", true) && DeviceSync.folderAccessAllowed
        // A job is wanted only when some enabled peer has a scheduled folder with a remote id and
        // a positive effective interval, and sync and folder access are both allowed.
        val desired = SyncPeers.views(cfg).any { peer ->
                SyncPeerControl.enabled(peer) &&
                SyncFolders.list(peer).any {
                    scheduledFolder(peer, it) && it.remoteId.isNotBlank() && effective(cfg, it) > 0
                }
            } && allowed
        // A running job is left alone; only an idle job is cancelled or scheduled.
        when {
            !desired && !SyncScheduleJobService.running -> scheduler.cancel(JOB_ID)
            !desired -> Unit
            // A pending job is kept, not replaced; a failed schedule throws, which runSyncSafely
            // logs when this ran on the worker.
            SyncScheduleJobService.running || scheduler.getPendingJob(JOB_ID) != null -> Unit
            scheduler.schedule(job(c)) != JobScheduler.RESULT_SUCCESS ->
                error("Android could not schedule sync")
        }
    }

    // Refreshes the schedule on the worker thread, logging failures instead of throwing.
    private fun runSyncSafely(c: Context) {
        try {
            sync(c)
        } catch (exception: Throwable) {
            SyncDiagnostics.event("schedule.refresh_failed", error = exception)
        }
    }
}
