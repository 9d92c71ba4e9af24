/*
 * Stores the scheduled-backup settings in private SharedPreferences and turns them into one
 * persisted JobScheduler job that runs BackupScheduleJobService daily. schedule cancels that job
 * when scheduling is off or no folder is set. persistStatus and lastResult read and write the same
 * status keys, tagged with statusOwner.
 */
package app.iso.gk.utils

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object BackupSchedule {
    internal const val JOB = 4216
    /**
     * Random for each process start; it is passed to ScheduledBackupStatus.display together with
     * the stored owner.
     */
    internal val statusOwner = UUID.randomUUID().toString()
    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("backup_schedule", 0)
    fun enabled(c: Context): Boolean = prefs(c).getBoolean("enabled", false)
    fun folder(c: Context): String = prefs(c).getString("folder", "").orEmpty()
    fun days(c: Context): Int = prefs(c).getInt("days", 5).coerceIn(1, 365)
    fun replace(c: Context): Boolean = prefs(c).getBoolean("replace", false)
    /**
     * Minutes after midnight, kept in the range 0 to 1439; the default 120 is 02:00.
     */
    fun minutes(c: Context): Int = prefs(c).getInt("minutes", 120).coerceIn(0, 1439)
    internal fun directory(c: Context): File {
        val destination = File(folder(c)).canonicalFile
        // Throws IllegalArgumentException when the folder is not a writable directory.
        require(destination.isDirectory && destination.canWrite()) { "Backup destination is unavailable" }
        return destination
    }
    fun lastResult(c: Context): String? {
        val values = prefs(c)
        val value = values.getString("lastResult", null) ?: return null
        return ScheduledBackupStatus.display(ScheduledBackupStatus.Entry(
            phase = values.getString("statusPhase", "").orEmpty(),
            owner = values.getString("statusOwner", "").orEmpty(),
            message = value), statusOwner)
    }
    internal suspend fun persistStatus(c: Context, entry: ScheduledBackupStatus.Entry) = withContext(Dispatchers.IO) {
        // commit writes synchronously and reports success, hence Dispatchers.IO and the check.
        check(prefs(c).edit()
            .putString("statusPhase", entry.phase)
            .putString("statusOwner", entry.owner)
            .putString("lastResult", entry.message)
            .commit()) { "Could not save scheduled backup status" }
    }
    fun schedule(c: Context, retry: Boolean = false, replaceExisting: Boolean = true) {
        val scheduler = c.getSystemService(JobScheduler::class.java)
        if (!enabled(c) || folder(c).isBlank()) { scheduler.cancel(JOB); return }
        // With replaceExisting false, a job that is already pending keeps its time.
        if (!replaceExisting && scheduler.getPendingJob(JOB) != null) return
        val now = System.currentTimeMillis()
        // For example, minutes 150 at 03:00 gives 02:30 today, which has passed, so 02:30
        // tomorrow.
        val time = Calendar.getInstance().apply { timeInMillis = now; set(Calendar.HOUR_OF_DAY, minutes(c) / 60); set(Calendar.MINUTE, minutes(c) % 60); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); if (timeInMillis <= now) add(Calendar.DAY_OF_MONTH, 1) }.timeInMillis
        val info = JobInfo.Builder(JOB, ComponentName(c, BackupScheduleJobService::class.java))
            .setMinimumLatency(if (retry) 15 * 60_000L else time - now).setPersisted(true).build()
        check(scheduler.schedule(info) == JobScheduler.RESULT_SUCCESS) { "Android could not schedule backup" }
    }
}
