package app.iso.gk.utils

import android.content.Context
import app.iso.gk.main.App
import app.iso.gk.notes.ToolSyncData
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncRunQueue
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Local recovery backups of app data, grouped by category. */
class SettingsBackup(appContext: Context) {
    private val appContext = appContext.applicationContext
    enum class Category(val title: String) {
        SETTINGS("Settings and layouts"),
        FAVORITES("Favorites and collections"),
        PINS("Media and album pins"),
        STARS("Starred split views"),
        AUTOMATION("Auto-organize rules"),
        DUPLICATES("Saved duplicate scans and history"),
        FINGERPRINTS("Fingerprint cache (can be large)"),
        NOTES("Notes and attachments"),
        TODOS("To-do lists, attachments and reminders"),
        VOICE("Voice recordings")
    }

    private suspend fun restoreAdmitted(staged: Staged, categories: Set<Category>, replace: Boolean): String {
        if (categories.any { ToolBackup.kinds.containsKey(it) }) {
            check(!ToolSyncData.hasOpenEditors) { "Close Notes and To-do editors before restoring tools" }
        }
        ToolBackup.validate(appContext, staged.directory, categories)
        check(!DeviceSync.isTransferring && !SyncRunQueue.active) { "Finish or stop sync before restoring" }
        require(categories.isNotEmpty() && staged.categories.containsAll(categories)) { "Select valid backup categories" }
        // Scan sessions are inspected on the main thread.
        val scansIdle = withContext(Dispatchers.Main) {
            appContext.applicationContext !is App || (!DuplicateScanSession.hasWork() &&
                DuplicateScanSession.all().none { !it.finished || it.model.state.value?.busy == true })
        }
        check(scansIdle) { "Finish or cancel running, paused, and queued scans before restoring" }
        if (appContext.applicationContext is App) {
            val progress = TransferProgress.state.value
            check(progress == null || progress.done) { "Close transfer progress before restoring" }
        }
        return withContext(Dispatchers.IO) {
            report("Saving recovery backup")
            // Read before anything is applied, so a failed tool restore can put the profile list
            // back exactly, or remove it if it was absent.
            val profiles = prefs("gallery_profiles").getString("profiles", null)
            // Favorites and pins are always captured as a pair, so rolling back either one puts
            // both back together.
            val captured = if (Category.FAVORITES in categories || Category.PINS in categories) {
                categories + setOf(Category.FAVORITES, Category.PINS)
            } else {
                categories
            }
            val recovery = capture(captured)
            try {
                val root = File(appContext.filesDir, "settings-restore-recovery")
                root.mkdirs()
                val pending = File(root, "pending-" + UUID.randomUUID())
                try {
                    val context = coroutineContext
                    // The copy checks for cancellation as it goes, so a cancelled restore stops
                    // before anything is applied.
                    BackupIO.copyTree(recovery.directory, pending, { context.ensureActive() })
                    // Keep the last recovery backup as "older" until the new one is published as "previous".
                    val previous = File(root, "previous")
                    val older = File(root, "older")
                    // Clears a leftover "older" from an earlier interrupted run so the rename
                    // below can succeed.
                    older.deleteRecursively()
                    check(!previous.exists() || previous.renameTo(older)) { "Could not retain the previous recovery backup" }
                    // If publishing fails, "older" is moved back to "previous" so the last
                    // recovery backup is not lost.
                    if (!pending.renameTo(previous)) {
                        check(!older.exists() || older.renameTo(previous)) { "Could not recover the previous backup" }
                        error("Could not publish recovery backup")
                    }
                    older.deleteRecursively()
                } finally {
                    // After a successful publish nothing remains here; otherwise this removes the
                    // partial copy.
                    pending.deleteRecursively()
                }
                try {
                    apply(staged, categories, replace, false)
                } catch (failure: Throwable) {
                    report("Recovering previous data")
                    runCatching {
                        // Rollback is non-cancellable so a cancelled caller cannot leave data half
                        // restored; its own error is attached to the original failure.
                        withContext(NonCancellable + Dispatchers.IO) { apply(recovery, captured, true, true) }
                    }.exceptionOrNull()?.let { failure.addSuppressed(it) }
                    if (categories.any { ToolBackup.kinds.containsKey(it) }) {
                        val editor = prefs("gallery_profiles").edit()
                        if (profiles == null) editor.remove("profiles") else editor.putString("profiles", profiles)
                        editor.commit()
                    }
                    throw failure
                }
            } finally {
                // The temporary capture is dropped either way; the published "previous" copy
                // stays.
                recovery.discard()
            }
        }
    }

}
