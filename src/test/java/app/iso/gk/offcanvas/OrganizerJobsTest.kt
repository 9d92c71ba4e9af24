package app.iso.gk.offcanvas

import android.app.Activity
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.os.SystemClock
import android.provider.MediaStore
import app.iso.gk.billing.ProAccess
import app.iso.gk.billing.ProStatus
import app.iso.gk.billing.verifiedGrant
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.ui.DuplicateHistoryActivity
import app.iso.gk.utils.AutoOrganizeActivity
import app.iso.gk.utils.AutoOrganizeJobService
import app.iso.gk.utils.AutoOrganizeSchedule
import app.iso.gk.utils.AutoOrganizeStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobService
import java.io.File

/** Auto-organize from its bottom-bar page: a rule is added, run now, then run by the periodic job. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [app.iso.gk.transfer.MediaScanShadow::class])
class OrganizerJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var store: TestMediaStore

    /** Where the MediaStore has the file [name] now: its path and folder. */
    private fun folderOf(name: String) = store.query(MediaStore.Files.getContentUri("external"), arrayOf("_data", "relative_path"),
        "_display_name = ?", arrayOf(name), null).use { it.moveToFirst(); "${it.getString(0)}|${it.getString(1)}" }

    /** The folder picker the editor starts answers with [path], as it does once the user picks an album. */
    private fun Activity.pick(path: String) {
        val asked = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra("app.iso.gk.SOURCE_PATH", path))
        FromStart.idle()
    }

    /** The job scheduler's call into the service, with the parameters of the scheduled job. */
    private fun runScheduledJob(): AutoOrganizeJobService {
        val constructor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
        var ints = 0
        val args = constructor.parameterTypes.map<Class<*>, Any?> { when (it) {
            Int::class.java -> if (ints++ == 0) AutoOrganizeSchedule.JOB_ID else 0
            Boolean::class.java -> false
            else -> null
        } }
        val service = Robolectric.buildService(AutoOrganizeJobService::class.java).create().get()
        assertTrue(service.onStartJob(constructor.newInstance(*args.toTypedArray()) as JobParameters))
        return service
    }

    @Test
    fun ruleIsAddedRunNowAndThenByThePeriodicJob() {
        // All files access, granted in Android settings.
        shadowOf(app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE")
        val activity = FromStart.start {
            store = this
            add(File(storage, "Download/receipt_march.jpg"), TestMediaStore.IMAGE, "image/jpeg")
            add(File(storage, "Download/holiday.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        }
        activity.longPress("Albums")
        activity.tap("Auto Organize")
        activity.tap("Save arrangement")
        activity.tap("Auto Organize")
        activity.tap("Add rule")
        activity.tap("Choose source folder")
        activity.pick(File(storage, "Download").path)
        activity.tap("Choose destination folder")
        activity.pick(File(storage, "Pictures/Receipts").path)
        activity.type("Filename keyword", "receipt")
        activity.tap("Save rule")
        assertEquals(listOf("receipt"), AutoOrganizeStore.rules(app).map { it.keyword })
        activity.tap("Run matching now")
        // The rule now also takes the files that were there before it.
        activity.tap("Move matches")
        await { folderOf("receipt_march.jpg").takeIf { "Pictures/Receipts" in it } }
        assertTrue(folderOf("holiday.jpg"), "Download/holiday.jpg" in folderOf("holiday.jpg"))
        // The manual run's second pass (4 s later) ends before a new file arrives.
        FromStart.idle(); FromStart.idle()
        await { AutoOrganizeActivity.summary().active.takeIf { !it } }
        // Paid (set by this test alone): the settings page schedules the periodic job.
        ProAccess.publish(verifiedGrant(ProStatus.ACTIVE, 86_400_000L, 0L, SystemClock.elapsedRealtime()))
        activity.tap("Settings")
        activity.tap("30 min")
        val scheduler = app.getSystemService(JobScheduler::class.java)!!
        assertEquals(30 * 60_000L, await { scheduler.getPendingJob(AutoOrganizeSchedule.JOB_ID) }.intervalMillis)
        store.add(File(storage, "Download/receipt_april.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        val service = runScheduledJob()
        await { Shadow.extract<ShadowJobService>(service).isJobFinished.takeIf { it } }
        assertTrue(folderOf("receipt_april.jpg"), "Pictures/Receipts" in folderOf("receipt_april.jpg"))
        // The organizer's history lists both moves by day; Undo puts the newest back.
        activity.tap("History")
        val history = FromStart.next(activity, DuplicateHistoryActivity::class.java)
        val moves = await { history.onScreen().keys.filter { it.startsWith("receipt_") }.takeIf { it.size == 2 } }
        assertEquals(listOf("receipt_april.jpg", "receipt_march.jpg"), moves.map { it.substringBefore('\n') })
        assertTrue(moves[0], moves[0].endsWith("Download → " + File(storage, "Pictures/Receipts").path))
        await { history.onScreen()["Undo"] }()
        await { folderOf("receipt_april.jpg").takeIf { "Download/receipt_april.jpg" in it } }
    }
}
