/*
 * Runs backup, restore, daily backup and a move into a new album from the app's start, on real
 * files under the test storage. StorageDocuments answers the document and tree uris that the
 * system picker hands back. It maps each document id, by the text after its colon, to a path under
 * storage, so the app's reads, writes and folder creation touch real files. It must be installed
 * before the app resolves any such uri. TransferJobsTest then taps through the screens, and pick
 * feeds each picker the uri the user would choose. The tests wait on files, preferences and job
 * state, and the backup test runs the scheduled job service twice by hand.
 */
package app.iso.gk.transfer

import android.app.Activity
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.database.Cursor
import android.database.MatrixCursor
import android.os.Bundle
import android.view.View
import app.iso.gk.R
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.FromStart.type
import androidx.fragment.app.DialogFragment
import app.iso.gk.main.FromStart.shownFragment
import app.iso.gk.main.TestMediaStore
import app.iso.gk.offcanvas.holdTile
import app.iso.gk.ui.album.AlbumInfoFragment
import app.iso.gk.ui.BackupRestoreActivity
import app.iso.gk.ui.offcanvas.SettingsOffCanvas
import app.iso.gk.utils.BackupScheduleJobService
import app.iso.gk.utils.TransferProgress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The external-storage documents provider as the system picker's answers reach the app: "primary:path" under storage. */
class StorageDocuments : ContentProvider() {
    override fun onCreate() = true
    /**
     * The mode string is parsed as a real provider would parse it, so
     * "primary:Download/data.obvoto" opens storage/Download/data.obvoto for reading or writing.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(storage, DocumentsContract.getDocumentId(uri).substringAfter(':')), ParcelFileDescriptor.parseMode(mode))
    /** A document's (or, for ".../children", each child's) columns, as DocumentFile reads them. */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor {
        val id = DocumentsContract.getDocumentId(uri)
        val file = file(id)
        // For a children uri of "primary:Backups", the child "x.obvoto" gets the id
        // "primary:Backups/x.obvoto". For a root id "primary:", the joined "primary:/x" is folded
        // to "primary:x". A missing file or a plain file lists no children.
        val rows = if (uri.lastPathSegment == "children") file.list().orEmpty().map { "$id/$it".replace(":/", ":") } else listOf(id)
        // The cursor carries exactly the projection asked for, so the projection must not be null.
        // Any column not handled below is answered with null.
        return MatrixCursor(p).apply {
            rows.forEach { row ->
                val f = file(row)
                addRow(p!!.map { column ->
                    when (column) {
                        Document.COLUMN_DOCUMENT_ID -> row
                        Document.COLUMN_DISPLAY_NAME -> f.name
                        Document.COLUMN_MIME_TYPE -> if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
                        // Every row claims both create and write support, files and folders alike,
                        // so any picked folder is treated as writable.
                        Document.COLUMN_FLAGS -> Document.FLAG_DIR_SUPPORTS_CREATE or Document.FLAG_SUPPORTS_WRITE
                        else -> null
                    }
                })
            }
        }
    }
    /** DocumentsContract.createDocument: a folder (or an empty file) under the parent document. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Only document creation is served; every other method gets null.
        if (method != "android:createDocument") return null
        val parent = extras!!.getParcelable<Uri>(DocumentsContract.EXTRA_URI)!!
        // Parent "primary:Backups" and name "x.obvoto" give "primary:Backups/x.obvoto". A trailing
        // slash on the parent id is dropped first so no double slash forms.
        val id = DocumentsContract.getDocumentId(parent).trimEnd('/') + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME)
        // Folders are made together with their missing parents. Files are created empty, and an
        // existing file is left as it is.
        file(id).apply { if (extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR) mkdirs() else createNewFile() }
        // The new document's uri is built under the parent's tree, so the app keeps resolving it
        // through the same tree.
        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id)) }
    }
    /**
     * Everything before the first colon is ignored, so every root name maps to the same storage
     * folder.
     */
    private fun file(id: String) = File(storage, id.substringAfter(':'))
    override fun getType(uri: Uri) = "application/octet-stream"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        /**
         * This is the authority of Android's external-storage documents provider, so uris built by
         * the tests match those the picker returns.
         */
        const val AUTHORITY = "com.android.externalstorage.documents"
        fun install() = Robolectric.setupContentProvider(StorageDocuments::class.java, AUTHORITY)
    }
}

/**
 * MediaScanShadow is installed so the media scans the app requests get answers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [MediaScanShadow::class])
class TransferJobsTest {
    /** Gives the picker [activity] opened last the answer the user chose in it. */
    private fun pick(activity: Activity, uri: Uri) {
        // Waits until the app starts an activity for a result, then answers that same intent with
        // RESULT_OK and the chosen uri. Idling lets the app's result callback run before the test
        // goes on.
        val request = await { shadowOf(activity).nextStartedActivityForResult }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        FromStart.idle()
    }

    @Test
    fun backupIsRestoredAndTheDailyBackupReplacesItsFile() {
        StorageDocuments.install()
        val main = FromStart.start()
        main.tap("Settings")
        // The settings panel is found by its fragment tag once it has been added; its settings
        // button opens the list that holds "Backup & restore".
        await { main.supportFragmentManager.findFragmentByTag("settings") as? SettingsOffCanvas }.requireView().findViewById<View>(R.id.btnSettings).performClick()
        main.tap("Backup & restore")
        // The backup screen is a separate activity, taken from what main started.
        val screen = FromStart.next(main, BackupRestoreActivity::class.java)
        val prefs = main.getSharedPreferences("files_ui", 0)
        // A marker preference is written before the backup and changed after it, so its value
        // shows whether the restore brought the saved state back.
        prefs.edit().putString("probe", "saved").commit()

        val document = DocumentsContract.buildDocumentUri(StorageDocuments.AUTHORITY, "primary:Download/data.obvoto")
        screen.tap("Back up to a file")
        // The picker creates the empty document it hands back.
        File(storage, "Download/data.obvoto").apply { parentFile!!.mkdirs() }.createNewFile()
        pick(screen, document)
        // The backup and the restore run in the background, slowly on a loaded machine: each gets a minute.
        await(1200) { screen.onScreen().keys.takeIf { "Restore from a file" in it && File(storage, "Download/data.obvoto").length() > 0 } }
        prefs.edit().putString("probe", "changed").commit()
        screen.tap("Restore from a file")
        pick(screen, document)
        await { screen.onScreen()["Restore this backup"] }()
        // The restore counts as done once the marker reads "saved" again.
        await(1200) { prefs.getString("probe", null).takeIf { it == "saved" } }

        // The daily backup: a folder, the switch, and replacing the previous file.
        screen.tap("Backup folder")
        File(storage, "Backups").mkdirs()
        // A tree uri, so the daily backup lists and creates its files through query and call
        // above.
        pick(screen, DocumentsContract.buildTreeDocumentUri(StorageDocuments.AUTHORITY, "primary:Backups"))
        screen.tap("Daily automatic backup")
        screen.tap("Replace the previous automatic backup")
        val scheduler = screen.getSystemService(JobScheduler::class.java)
        // The two switches must have scheduled the job under this id; if no job is pending, the
        // test stops with this message.
        val job = checkNotNull(scheduler.getPendingJob(4216)) { "no daily backup was scheduled" }
        val written = (1..2).map {
            val service = Robolectric.buildService(BackupScheduleJobService::class.java).create().get()
            // JobParameters is built reflectively from its constructor with the most parameters.
            // Each int parameter gets the job's id, each boolean gets false, and every other
            // parameter gets null.
            val params = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.let { c ->
                c.isAccessible = true
                c.newInstance(*c.parameterTypes.map { t -> when (t) { Int::class.java -> job.id; Boolean::class.java -> false; else -> null } }.toTypedArray<Any?>())
            } as JobParameters
            service.onStartJob(params)
            // Each run must leave exactly one visible backup file and report the job finished.
            // Names starting with a dot are left out, and each run's file list is kept.
            await { File(storage, "Backups").list()?.filter { it.endsWith(".obvoto") && !it.startsWith(".") }?.takeIf { it.size == 1 && shadowOf(service).isJobFinished } }
        }
        assertEquals(1, File(storage, "Backups").list()!!.count { it.endsWith(".obvoto") })
        // One file after two runs, named differently from the first, shows that the second run
        // replaced the first file instead of adding another.
        assertNotEquals(written[0], written[1])
    }

    /** Albums -> 'Camera' -> hold a photo -> 'Move' -> create album "Holiday" in Pictures; the photo moves into it. */
    @Test
    fun newAlbumIsCreatedAndThePendingPhotoMovesIntoIt() {
        StorageDocuments.install()
        val source = File(storage, "DCIM/Camera/a.jpg")
        val main = FromStart.start { add(source, TestMediaStore.IMAGE, "image/jpeg") }
        await { main.onScreen()["Camera"] }()
        holdTile(main.shownFragment<AlbumInfoFragment>())
        main.tap("Move")
        // The destination sheet hosts its list in a child fragment, and the create-album button
        // lives in that fragment's view.
        val sheet = await { main.supportFragmentManager.findFragmentByTag("albums_destination_sheet") as? DialogFragment }
        await { sheet.childFragmentManager.fragments.firstOrNull()?.view?.findViewById<View>(R.id.btnCreateAlbum) }.performClick()
        FromStart.idle()
        main.type("Holiday")
        // Choosing the location opens the folder picker, which pick answers below.
        main.tap(main.getString(R.string.choose_location))
        // The user picks Pictures, a folder that is there.
        File(storage, "Pictures").mkdirs()
        // The tree maps straight to storage/Pictures, so that folder is created before it is
        // picked.
        pick(main, DocumentsContract.buildTreeDocumentUri(StorageDocuments.AUTHORITY, "primary:Pictures"))
        val consent = await { shadowOf(main).lastIntentSenderRequest }
        // The system's request to change the photo is allowed, as the user would allow it.
        main.activityResultRegistry.dispatchResult(consent.requestCode, Activity.RESULT_OK, null)
        await { File(storage, "Pictures/Holiday/a.jpg").takeIf { it.isFile && !source.exists() } }
        // The move ends once the media is reindexed; the next test in this JVM must not meet it still running.
        await(1200) { TransferProgress.state.value?.takeIf { it.done } }
    }
}
