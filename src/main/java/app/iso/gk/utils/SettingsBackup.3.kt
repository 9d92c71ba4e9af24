package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SettingsBackup(
    private val app: Context,
    private val onCategoryResult: (Category, String) -> Unit
) {
    /**
     * Each constant's name is the key read from the manifest summary, so renaming one breaks
     * reading that summary.
     */
    enum class Category(val title: String) { SETTINGS("Settings and layouts"), FAVORITES("Favorites and collections"), PINS("Media and album pins"), STARS("Starred split views"), AUTOMATION("Auto-organize rules"), DUPLICATES("Saved duplicate scans and history"), FINGERPRINTS("Fingerprint cache (can be large)"), NOTES("Notes and attachments"), TODOS("To-do lists, attachments and reminders"), VOICE("Voice recordings") }

    /**
     * The staged data, whether passed in or gathered here, is always discarded once saving ends.
     * If prepared is given, it must cover exactly the same categories.
     */
    private suspend fun saveAdmitted(uri: Uri, categories: Set<Category>, prepared: Staged?, createNew: Boolean = false): String = withContext(Dispatchers.IO) {
        report("Preparing backup")
        val staged = prepared ?: capture(categories, reportCategories = true)
        require(staged.categories == categories) { "Review the selected backup options again" }
        val staging = staged.directory
        val manifest = JSONObject(File(staging, "manifest.json").readText())
        val summary = manifest.getJSONObject("summary")
        categories.forEach { category -> onCategoryResult(category, summary.getString(category.name) + " · Gathered; saving pending") }
        report("Writing backup file")
        // The blocking copy and open callbacks cannot suspend, so they check this captured context
        // to stop promptly on cancellation.
        val context = currentCoroutineContext()
        var created: BackupCreatedDocument? = null
        try {
            try {
                if (createNew) {
                    // A millisecond timestamp keeps repeated backups in one folder from sharing a
                    // name.
                    created = BackupCreatedDocument.create(app, uri, "obvoTo-${System.currentTimeMillis()}.obvoto") { context.ensureActive() }
                }
                val target = created?.uri ?: uri
                val output = if (created != null) {
                    context.ensureActive()
                    created.openOutput()
                } else if (uri.scheme == "file") BackupIO.createOutput(File(requireNotNull(uri.path))) { context.ensureActive() } else BackupDocumentExport.openEmptyDocument({ app.contentResolver.openInputStream(uri) }, { app.contentResolver.openOutputStream(uri, "wt") }) { context.ensureActive() }
                // The reference index database and its side files are left out of the archive.
                output.use { file -> ZipOutputStream(requireNotNull(file) { "Cannot write this location" }).use { zip -> staging.walkTopDown().filter { it.isFile && it.name != "reference-index.db" && !it.name.startsWith("reference-index.db-") }.forEach { source -> zip.putNextEntry(ZipEntry(source.relativeTo(staging).invariantSeparatorsPath)); source.inputStream().use { input -> BackupIO.copy(input, zip) { context.ensureActive() } }; zip.closeEntry() } } }
                report("Checking saved backup")
                // Reads the saved document back and compares its manifest with the gathered one.
                val verified: Staged
                // Cancellation is rethrown before the general handler so it is not reported as a
                // failed check.
                try {
                    verified = stageDocument(target, created)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    categories.forEach { category -> onCategoryResult(category, "Saved; verification failed") }
                    throw IllegalStateException("Backup verification failed. Do not rely on this export for recovery. An incomplete file may remain at the selected location; review it and save a new backup. ${e.message.orEmpty()}", e)
                }
                try {
                    val gathered = File(staging, "manifest.json").readText()
                    // Manifests are compared as exact text, so any difference, even in formatting,
                    // fails the check.
                    check(File(verified.directory, "manifest.json").readText() == gathered) { "Saved backup does not match the gathered data" }
                    val verifiedSummary = JSONObject(gathered).getJSONObject("summary")
                    categories.forEach { category -> onCategoryResult(category, verifiedSummary.getString(category.name) + " · Saved and verified") }
                } finally { verified.discard() }
                // The created document is marked verified only after its manifest matched.
                created?.verified()
                "Backup saved and verified. All selected options passed the saved-file checksum check."
            } catch (e: CancellationException) { throw e } catch (e: Exception) { throw (created?.let { current -> IOException("Backup not verified. An incomplete file may remain in the chosen folder (${current.uri}). Keep your previous backup and save a new one. ${e.message.orEmpty()}", e) } ?: e) }
        } finally { staged.discard() }
    }

    /**
     * The category set passed here must be passed unchanged when saving, or the save is rejected.
     */
    suspend fun capture(categories: Set<Category>, reportCategories: Boolean = false): Staged = withAdmission { withContext(Dispatchers.IO) { gatherStaged(categories, reportCategories) } }

}
