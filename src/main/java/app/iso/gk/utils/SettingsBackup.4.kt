package app.iso.gk.utils

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import app.iso.gk.database.GalleryDatabase
import app.iso.gk.model.MediaItemObj
import app.iso.gk.notes.NotesRepository
import app.iso.gk.ui.viewer.SplitViewBookmarks
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

class SettingsBackup(
    internal val app: Context,
    internal val db: GalleryDatabase,
    private val tools: () -> NotesRepository,
    private val catalog: () -> List<MediaItemObj>
) {

    private val preferenceFiles: Map<Category, List<String>>
    private val forbiddenSettings: Set<String>

    enum class Category(val title: String) {
        SETTINGS("Settings and layouts"), FAVORITES("Favorites and collections"), PINS("Media and album pins"), STARS("Starred split views"),
        AUTOMATION("Auto-organize rules"), DUPLICATES("Saved duplicate scans and history"), FINGERPRINTS("Fingerprint cache (can be large)"),
        NOTES("Notes and attachments"), TODOS("To-do lists, attachments and reminders"), VOICE("Voice recordings")
    }

    internal suspend fun captureAdmitted(categories: Set<Category>, reportCategories: Boolean): Staged {
        // Set only after the manifest is written, so any exception, including coroutine
        // cancellation, makes the finally block delete the half-built staging folder.
        var ready = false
        val root = directory()
        try {
            val summary = JSONObject()
            val preferences = JSONObject()
            preferenceFiles.filterKeys { it in categories }.values.flatten().forEach { name ->
                val values = JSONObject()
                prefs(name).all.forEach { (key, value) ->
                    if (name == "Settings" && key in forbiddenSettings) return@forEach
                    // Organizer rules pass through basicOrganizerRules before encoding. Every
                    // other value is encoded as stored.
                    values.put(key, encodeValue(if (name == "auto_organize" && key == "rules") basicOrganizerRules(value.toString()) else value))
                }
                preferences.put(name, values)
            }
            // Runs before preferences.json is written, so anything it puts into preferences is
            // saved with it. The album favorite count below reads from that object.
            AlbumMetadataBackup.export(app, preferences, Category.FAVORITES in categories, Category.PINS in categories)
            writeBackupText(File(root, "preferences.json"), preferences.toString())
            // The count adds up every file in the settings category. A file missing from
            // preferences counts as 0.
            if (Category.SETTINGS in categories) gathered(summary, reportCategories, this, Category.SETTINGS, "${preferenceFiles.getValue(Category.SETTINGS).sumOf { preferences.optJSONObject(it)?.length() ?: 0 }} preferences")
            if (Category.PINS in categories) gathered(summary, reportCategories, this, Category.PINS, "${arrayCount(preferences, "ordered_pins", "media")} media pins · ${arrayCount(preferences, "ordered_pins", "albums")} album pins")
            if (Category.STARS in categories) gathered(summary, reportCategories, this, Category.STARS, "${arrayCount(preferences, "viewer_saved_splits", "entries")} Starred pairs")
            if (Category.AUTOMATION in categories) gathered(summary, reportCategories, this, Category.AUTOMATION, "${arrayCount(preferences, "auto_organize", "rules")} rules")

            // Captured here because the output lambdas are not suspend functions; they check
            // cancellation through this context while writing.
            val context = coroutineContext
            // Left empty when favorites are not chosen, so the media list below adds no favorite
            // entries.
            val favorites = if (Category.FAVORITES in categories) db.favoriteDAO.all() else emptyList()
            if (Category.FAVORITES in categories) {
                BackupIO.output(File(root, "favorites.jsonl")) { context.ensureActive() }.bufferedWriter(Charsets.UTF_8).use { writer ->
                    favorites.forEach { writer.append(media(it).toString()).append('\n') }
                }
                val collections = db.favoriteCollectionDAO.all()
                writeBackupText(File(root, "collections.json"), JSONArray(collections.map {
                    JSONObject().put("id", it.id).put("name", it.name).put("normalizedName", it.normalizedName).put("createdAt", it.createdAt).put("collapsed", it.collapsed).put("sortOrder", it.sortOrder)
                }).toString())
                gathered(summary, reportCategories, this, Category.FAVORITES, "${favorites.size} media favorites · ${preferences.optJSONObject("album_favorites")?.optJSONObject("keys")?.optJSONArray("value")?.length() ?: 0} album favorites · ${collections.size} collections")
            }

            report("Gathering media references")
            // Written for every backup, whatever categories are chosen. The same item can appear
            // on several lines when it is in the catalog and is also a favorite, pin or split
            // entry.
            BackupIO.output(File(root, "media.jsonl")) { context.ensureActive() }.bufferedWriter(Charsets.UTF_8).use { writer ->
                catalog().forEach { writer.append(media(it).toString()).append('\n') }
                favorites.forEach { writer.append(media(it).toString()).append('\n') }
                if (Category.PINS in categories) PinStore.media(app).forEach { pin ->
                    fromUri(Uri.parse(pin))?.let { writer.append(media(it.copy(uri = Uri.parse(pin))).toString()).append('\n') }
                }
                SplitViewBookmarks.load(app).forEach { entry ->
                    listOf(entry.left, entry.right).forEach { writer.append(media(it).toString()).append('\n') }
                }
                // Hidden and excluded items are stored as MediaStore ids
                listOf("HiddenMediaIds", "ExcludedMediaIds").forEach { key ->
                    (prefs("Settings").getStringSet(key, emptySet()) ?: emptySet()).forEach { id ->
                        id.toLongOrNull()
                            ?.let { fromUri(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), it)) }
                            ?.let { writer.append(media(it).toString()).append('\n') }
                    }
                }
            }

            if (Category.DUPLICATES in categories) {
                // The category is passed only when per-category reporting is on.
                val scans = exportRows(File(root, "scans.jsonl"), DuplicateScanHistory.backupDatabase(app), listOf("scans", "files", "dismissed"), if (reportCategories) Category.DUPLICATES else null)
                val activity = exportRows(File(root, "duplicate-activity.jsonl"), DuplicateActivityHistory.backupDatabase(app), listOf("events"), if (reportCategories) Category.DUPLICATES else null)
                gathered(summary, reportCategories, this, Category.DUPLICATES, "${scans.getValue("scans")} scans · ${scans.getValue("files")} file records · ${activity.getValue("events")} history entries")
            }
            if (Category.FINGERPRINTS in categories) {
                val rows = exportRows(File(root, "fingerprints.jsonl"), DuplicateFingerprintCache.get(app).readableDatabase, listOf("prints"), if (reportCategories) Category.FINGERPRINTS else null)
                gathered(summary, reportCategories, this, Category.FINGERPRINTS, "${rows.getValue("prints")} fingerprints")
            }
            ToolBackup.kinds.keys.filter { it in categories }.forEach { category ->
                report("Gathering ${category.title}")
                gathered(summary, reportCategories, this, category, ToolBackup.capture(app, root, category, tools()))
            }

            // The manifest is left out because it is written afterwards and holds the checksums of
            // every other file.
            val entries = root.walkTopDown().filter { it.isFile && it.name != "manifest.json" }.toList()
            if (entries.size > 50031) throw IllegalArgumentException("Backup contains too many files")
            var totalBytes = 0L
            entries.forEach { totalBytes += it.length() }
            BackupFilePolicy.validate("media.jsonl", totalBytes)
            val checksums = JSONObject()
            entries.forEach { file ->
                BackupFilePolicy.validate(file.relativeTo(root).invariantSeparatorsPath, file.length())
                // 8388608 bytes is 8 × 1024 × 1024, so no single .json file may exceed 8 MiB.
                if (file.name.endsWith(".json") && file.length() > 8388608L) throw IllegalArgumentException("Backup metadata is too large")
                checksums.put(file.relativeTo(root).invariantSeparatorsPath, digest(file))
            }
            val created = System.currentTimeMillis()
            // Written last, after every file it checksums is complete.
            writeBackupText(File(root, "manifest.json"), JSONObject().put("format", "obvoTo.settings").put("version", 2).put("created", created).put("source", app.packageName).put("categories", JSONArray(categories.map { it.name })).put("checksums", checksums).put("summary", summary).toString())
            var manifestBytes = 0L
            // This total covers the whole folder, manifest included, so it is checked again after
            // the manifest is added.
            root.walkTopDown().filter { it.isFile }.forEach { manifestBytes += it.length() }
            BackupFilePolicy.validate("manifest.json", manifestBytes)
            return Staged(root, categories, created).also { ready = true }
        } finally {
            // Drop the partly written staging folder when gathering fails
            if (!ready) root.deleteRecursively()
        }
    }
}
