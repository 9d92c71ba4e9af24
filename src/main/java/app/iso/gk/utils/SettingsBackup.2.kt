package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SettingsBackup(private val app: Context) {
    enum class Category(val title: String) {
        SETTINGS("Settings and layouts"), FAVORITES("Favorites and collections"),
        PINS("Media and album pins"), STARS("Starred split views"),
        AUTOMATION("Auto-organize rules"),
        DUPLICATES("Saved duplicate scans and history"),
        FINGERPRINTS("Fingerprint cache (can be large)"),
        NOTES("Notes and attachments"), TODOS("To-do lists, attachments and reminders"),
        VOICE("Voice recordings")
    }

    /** Runs [block] on the backup worker context. Acquires the backup operation unless
     * the caller already owns it; nested calls instead require the rename to be settled. */
    private suspend fun <T> withAdmission(block: suspend () -> T): T {
        val ownedHere = !BackupReadOnly.ownsOperation
        if (ownedHere) BackupReadOnly.acquire(app)
        else BackupReadOnly.requireSettledRename(app)
        return try {
            withContext(BackupReadOnly.workerContext()) { block() }
        } finally {
            // Release only a hold taken here, so a nested call never ends the caller's outer
            // operation.
            if (ownedHere) BackupReadOnly.release()
        }
    }

    /**
     * Staging runs on Dispatchers.IO without taking the backup operation; only save and
     * saveNewInFolder go through admission.
     */
    suspend fun prepare(categories: Set<Category>): Staged = withContext(Dispatchers.IO) {
        capture(categories, reportCategories = true)
    }
    fun backupSummary(staged: Staged): String {
        // Reads the summary from the staged manifest; getString throws if a staged category has no
        // entry, so staged.categories must match what was captured.
        val summary = JSONObject(File(staged.directory, "manifest.json").readText()).getJSONObject("summary")
        return staged.categories.joinToString("\n\n") {
            "${it.title}: ${summary.getString(it.name)}"
        }
    }
    suspend fun save(
        uri: Uri,
        categories: Set<Category>,
        prepared: Staged? = null
    ): String = withAdmission { saveAdmitted(uri, categories, prepared) }

    suspend fun saveNewInFolder(
        tree: Uri,
        categories: Set<Category>,
        prepared: Staged? = null
    ): String = withAdmission { saveAdmitted(tree, categories, prepared, true) }

}
