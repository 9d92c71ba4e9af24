package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class SettingsBackup(private val app: Context, private val onCategoryResult: (Category, String) -> Unit = { _, _ -> }) {

    enum class Category(val title: String) {
        SETTINGS("Settings and layouts"), FAVORITES("Favorites and collections"),
        PINS("Media and album pins"), STARS("Starred split views"),
        AUTOMATION("Auto-organize rules"), DUPLICATES("Saved duplicate scans and history"),
        FINGERPRINTS("Fingerprint cache (can be large)"), NOTES("Notes and attachments"),
        TODOS("To-do lists, attachments and reminders"), VOICE("Voice recordings")
    }

    suspend fun stage(uri: Uri): Staged = stageDocument(uri)

    // Extracts the archive into a staging directory and verifies every payload against the manifest checksums.
    private suspend fun stageDocument(uri: Uri, created: BackupCreatedDocument? = null): Staged = withContext(Dispatchers.IO) {
        val root = directory()
        try {
            report("Opening backup")
            var bytes = 0L
            val names = HashSet<String>()
            // A created document's verification stream wins over the uri, and a null stream fails
            // here.
            ZipInputStream(requireNotNull(created?.openVerification() ?: app.contentResolver.openInputStream(uri))).use { zip ->
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val entry = zip.nextEntry ?: break
                    // The name is checked before any file path is built from it.
                    BackupFilePolicy.validate(entry.name, 0L)
                    // A repeated name would overwrite a file already written from an earlier
                    // entry, so it is rejected.
                    if (!names.add(entry.name)) throw IllegalArgumentException("Duplicate backup entry")
                    if (names.size > 50032) throw IllegalArgumentException("Backup contains too many files")
                    val target = File(root, entry.name)
                    target.parentFile!!.mkdirs()
                    target.outputStream().use { out ->
                        val buffer = ByteArray(32 * 1024)
                        var size = 0L
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val read = zip.read(buffer)
                            if (read < 0) break
                            // Free space is checked before each chunk is written.
                            BackupStagingSpace.requireAvailable(root.usableSpace, read)
                            bytes += read
                            size += read
                            // The running total across all entries is checked on every chunk, not
                            // just per entry.
                            BackupFilePolicy.validate(entry.name, bytes)
                            // Each metadata file is capped at 8 × 1024 × 1024 = 8,388,608 bytes.
                            if (entry.name.endsWith(".json") && size > 8L * 1024 * 1024) throw IllegalArgumentException("Backup metadata is too large")
                            out.write(buffer, 0, read)
                        }
                    }
                    zip.closeEntry()
                }
            }
            val manifest = JSONObject(File(root, "manifest.json").readText())
            if (manifest.getString("format") != "obvoTo.settings" || manifest.getInt("version") !in 1..2) {
                throw IllegalArgumentException("Unsupported backup version")
            }
            val checksums = manifest.getJSONObject("checksums")
            // The checksum keys must match the archive entries exactly, minus the manifest, so an
            // extra or missing payload rejects the backup.
            if (checksums.keys().asSequence().toSet() != names - "manifest.json") {
                throw IllegalArgumentException("Backup contents do not match manifest")
            }
            val payloads = checksums.keys().asSequence().toList()
            report("Verifying backup", 0, payloads.size.toLong())
            payloads.forEachIndexed { index, file ->
                val actual = digest(File(root, file))
                if (actual != checksums.getString(file)) throw IllegalArgumentException("Backup checksum failed")
                report("Verifying backup", index + 1L, payloads.size.toLong())
            }
            // An unknown category name makes valueOf throw, which also triggers the cleanup below.
            val categories = manifest.getJSONArray("categories").let { list ->
                (0 until list.length()).map { index -> Category.valueOf(list.getString(index)) }.toSet()
            }
            Staged(root, categories, manifest.getLong("created"))
        } catch (error: Throwable) {
            // Any failure, including cancellation, removes the partial staging directory before
            // rethrowing, so no half-verified tree is left in the cache.
            root.deleteRecursively()
            throw error
        }
    }

    internal fun records(file: File): Sequence<JSONObject> = BackupRecords.read(file)

    private companion object {
        fun captureAdmittedGathered(
            categories: JSONObject,
            gathered: Boolean,
            backup: SettingsBackup,
            category: Category,
            note: String,
        ) {
            categories.put(category.name, note)
            // The note is always recorded, but the callback fires only for gathered categories.
            if (gathered) backup.onCategoryResult(category, "$note · Gathered; saving pending")
        }

        // A missing store, key or value counts as "[]", giving 0.
        fun captureAdmittedArrayCount(
            preferences: JSONObject,
            store: String,
            key: String,
        ): Int = JSONArray(preferences.optJSONObject(store)?.optJSONObject(key)?.optString("value", "[]") ?: "[]").length()
    }

    fun hasRecovery(): Boolean = File(app.filesDir, "settings-restore-recovery/previous/manifest.json").isFile

    suspend fun recovery(): Staged = withContext(Dispatchers.IO) {
        val source = File(app.filesDir, "settings-restore-recovery/previous")
        if (!source.isDirectory) throw IllegalArgumentException("No recovery backup available")
        val root = File(app.cacheDir, "settings-backup").apply { mkdirs() }.let { File(it, UUID.randomUUID().toString()) }
        // Captured so the non-suspending copy callback can still check for cancellation.
        val coroutine = currentCoroutineContext()
        try {
            BackupIO.copyTree(source, root, { coroutine.ensureActive() })
            val manifest = JSONObject(File(root, "manifest.json").readText())
            val categories = manifest.getJSONArray("categories").let { list ->
                (0 until list.length()).map { index -> Category.valueOf(list.getString(index)) }.toSet()
            }
            Staged(root, categories, manifest.getLong("created"))
        } catch (error: Throwable) {
            root.deleteRecursively()
            throw error
        }
    }

}
