/*
 * Keeps one persisted periodic JobScheduler entry for AutoOrganizeJobService in step with the
 * stored interval, the store's enabled flag, its rules and the release capability. setMinutes
 * stores a choice and calls sync; sync moves to a single worker thread when called on the main
 * thread, then schedules or cancels the job.
 */
package app.iso.gk.utils

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import app.iso.gk.release.ReleaseCapabilities
import java.util.concurrent.Executors

/** Durable interval selected by the automatic-organizer option. */
object AutoOrganizeSchedule {
    const val JOB_ID = 74_021
    // Avoid synchronous JobScheduler/SharedPreferences work on the user's UI thread.
    private val worker = Executors.newSingleThreadExecutor()

    fun minutes(c: Context): Int = c.getSharedPreferences("auto_organize", Context.MODE_PRIVATE)
        .getInt("interval_minutes", 15)

    fun setMinutes(c: Context, minutes: Int) {
        // Any other value throws IllegalArgumentException before anything is stored.
        require(minutes in listOf(0, 15, 30, 60))
        // A capability-denied release cannot enable automatic organization.
        if (minutes != 0 && !ReleaseCapabilities.automaticOrganizerAllowed) {
            // The denied value is not stored; sync then cancels the job because its capability
            // check fails too.
            sync(c); return
        }
        c.getSharedPreferences("auto_organize", Context.MODE_PRIVATE).edit()
            .putInt("interval_minutes", minutes).apply()
        sync(c)
    }

    fun sync(c: Context) {
        // Move SharedPreferences/JobScheduler work off the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            val app = c.applicationContext
            // The single thread runs queued syncs in call order; failures are reported, not thrown
            // to the caller.
            worker.execute {
                try { sync(app) } catch (t: Throwable) {
                    AppDiagnostics.report("organizer.schedule", t)
                }
            }
            return
        }
        val scheduler = c.getSystemService(JobScheduler::class.java)
        val minutes = minutes(c)
        if (AutoOrganizeStore.enabled(c) &&
            ReleaseCapabilities.automaticOrganizerAllowed &&
            minutes != 0 &&
            AutoOrganizeStore.rules(c).any { it.enabled }) {
            // For example, 30 minutes gives 1,800,000 ms.
            val interval = minutes * 60_000L
            val pending = scheduler.getPendingJob(JOB_ID)
            // Skipping an unchanged job keeps its current period instead of restarting it on every
            // sync.
            if (pending?.intervalMillis == interval) return
            scheduler.schedule(JobInfo.Builder(JOB_ID, ComponentName(c, AutoOrganizeJobService::class.java))
                .setPeriodic(interval).setPersisted(true).build())
        } else scheduler.cancel(JOB_ID)
    }
}
