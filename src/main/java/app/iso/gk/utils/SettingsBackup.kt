/*
 * Builds, checks and restores app-data backups grouped by Category. capture gathers the selected
 * preference files, Room favorites, SQLite tables and tool data into a fresh cache staging folder
 * as JSON and JSON-lines files, then writes manifest.json with SHA-256 checksums and a
 * per-category summary. save zips that folder into a document and stages the written file again to
 * compare manifests. stage unpacks an archive into a Staged folder, which preview, auditReferences
 * and restore read through a Resolver that maps saved media records to media on this device.
 * restore first publishes a recovery copy of the affected categories, then applies the backup, and
 * on failure reapplies that copy in replace mode.
 */
package app.iso.gk.utils

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import app.iso.gk.database.GalleryDatabase
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.notes.NotesRepository
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.currentCoroutineContext
import android.content.ContentUris
import android.provider.MediaStore
import app.iso.gk.ui.viewer.SplitViewBookmarks
import java.util.zip.ZipInputStream
import android.text.format.Formatter
import java.util.HashSet
import java.util.LinkedHashMap
import app.iso.gk.notes.ToolSyncData
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncRunQueue
import kotlinx.coroutines.NonCancellable
import android.content.ContentValues
import androidx.room.withTransaction
import android.os.Environment
import androidx.documentfile.provider.DocumentFile
import java.io.Closeable
import java.io.FileNotFoundException
import android.app.Application
import app.iso.gk.model.FavoriteCollection


/** Local recovery backups of app data, grouped by category. */

private data class MediaItemRef(val id: Long?, val uri: String?, val name: String, val path: String)
/**
 * Media references grouped under one key, with a display name, a modification time and a sort
 * position.
 */
private data class FavoriteCard(
    val key: String,
    val name: String,
    val refs: List<MediaItemRef>,
    val modified: Long,
    val sort: Int
) {
    /**
     * Uses the first reference's id when that reference has one; otherwise falls back to the key's
     * hash. For example, with no refs and key "a" the id is 97.
     */
    val id: Long get() = refs.firstOrNull()?.id ?: key.hashCode().toLong()
}
private data class SavedCollection(val key: String, val name: String, val color: Int, var cards: String)

/**
 * progress receives free-text status lines, onProgress receives throttled BackupProgress values,
 * and onCategoryResult receives per-category status text. tools and catalog are read lazily.
 * catalog yields an empty list when the application context is not App or the library has no value
 * yet.
 */
class SettingsBackup(
    internal val app: Context,
    internal val db: GalleryDatabase,
    private val progress: (String) -> Unit = {},
    private val onProgress: (BackupProgress) -> Unit = {},
    private val onCategoryResult: (Category, String) -> Unit = { _, _ -> },
    private val tools: () -> NotesRepository = { NotesRepository.get(app) },
    private val catalog: () -> List<MediaItemObj> = {
        (app.applicationContext as? App)?.libraryViewModel?.mediaItems?.value.orEmpty()
    }
) {
    // title is only shown to users. name is what gets written into the manifest's categories array
    // and summary keys. stage and recovery turn those names back with Category.valueOf, so
    // renaming a constant makes older backups fail to open with IllegalArgumentException.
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

    // Throttle state shared by every report call on this instance: the time and stage of the last
    // update that was passed on.
    private var lastProgressAt = 0L
    private var lastProgressStage = ""

    // SharedPreferences file names that belong to each category.
    private val preferenceFiles = mapOf(
        Category.SETTINGS to listOf(
            "Settings", "gallery_profiles", "AppPreferences", "priority_sorting", "media_type_filters", "startup_tabs",
            "playback_controls", "viewer_playback", "viewer_playback_mode", "video_resume_positions", "media_indicators",
            "transfer-dialogs", "viewer_panel_sizes", "scan_priority", "thumbnail_cache", "viewer_tutorial",
            "album_cover_choices", "files_ui", "external_volume_colors", "duplicate_keeper",
            "sync_notifications", "cache_cleanup_totals"
        ),
        // Favorites, their collections and created albums.
        Category.FAVORITES to listOf("album_favorites", "favorite_collections_ui", "created_albums"),
        Category.PINS to listOf("ordered_pins"),
        Category.STARS to listOf("viewer_saved_splits"),
        Category.AUTOMATION to listOf("auto_organize"),
        Category.DUPLICATES to listOf("duplicate_done", "duplicate_seen")
    )

    // These keys in the "Settings" file are skipped on export. On replace they are neither removed
    // nor written, so they keep whatever value the device already has.
    private val forbiddenSettings = setOf(
        "SdCardTreeUri", "ExternalMediaTreeUris"
    )

    // Forwards an update only when the stage changed, completed is 0, completed reached total, or
    // at least 250 ms have passed since the last forwarded update; anything else is dropped. For
    // example, 5 of 10 in the same stage 100 ms after the last update is dropped, while 10 of 10
    // always goes through. When a category is given, the same label also goes to onCategoryResult.
    private fun report(
        stage: String,
        completed: Long = 0,
        total: Long? = null,
        category: Category? = null
    ) {
        val now = SystemClock.elapsedRealtime()
        if (stage != lastProgressStage || completed == 0L ||
            total?.let { completed == it } == true || now - lastProgressAt >= 250
        ) {
            lastProgressStage = stage
            lastProgressAt = now
            val status = BackupProgress(stage, completed, total)
            onProgress(status)
            category?.let { onCategoryResult(it, status.label()) }
        }
    }

    // Reads one JSON record per line from the file, reporting progress under the given stage.
    internal fun trackedRecords(file: File, stage: String): Sequence<JSONObject> = sequence {
        var count = 0L
        file.bufferedReader(Charsets.UTF_8).use { reader ->
            for (line in reader.lineSequence()) {
                if (line.isBlank()) continue
                count++
                report(stage, count)
                yield(JSONObject(line))
            }
        }
    }

    // Streams the file in 32 KiB chunks and checks for cancellation before each read. The result
    // is the SHA-256 digest as 64 lowercase hex characters, in the same form stageDocument
    // compares against the manifest.
    private suspend fun digest(file: File): String =
        FileInputStream(file).use { stream ->
            MessageDigest.getInstance("SHA-256").run {
                val buffer = ByteArray(32 * 1024)
                while (true) {
                    coroutineContext.ensureActive()
                    val read = stream.read(buffer)
                    if (read < 0) break
                    update(buffer, 0, read)
                }
                digest().joinToString("") { "%02x".format(it) }
            }
        }

    // The coroutine context is captured here so the callback passed to BackupIO can throw
    // CancellationException once this coroutine is cancelled.
    private suspend fun writeBackupText(file: File, text: String) {
        val context = coroutineContext
        BackupIO.output(file) { context.ensureActive() }
            .writer(Charsets.UTF_8).buffered().use { it.write(text) }
    }

    // SHA-256 of the string's UTF-8 bytes as lowercase hex. It is used for video resume-position
    // keys and for keys in the Resolver's unavailable set.
    private fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }

    // Writes every row of each table as one line of the form
    // {"table":name,"values":{column:value}}. It returns the row count per table in the order the
    // tables were given, so callers can use getValue on any table they passed. The optional
    // category only routes per-row progress to onCategoryResult.
    private suspend fun exportRows(
        file: File,
        database: SQLiteDatabase,
        tables: List<String>,
        category: Category? = null
    ): Map<String, Long> {
        val context = coroutineContext
        return BackupIO.output(file) { context.ensureActive() }
            .writer(Charsets.UTF_8).buffered().use { out ->
                val counts = linkedMapOf<String, Long>()
                // All tables are read inside one transaction.
                database.beginTransactionNonExclusive()
                try {
                    tables.forEach { table ->
                        database.rawQuery("SELECT * FROM $table", null).use { cursor ->
                            counts[table] = cursor.count.toLong()
                            // The total is reported at 0 before the first row, so the UI sees the
                            // table size at once even if the row updates are throttled.
                            report("Gathering $table", 0, cursor.count.toLong(), category)
                            while (cursor.moveToNext()) {
                                report(
                                    "Gathering $table",
                                    (cursor.position + 1).toLong(),
                                    cursor.count.toLong(),
                                    category
                                )
                                // Fires for rows at positions 0, 1000, 2000 and so on, so the
                                // first message for each table reads "0 records".
                                if (cursor.position % 1_000 == 0) {
                                    progress("Saving $table · ${cursor.position} records")
                                }
                                val values = JSONObject()
                                for (index in 0 until cursor.columnCount) {
                                    val name = cursor.getColumnName(index)
                                    // NULL becomes JSON null, INTEGER is kept as long and FLOAT as
                                    // double. Any other column type is read with getString.
                                    // restoreDuplicatesValues reverses this mapping on restore.
                                    values.put(name, when (cursor.getType(index)) {
                                        Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
                                        Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                                        Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
                                        else -> cursor.getString(index)
                                    })
                                }
                                out.append(
                                    JSONObject()
                                        .put("table", table)
                                        .put("values", values)
                                        .toString()
                                ).append('\n')
                            }
                        }
                    }
                    // Marked successful only after every table has been written; endTransaction in
                    // finally ends the read transaction on both paths.
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                counts
            }
    }

    // Reverses media(): it adds favoriteTime (0 when absent) and collection. A null collection id
    // is dropped by put, so it reads back as "", and a JSON null reads back as the text "null".
    // Both map to a null favoriteCollectionId.
    internal fun decode(json: JSONObject) = DuplicateScanCheckpoint.media(json).copy(
        timestampFavorite = json.optLong("favoriteTime"),
        favoriteCollectionId = json.optString("collection")
            .takeUnless { it.isBlank() || it == "null" }
    )

    // Each call makes a new random folder under cache/settings-backup, so separate captures and
    // stagings never share files.
    private fun directory(): File =
        File(app.cacheDir, "settings-backup/${UUID.randomUUID()}").also(File::mkdirs)

    private fun prefs(name: String) =
        app.getSharedPreferences(name, Context.MODE_PRIVATE)

    // Parses the saved rules array and keeps only the rules for which
    // LegacyOrganizerRulePolicy.isBasic is true. optInt and optString give 0 and "" when a field
    // is absent. The result is a JSON array string; encodeValue then tags it as "string", the same
    // way the preference stores it. For example, three rules of which one is basic give a
    // one-element array.
    private fun basicOrganizerRules(raw: String): String {
        val current = JSONArray(raw)
        return JSONArray().apply {
            for (index in 0 until current.length()) {
                val rule = current.getJSONObject(index)
                val legacySmartRule = LegacyOrganizerRulePolicy.isBasic(
                    rule.optInt("autoMatchLength"),
                    rule.optString("autoMatchProfile")
                )
                if (legacySmartRule) {
                    // Only basic rules are kept, without their match length and profile.
                    rule.remove("autoMatchLength")
                    rule.remove("autoMatchProfile")
                    put(rule)
                }
            }
        }.toString()
    }

    // Pairs with decode: adds the favorite time and collection id to the shared media JSON, so
    // favorites.jsonl and media.jsonl round-trip those two fields.
    private fun media(item: MediaItemObj) = DuplicateScanCheckpoint.media(item)
        .put("favoriteTime", item.timestampFavorite)
        .put("collection", item.favoriteCollectionId)

    // Tags each preference value with the type apply() uses to pick the editor call. Sets are
    // stored as JSON arrays. Strings, and any other value, are tagged "string".
    private fun encodeValue(value: Any?): JSONObject {
        return JSONObject()
            .put("type", when (value) {
                is Boolean -> "boolean"
                is Int -> "int"
                is Long -> "long"
                is Float -> "float"
                is Set<*> -> "set"
                else -> "string"
            })
            .put("value", if (value is Set<*>) JSONArray(value.toList()) else value)
    }

    /** Runs [block] on the backup worker context. Acquires the backup operation unless
     * the caller already owns it; nested calls instead require the rename to be settled. */
    private suspend fun <T> withAdmission(block: suspend () -> T): T {
        // Only the call that acquired the operation releases it in finally. A nested call, such as
        // restoreAdmitted calling capture, leaves the outer admission in place and only checks the
        // rename state.
        val ownedHere = !BackupReadOnly.ownsOperation
        if (ownedHere) BackupReadOnly.acquire(app)
        else BackupReadOnly.requireSettledRename(app)
        return try {
            withContext(BackupReadOnly.workerContext()) { block() }
        } finally {
            if (ownedHere) BackupReadOnly.release()
        }
    }

    // Captures with per-category reporting so the user can review summaries before saving. The
    // returned Staged belongs to the caller until it is passed to save, which discards it.
    suspend fun prepare(categories: Set<Category>): Staged = withContext(Dispatchers.IO) {
        capture(categories, reportCategories = true)
    }
    // Reads the summary text written by captureAdmitted. getString throws when a staged category
    // has no summary entry.
    fun backupSummary(staged: Staged): String {
        val summary = JSONObject(File(staged.directory, "manifest.json").readText()).getJSONObject("summary")
        return staged.categories.joinToString("\n\n") {
            "${it.title}: ${summary.getString(it.name)}"
        }
    }
    // Overwrites the document at uri. It runs under admission, so it cannot overlap another backup
    // or restore operation.
    suspend fun save(
        uri: Uri,
        categories: Set<Category>,
        prepared: Staged? = null
    ): String = withAdmission { saveAdmitted(uri, categories, prepared) }

    // Creates a new timestamp-named document inside the tree instead of writing over an existing
    // one.
    suspend fun saveNewInFolder(
        tree: Uri,
        categories: Set<Category>,
        prepared: Staged? = null
    ): String = withAdmission { saveAdmitted(tree, categories, prepared, true) }

    // Order of work: stage (or reuse the prepared staging), zip every staged file into the target,
    // read the written target back through stageDocument, and compare manifests. Only then is a
    // created document marked verified. The staging folder is deleted on every exit once the outer
    // try is reached.
    private suspend fun saveAdmitted(uri: Uri, categories: Set<Category>, prepared: Staged?, createNew: Boolean = false): String = withContext(Dispatchers.IO) {
        report("Preparing backup")
        val staged = prepared ?: capture(categories, reportCategories = true)
        // A prepared staging made for a different selection is rejected with
        // IllegalArgumentException instead of saving categories the user did not choose.
        require(staged.categories == categories) { "Review the selected backup options again" }
        val staging = staged.directory
        val manifest = JSONObject(File(staging, "manifest.json").readText())
        val summary = manifest.getJSONObject("summary")
        // Each category is marked as gathered but not yet saved before any byte is written, so a
        // failure during writing leaves that state visible.
        categories.forEach { category -> onCategoryResult(category, summary.getString(category.name) + " · Gathered; saving pending") }
        report("Writing backup file")
        val context = currentCoroutineContext()
        var created: BackupCreatedDocument? = null
        // The inner try turns failures into user-facing messages; the outer finally deletes the
        // staging folder whether saving succeeds or fails.
        try {
            try {
                if (createNew) {
                    created = BackupCreatedDocument.create(app, uri, "obvoTo-${System.currentTimeMillis()}.obvoto") { context.ensureActive() }
                }
                val target = created?.uri ?: uri
                // There are three ways to open the output: the newly created document, a plain
                // file opened through BackupIO.createOutput for file: URIs, or the existing
                // document opened with a reader and a "wt" (write and truncate) writer through
                // BackupDocumentExport.
                val output = if (created != null) {
                    context.ensureActive()
                    created.openOutput()
                } else if (uri.scheme == "file") BackupIO.createOutput(File(requireNotNull(uri.path))) { context.ensureActive() } else BackupDocumentExport.openEmptyDocument({ app.contentResolver.openInputStream(uri) }, { app.contentResolver.openOutputStream(uri, "wt") }) { context.ensureActive() }
                // The reference index database and its side files are left out of the archive.
                output.use { file -> ZipOutputStream(requireNotNull(file) { "Cannot write this location" }).use { zip -> staging.walkTopDown().filter { it.isFile && it.name != "reference-index.db" && !it.name.startsWith("reference-index.db-") }.forEach { source -> zip.putNextEntry(ZipEntry(source.relativeTo(staging).invariantSeparatorsPath)); source.inputStream().use { input -> BackupIO.copy(input, zip) { context.ensureActive() } }; zip.closeEntry() } } }
                report("Checking saved backup")
                // Reads the saved document back and compares its manifest with the gathered one.
                val verified: Staged
                // Cancellation is rethrown unchanged. Any other read-back failure is reported per
                // category and becomes an IllegalStateException that keeps the original as its
                // cause.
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
                    // stageDocument has already checked every payload against the checksums in the
                    // saved manifest. An identical manifest text therefore means the saved
                    // payloads match the gathered ones.
                    check(File(verified.directory, "manifest.json").readText() == gathered) { "Saved backup does not match the gathered data" }
                    val verifiedSummary = JSONObject(gathered).getJSONObject("summary")
                    categories.forEach { category -> onCategoryResult(category, verifiedSummary.getString(category.name) + " · Saved and verified") }
                } finally { verified.discard() }
                // Reached only after the manifest comparison succeeded, so a created document is
                // never marked verified after a failed check.
                created?.verified()
                "Backup saved and verified. All selected options passed the saved-file checksum check."
            } catch (e: CancellationException) { throw e } catch (e: Exception) { throw (created?.let { current -> IOException("Backup not verified. An incomplete file may remain in the chosen folder (${current.uri}). Keep your previous backup and save a new one. ${e.message.orEmpty()}", e) } ?: e) }
        } finally { staged.discard() }
    }

    // Runs under admission on the IO dispatcher and passes this instance to captureStaged.
    suspend fun capture(categories: Set<Category>, reportCategories: Boolean = false): Staged = withAdmission { withContext(Dispatchers.IO) { captureStaged(this@SettingsBackup, categories, reportCategories) } }

    // ready is set only as the Staged value is returned, so any exception or cancellation before
    // that point deletes the partial staging folder in finally.
    internal suspend fun captureAdmitted(categories: Set<Category>, reportCategories: Boolean): Staged {
        var ready = false
        val root = directory()
        try {
            val summary = JSONObject()
            val preferences = JSONObject()
            // Exports only the preference files of the selected categories. Each key becomes a
            // {type,value} object. The auto_organize "rules" value is first reduced to its basic
            // rules.
            preferenceFiles.filterKeys { it in categories }.values.flatten().forEach { name ->
                val values = JSONObject()
                prefs(name).all.forEach { (key, value) ->
                    if (name == "Settings" && key in forbiddenSettings) return@forEach
                    values.put(key, encodeValue(if (name == "auto_organize" && key == "rules") basicOrganizerRules(value.toString()) else value))
                }
                preferences.put(name, values)
            }
            // The same preferences object is given to AlbumMetadataBackup before it is written, so
            // anything added there ends up in preferences.json.
            AlbumMetadataBackup.export(app, preferences, Category.FAVORITES in categories, Category.PINS in categories)
            writeBackupText(File(root, "preferences.json"), preferences.toString())
            // Counts keys across all Settings files; a file that contributed no object counts as
            // 0.
            if (Category.SETTINGS in categories) gathered(summary, reportCategories, this, Category.SETTINGS, "${preferenceFiles.getValue(Category.SETTINGS).sumOf { preferences.optJSONObject(it)?.length() ?: 0 }} preferences")
            if (Category.PINS in categories) gathered(summary, reportCategories, this, Category.PINS, "${arrayCount(preferences, "ordered_pins", "media")} media pins · ${arrayCount(preferences, "ordered_pins", "albums")} album pins")
            if (Category.STARS in categories) gathered(summary, reportCategories, this, Category.STARS, "${arrayCount(preferences, "viewer_saved_splits", "entries")} Starred pairs")
            if (Category.AUTOMATION in categories) gathered(summary, reportCategories, this, Category.AUTOMATION, "${arrayCount(preferences, "auto_organize", "rules")} rules")

            val context = coroutineContext
            // Loaded once and reused below, so favorites also feed media.jsonl, where the Resolver
            // can match them.
            val favorites = if (Category.FAVORITES in categories) db.favoriteDAO.all() else emptyList()
            if (Category.FAVORITES in categories) {
                BackupIO.output(File(root, "favorites.jsonl")) { context.ensureActive() }.bufferedWriter(Charsets.UTF_8).use { writer ->
                    favorites.forEach { writer.append(media(it).toString()).append('\n') }
                }
                val collections = db.favoriteCollectionDAO.all()
                writeBackupText(File(root, "collections.json"), JSONArray(collections.map {
                    JSONObject().put("id", it.id).put("name", it.name).put("normalizedName", it.normalizedName).put("createdAt", it.createdAt).put("collapsed", it.collapsed).put("sortOrder", it.sortOrder)
                }).toString())
                // The album-favorite count reads the "keys" set, which encodeValue stored as a
                // JSON array under "value".
                gathered(summary, reportCategories, this, Category.FAVORITES, "${favorites.size} media favorites · ${preferences.optJSONObject("album_favorites")?.optJSONObject("keys")?.optJSONArray("value")?.length() ?: 0} album favorites · ${collections.size} collections")
            }

            report("Gathering media references")
            // media.jsonl is written for every capture, whatever the categories. It collects every
            // reference the Resolver may later need: the library catalog, favorites, pins (when
            // selected), both sides of every split-view bookmark, and hidden and excluded ids. The
            // same item can appear more than once; exact repeats collapse on the Resolver's (uri,
            // media) primary key.
            BackupIO.output(File(root, "media.jsonl")) { context.ensureActive() }.bufferedWriter(Charsets.UTF_8).use { writer ->
                catalog().forEach { writer.append(media(it).toString()).append('\n') }
                favorites.forEach { writer.append(media(it).toString()).append('\n') }
                // Each pin is looked up through MediaStore, and the found item is written with the
                // pin's own URI string, so a later byUri lookup on that pin finds this record.
                // Pins that no longer resolve are left out.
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
                // Progress is routed to the DUPLICATES row only when category reporting is on.
                val scans = exportRows(File(root, "scans.jsonl"), DuplicateScanHistory.backupDatabase(app), listOf("scans", "files", "dismissed"), if (reportCategories) Category.DUPLICATES else null)
                val activity = exportRows(File(root, "duplicate-activity.jsonl"), DuplicateActivityHistory.backupDatabase(app), listOf("events"), if (reportCategories) Category.DUPLICATES else null)
                gathered(summary, reportCategories, this, Category.DUPLICATES, "${scans.getValue("scans")} scans · ${scans.getValue("files")} file records · ${activity.getValue("events")} history entries")
            }
            if (Category.FINGERPRINTS in categories) {
                val rows = exportRows(File(root, "fingerprints.jsonl"), DuplicateFingerprintCache.get(app).readableDatabase, listOf("prints"), if (reportCategories) Category.FINGERPRINTS else null)
                gathered(summary, reportCategories, this, Category.FINGERPRINTS, "${rows.getValue("prints")} fingerprints")
            }
            // Each tool category adds its own files under root, and its returned text becomes the
            // summary entry.
            ToolBackup.kinds.keys.filter { it in categories }.forEach { category ->
                report("Gathering ${category.title}")
                gathered(summary, reportCategories, this, category, ToolBackup.capture(app, root, category, tools()))
            }

            // Collects payloads only. manifest.json is excluded here and added last, which is why
            // stageDocument allows one more entry (50032) than this limit (50031).
            val entries = root.walkTopDown().filter { it.isFile && it.name != "manifest.json" }.toList()
            if (entries.size > 50031) throw IllegalArgumentException("Backup contains too many files")
            var totalBytes = 0L
            entries.forEach { totalBytes += it.length() }
            // BackupFilePolicy is asked about the combined size of all payloads before any single
            // file is checked.
            BackupFilePolicy.validate("media.jsonl", totalBytes)
            val checksums = JSONObject()
            entries.forEach { file ->
                BackupFilePolicy.validate(file.relativeTo(root).invariantSeparatorsPath, file.length())
                // The same 8 MiB (8388608 bytes) per-file limit for .json files is applied again
                // when staging an archive.
                if (file.name.endsWith(".json") && file.length() > 8388608L) throw IllegalArgumentException("Backup metadata is too large")
                // Keys are forward-slash paths relative to root, the same strings used as zip
                // entry names by saveAdmitted.
                checksums.put(file.relativeTo(root).invariantSeparatorsPath, digest(file))
            }
            val created = System.currentTimeMillis()
            // Version 2 of the format; stageDocument accepts versions 1 and 2. The summary stores
            // one text per category, and the categories array lists enum names.
            writeBackupText(File(root, "manifest.json"), JSONObject().put("format", "obvoTo.settings").put("version", 2).put("created", created).put("source", app.packageName).put("categories", JSONArray(categories.map { it.name })).put("checksums", checksums).put("summary", summary).toString())
            var manifestBytes = 0L
            // This total now includes the manifest itself, so it covers everything the archive
            // will hold.
            root.walkTopDown().filter { it.isFile }.forEach { manifestBytes += it.length() }
            BackupFilePolicy.validate("manifest.json", manifestBytes)
            return Staged(root, categories, created).also { ready = true }
        } finally {
            // Drop the partly written staging folder when gathering fails
            if (!ready) root.deleteRecursively()
        }
    }

    suspend fun stage(uri: Uri): Staged = stageDocument(uri)

    // Extracts the archive into a staging directory and verifies every payload against the manifest checksums.
    private suspend fun stageDocument(uri: Uri, created: BackupCreatedDocument? = null): Staged = withContext(Dispatchers.IO) {
        // Any failure, including cancellation, deletes the partial staging folder before the error
        // propagates.
        val root = directory()
        try {
            report("Opening backup")
            var bytes = 0L
            val names = HashSet<String>()
            // When verifying a newly created document, its dedicated verification stream is read;
            // otherwise the URI is opened through the content resolver, and a null stream fails
            // requireNotNull.
            ZipInputStream(requireNotNull(created?.openVerification() ?: app.contentResolver.openInputStream(uri))).use { zip ->
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val entry = zip.nextEntry ?: break
                    // Each entry name goes through BackupFilePolicy before File(root, entry.name)
                    // is created from it. Repeated names and more than 50032 entries are rejected.
                    BackupFilePolicy.validate(entry.name, 0L)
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
                            // Free space in the staging folder is checked before each chunk is
                            // written.
                            BackupStagingSpace.requireAvailable(root.usableSpace, read)
                            bytes += read
                            size += read
                            // bytes is the running total over all entries, while size is for this
                            // entry only, so both the whole archive and each .json file stay
                            // within their limits.
                            BackupFilePolicy.validate(entry.name, bytes)
                            if (entry.name.endsWith(".json") && size > 8L * 1024 * 1024) throw IllegalArgumentException("Backup metadata is too large")
                            out.write(buffer, 0, read)
                        }
                    }
                    zip.closeEntry()
                }
            }
            val manifest = JSONObject(File(root, "manifest.json").readText())
            // The format string must match the one captureAdmitted writes, and versions outside
            // 1..2 are refused.
            if (manifest.getString("format") != "obvoTo.settings" || manifest.getInt("version") !in 1..2) {
                throw IllegalArgumentException("Unsupported backup version")
            }
            val checksums = manifest.getJSONObject("checksums")
            // The set of extracted names, minus the manifest, must equal the set of checksum keys.
            // This rejects extra files as well as missing ones.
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
            // Category.valueOf throws IllegalArgumentException for a name this build does not
            // define.
            val categories = manifest.getJSONArray("categories").let { list ->
                (0 until list.length()).map { index -> Category.valueOf(list.getString(index)) }.toSet()
            }
            Staged(root, categories, manifest.getLong("created"))
        } catch (error: Throwable) {
            root.deleteRecursively()
            throw error
        }
    }

    internal fun records(file: File): Sequence<JSONObject> = BackupRecords.read(file)

    private companion object {
        // Records the note under the category's name in the summary object. The user is told only
        // when category reporting was requested.
        fun gathered(
            categories: JSONObject,
            gathered: Boolean,
            backup: SettingsBackup,
            category: Category,
            note: String,
        ) {
            categories.put(category.name, note)
            if (gathered) backup.onCategoryResult(category, "$note · Gathered; saving pending")
        }

        // List preferences are stored as JSON-array strings under "value". For example,
        // "[\"a\",\"b\"]" counts as 2, and a missing file or key counts as 0.
        fun arrayCount(
            preferences: JSONObject,
            store: String,
            key: String,
        ): Int = JSONArray(preferences.optJSONObject(store)?.optJSONObject(key)?.optString("value", "[]") ?: "[]").length()
    }

    // True only once restoreAdmitted has published a complete recovery folder containing its
    // manifest.
    fun hasRecovery(): Boolean = File(app.filesDir, "settings-restore-recovery/previous/manifest.json").isFile

    // Copies the published recovery into a fresh cache folder, so the returned Staged can be used
    // and discarded without touching the published copy. The copy is deleted if anything fails.
    suspend fun recovery(): Staged = withContext(Dispatchers.IO) {
        val source = File(app.filesDir, "settings-restore-recovery/previous")
        if (!source.isDirectory) throw IllegalArgumentException("No recovery backup available")
        val root = File(app.cacheDir, "settings-backup").apply { mkdirs() }.let { File(it, UUID.randomUUID().toString()) }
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

    // Reads one MediaStore row by URI, using projection index 0 for the id, 2 for the path, 4 for
    // the media type and 3 for the size. Types 1 and 3 (MediaStore image and video) get their
    // media collection URI; other types get the Files URI. The folder is the parent of _data. A
    // missing row or any query error gives null.
    private fun fromUri(uri: Uri): MediaItemObj? {
        val p = arrayOf("_id","_display_name","_data","_size","media_type","mime_type","date_modified","duration","date_added")
        return runCatching { appContext.contentResolver.query(uri,p,null,null,null)?.use { if (!it.moveToFirst()) null else { val id=it.getLong(0); val type=it.getInt(4); val path=it.getString(2)?.let(::File)?.parent; MediaItemObj(id,ContentUris.withAppendedId(if(type==1||type==3) CursorUtils.getMediaContentUri(type) else MediaStore.Files.getContentUri("external"),id),it.getString(1),path?.substringAfterLast('/'),path,it.getLong(3),type,it.getString(5),it.getLong(7),it.getLong(8),it.getLong(6)) } } }.getOrNull()
    }

    // Read-only report for the user. Each section counts how many saved references resolve on this
    // device. Categories that were not selected add nothing, apart from the fixed closing lines.
    suspend fun preview(staged: Staged, categories: Set<Category>): String = withContext(Dispatchers.IO) {
        Resolver(staged).use { resolver ->
            val out = mutableListOf<String>()
            // Counts resolved favorites and distinct resolved URIs. For example, 10 saved records
            // of which 7 resolve to 5 distinct files give "7 matched · 3 unavailable" and "5
            // unique matched files · 10 saved entries".
            if (Category.FAVORITES in categories) { val favorites=HashSet<String>(); var total=0; var ok=0; trackedRecords(File(staged.directory,"favorites.jsonl"),"Checking favorites").forEach { total++; resolver.resolve(decode(it))?.let { record -> ok++; favorites.add(record.uri.toString()) } }; out.add("Favorites: $ok matched · ${total-ok} unavailable\n${favorites.size} unique matched files · $total saved entries") }
            val prefs=JSONObject(File(staged.directory,"preferences.json").readText())
            // Pins are matched by their saved URI string through byUri.
            if (Category.PINS in categories) { val pins=JSONArray(prefs.optJSONObject("ordered_pins")?.optJSONObject("media")?.optString("value","[]") ?: "[]"); var found=0; report("Checking pins",0L,pins.length().toLong()); for (i in 0 until pins.length()) { if (resolver.byUri(pins.getString(i)) != null) found++; report("Checking pins",i+1L,pins.length().toLong()) }; out.add("Pinned media: $found matched · ${pins.length()-found} unavailable") }
            if (Category.STARS in categories) {
                val saved=prefs.optJSONObject("viewer_saved_splits")
                val raw=JSONArray(saved?.optJSONObject("entries")?.optString("value","[]") ?: "[]")
                var found=0
                report("Checking Starred",0L,raw.length().toLong())
                // A split counts as matched only when both its left and its right side resolve.
                for(i in 0 until raw.length()){ val value=raw.getJSONObject(i); if(resolver.resolve(decode(value.getJSONObject("left")))!=null&&resolver.resolve(decode(value.getJSONObject("right")))!=null) found++
                    report("Checking Starred",i+1L,raw.length().toLong()) }
                out.add("Starred splits: $found matched · ${raw.length()-found} unavailable")
            }
            // Counts scans.jsonl lines by their table tag; dismissed rows are not counted.
            if (Category.DUPLICATES in categories) { var total=0; var files=0; trackedRecords(File(staged.directory,"scans.jsonl"),"Counting saved scan records").forEach { if(it.getString("table")=="scans") total++ else if(it.getString("table")=="files") files++ }; out.add("Saved scans: $total · $files file records. File availability is checked during restore.") }
            if (Category.FINGERPRINTS in categories) out.add("Fingerprint cache: ${Formatter.formatFileSize(appContext,File(staged.directory,"fingerprints.jsonl").length())}. Only unchanged file revisions are reused.")
            // Tool sections repeat the summary text captured at backup time; this method does not
            // check them against the device.
            out.addAll(ToolBackup.kinds.keys.filter { it in categories }.map { "${it.title}: ${JSONObject(File(staged.directory,"manifest.json").readText()).optJSONObject("summary")?.optString(it.name) ?: ""}" })
            out.add("Categories: ${categories.joinToString { it.title }}")
            out.add("Merge keeps existing tool records, favorites, pins and collections; selected settings are applied from the backup. Replace replaces only selected categories.")
            out.add("Auto-organize will remain off until reviewed. Folder permissions must be granted in this app.")
            out.joinToString("\n\n")
        }
    }

    // Explains why saved favorites and split sides do or do not resolve, by sorting each reference
    // into one outcome label and counting the labels. Nothing is written.
    suspend fun auditReferences(staged: Staged, categories: Set<Category>): String = withContext(Dispatchers.IO) {
        Resolver(staged).use { resolver ->
            val counts = LinkedHashMap<String, Int>()

            fun count(label: String) {
                counts[label] = (counts[label] ?: 0) + 1
            }

            // Checks are tried in order, and the first that applies decides the label: resolver
            // match, saved link still working, saved path still present, then a search for files
            // with the same name and size.
            fun inspect(item: MediaItemObj) {
                if (resolver.resolve(item) != null) {
                    count("Matched saved location")
                    return
                }
                val savedFile = item.folderPath?.let { File(it, item.nameRaw ?: item.name) }
                val linked = item.uri?.let { fromUri(it) }
                val linkedFile = linked?.folderPath?.let { File(it, linked.nameRaw ?: linked.name) }
                // The saved URI still points to an existing file whose length equals MediaStore's
                // size. The label then depends on whether name, size and media type also match the
                // saved record.
                if (linked != null && linkedFile != null && linkedFile.isFile && linkedFile.length() == linked.size) {
                    count(
                        if (linked.nameRaw == item.nameRaw && linked.size == item.size &&
                            linked.mediaType == item.mediaType
                        ) "Saved link works; location lookup did not match"
                        else "Saved link has a different name, size or media type"
                    )
                    return
                }
                if (savedFile != null && savedFile.isFile) {
                    count(
                        if (savedFile.length() == item.size) "Saved path exists with the same size, but was not matched"
                        else "File at saved path has a different size"
                    )
                    return
                }
                try {
                    var matches = 0
                    // Look for other indexed files with the same display name and size; two are enough to report.
                    if (!item.nameRaw.isNullOrBlank()) {
                        app.contentResolver.query(
                            MediaStore.Files.getContentUri("external"),
                            arrayOf("_data", "_size"),
                            "_display_name=? AND _size=?",
                            arrayOf(item.nameRaw, item.size.toString()),
                            null
                        )?.use { cursor ->
                            while (cursor.moveToNext() && matches < 2) {
                                val path = cursor.getString(0)
                                if (path != null && File(path).isFile && File(path).length() == item.size) {
                                    matches++
                                }
                            }
                        }
                    }
                    count(
                        when (matches) {
                            0 -> "Saved path and link not found or inaccessible"
                            1 -> "One file with the same name and size exists elsewhere (identity unverified)"
                            else -> "Multiple files have the same name and size (identity unverified)"
                        }
                    )
                } catch (e: SecurityException) {
                    count("Permission denied while checking possible locations")
                } catch (e: Exception) {
                    count("Media index lookup failed")
                }
            }

            if (Category.FAVORITES in categories) {
                for (record in trackedRecords(File(staged.directory, "favorites.jsonl"), "Checking unavailable favorites")) {
                    inspect(decode(record))
                }
            }
            if (Category.STARS in categories) {
                val splits = JSONArray(
                    JSONObject(File(staged.directory, "preferences.json").readText())
                        .optJSONObject("viewer_saved_splits")
                        ?.optJSONObject("entries")
                        ?.optString("value", "[]") ?: "[]"
                )
                // Each split contributes two steps. Split index 2, right side, reports step
                // 2*2+1+1 = 6.
                report("Checking Starred media", 0L, splits.length().toLong() * 2)
                for (i in 0 until splits.length()) {
                    listOf("left", "right").forEachIndexed { sideIndex, side ->
                        inspect(decode(splits.getJSONObject(i).getJSONObject(side)))
                        report("Checking Starred media", i * 2L + sideIndex + 1L, splits.length() * 2L)
                    }
                }
            }
            // counts is empty when neither category was selected or when no records were read.
            val summary = if (counts.isEmpty()) {
                "No favorites or Starred selected."
            } else {
                counts.entries.joinToString("\n\n") { (key, value) -> "$key: $value" }
            }
            "Favorites and Starred media references checked on this device. No data was changed.\n\n" +
                summary +
                "\n\nA same-name/size candidate is not proof of identity and is not imported automatically."
        }
    }

    suspend fun restore(staged: Staged, categories: Set<Category>, replace: Boolean): String =
        withAdmission { restoreAdmitted(staged, categories, replace) }

    private val appContext: Context get() = app.applicationContext
    // Checks run before any data is touched: open tool editors, tool payload validity, sync,
    // category selection, duplicate scans and transfer progress. Only then does it save a recovery
    // copy and apply the backup.
    private suspend fun restoreAdmitted(staged: Staged, categories: Set<Category>, replace: Boolean): String {
        if (categories.any { ToolBackup.kinds.containsKey(it) }) {
            check(!ToolSyncData.hasOpenEditors) { "Close Notes and To-do editors before restoring tools" }
        }
        ToolBackup.validate(appContext, staged.directory, categories)
        check(!DeviceSync.isTransferring && !SyncRunQueue.active) { "Finish or stop sync before restoring" }
        require(categories.isNotEmpty() && staged.categories.containsAll(categories)) { "Select valid backup categories" }
        // Read on the main dispatcher. When the application context is not App, scans count as
        // idle and the transfer check below is skipped.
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
            // Snapshot of the gallery profiles string, put back if a restore that includes tool
            // categories fails.
            val profiles = prefs("gallery_profiles").getString("profiles", null)
            // FAVORITES and PINS are captured together whenever either is restored; for example,
            // restoring only PINS captures both for rollback.
            val captured = if (Category.FAVORITES in categories || Category.PINS in categories) {
                categories + setOf(Category.FAVORITES, Category.PINS)
            } else {
                categories
            }
            // A nested capture inside the admission already held, so withAdmission checks the
            // rename state instead of acquiring.
            val recovery = capture(captured)
            try {
                val root = File(appContext.filesDir, "settings-restore-recovery")
                root.mkdirs()
                // The copy goes to a unique pending folder first. Then the existing "previous" is
                // renamed to "older", and pending is renamed to "previous". If that second rename
                // fails, "older" is renamed back so the earlier recovery survives, and the restore
                // stops.
                val pending = File(root, "pending-" + UUID.randomUUID())
                try {
                    val context = coroutineContext
                    BackupIO.copyTree(recovery.directory, pending, { context.ensureActive() })
                    // Keep the last recovery backup as "older" until the new one is published as "previous".
                    val previous = File(root, "previous")
                    val older = File(root, "older")
                    older.deleteRecursively()
                    check(!previous.exists() || previous.renameTo(older)) { "Could not retain the previous recovery backup" }
                    if (!pending.renameTo(previous)) {
                        check(!older.exists() || older.renameTo(previous)) { "Could not recover the previous backup" }
                        error("Could not publish recovery backup")
                    }
                    older.deleteRecursively()
                } finally {
                    // After a successful publish, pending no longer exists; this only removes a
                    // copy left behind by a failure.
                    pending.deleteRecursively()
                }
                try {
                    // rollback=false: media references are resolved against this device, and
                    // auto-organize rules are restored disabled.
                    apply(staged, categories, replace, false)
                } catch (failure: Throwable) {
                    report("Recovering previous data")
                    runCatching {
                        // The rollback reapplies the recovery in replace mode with rollback=true,
                        // so saved ids and URIs are used as they are. NonCancellable lets it run
                        // even when the failure was a cancellation. A rollback error is attached
                        // to the original failure as suppressed.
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
                // Only the temporary cache copy is deleted; the published recovery under filesDir
                // stays for later use.
                recovery.discard()
            }
        }
    }

    // Applies categories in a fixed order: favorites in one Room transaction, then preference
    // files (each committed on its own), album metadata, duplicates, fingerprints, tools, schedule
    // sync and UI refresh. A failure part way leaves the earlier steps applied. With rollback
    // true, references are kept as saved instead of being resolved.
    internal suspend fun apply(staged: Staged, categories: Set<Category>, replace: Boolean, rollback: Boolean): String {
        Resolver(staged).use { resolver ->
        if (Category.FAVORITES in categories) db.withTransaction {
            restoreFavorites(replace, this@SettingsBackup, staged, HashMap(), rollback, resolver)
        }
        report("Restoring settings, pins and Starred")
        val root = JSONObject(staged.directory.resolve("preferences.json").readText())
        // Duplicate preference files are left to restoreDuplicates, which rewrites their keys to
        // the new scan ids.
        for (file in preferenceFiles.filterKeys { it in categories }.values.flatten().filterNot { it == "duplicate_done" || it == "duplicate_seen" }) {
            val section = root.optJSONObject(file) ?: continue
            val saved = prefs(file)
            val editor = saved.edit()
            // Replace clears the file first, except for keys this loop never writes: the protected
            // Settings keys, album_favorites "keys" and ordered_pins "albums".
            if (replace) saved.all.keys.filter { file != "Settings" || it !in forbiddenSettings }
                .filterNot { file == "album_favorites" && it == "keys" }
                .filterNot { file == "ordered_pins" && it == "albums" }.forEach(editor::remove)
            val it = section.keys()
            while (it.hasNext()) {
                val key = it.next()
                if (file == "album_favorites" && key == "keys" || file == "ordered_pins" && key == "albums") continue
                if (file == "Settings" && key in forbiddenSettings) continue
                val entry = section.getJSONObject(key)
                var value = entry.get("value")
                var preferenceKey: String
                preferenceKey = key
                // A-B loop keys carry a media id. For example, "VideoAbLoop_42" becomes
                // "VideoAbLoop_97" when id 42 resolves to item 97. Entries whose id no longer
                // resolves are dropped.
                if (file == "Settings" && key.startsWith("VideoAbLoop_")) {
                    val oldId = key.removePrefix("VideoAbLoop_").toLongOrNull() ?: continue
                    val id = if (rollback) oldId else resolver.byId(oldId)?.id ?: continue
                    preferenceKey = "VideoAbLoop_$id"
                }
                // Resume keys are hashes of a media URI. byResume finds the saved record with that
                // hash, and the new key is the hash of the resolved item's URI. Unresolved entries
                // are skipped.
                if (file == "video_resume_positions" && !rollback) {
                    preferenceKey = resolver.byResume(key)?.uri?.let { hash(it.toString()) } ?: continue
                }
                // Set values come back as JSON arrays of id strings. Each is mapped to the current
                // id, and ids that do not resolve are dropped.
                if (file == "Settings" && key in setOf("HiddenMediaIds", "ExcludedMediaIds")) {
                    val old = value as JSONArray
                    value = JSONArray((0 until old.length()).mapNotNull {
                        val oldId = old.getString(it).toLongOrNull() ?: return@mapNotNull null
                        (if (rollback) oldId else resolver.byId(oldId)?.id ?: return@mapNotNull null).toString()
                    })
                }
                // Pin lists are JSON-array strings of URIs; outside rollback each is replaced by
                // its resolved URI, and unresolved pins are dropped.
                if (file == "ordered_pins" && key in setOf("media", "media_with_recycled")) {
                    val old = JSONArray(value.toString())
                    value = JSONArray((0 until old.length()).mapNotNull { i ->
                        if (rollback) old.getString(i) else resolver.byUri(old.getString(i))?.uri?.toString()
                    })
                }
                if (file == "viewer_saved_splits" && key == "entries") {
                    val old = JSONArray(value.toString())
                    value = JSONArray().also { output ->
                        for (i in 0 until old.length()) old.getJSONObject(i).let { row ->
                            val left = resolveUnlessReplace(rollback, resolver, decode(row.getJSONObject("left"))) ?: return@let
                            val right = resolveUnlessReplace(rollback, resolver, decode(row.getJSONObject("right"))) ?: return@let
                            output.put(
                                JSONObject().put("left", media(left)).put("right", media(right))
                                    .put("fraction", row.getDouble("fraction").coerceIn(.25, .75))
                                    .put("stacked", row.getBoolean("stacked"))
                            )
                        }
                        // When merging, keep saved splits whose pair and layout were not restored
                        if (!replace) {
                            // Existing splits are appended after the restored ones unless an entry
                            // with the same left URI, right URI and stacked flag is already
                            // present.
                            val current = JSONArray(saved.getString(preferenceKey, "[]"))
                            val seen = HashSet<String>()
                            for (i in 0 until output.length()) output.getJSONObject(i).let { row ->
                                seen.add(
                                    row.getJSONObject("left").getString("uri") + "|" +
                                        row.getJSONObject("right").getString("uri") + "|" + row.getBoolean("stacked")
                                )
                            }
                            for (i in 0 until current.length()) current.getJSONObject(i).let { row ->
                                if (seen.add(
                                        row.getJSONObject("left").getString("uri") + "|" +
                                            row.getJSONObject("right").getString("uri") + "|" + row.getBoolean("stacked")
                                    )
                                ) {
                                    output.put(row)
                                }
                            }
                        }
                    }.toString()
                }
                // Outside rollback, only the rules and interval_minutes keys of auto_organize are
                // restored; all other keys in that file are skipped.
                if (!rollback && file == "auto_organize" && preferenceKey != "rules" && preferenceKey != "interval_minutes") continue
                // Rules merge by id in a linked map. When merging, existing basic rules come
                // first, and a backup rule with the same id overwrites the value in place.
                // Non-basic rules from either side are dropped. Outside rollback, every restored
                // rule is disabled.
                if (file == "auto_organize" && preferenceKey == "rules") {
                    val old = JSONArray(value.toString())
                    val rules = linkedMapOf<String, JSONObject>()
                    if (!replace) {
                        val current = JSONArray(saved.getString(preferenceKey, "[]"))
                        for (index in 0 until current.length()) {
                            val rule = current.getJSONObject(index)
                            if (LegacyOrganizerRulePolicy.isBasic(
                                    rule.optInt("autoMatchLength"),
                                    rule.optString("autoMatchProfile")
                                )
                            ) {
                                rules[rule.getString("id")] = rule
                            }
                        }
                    }
                    for (index in 0 until old.length()) {
                        val rule = old.getJSONObject(index)
                        if (!rollback) rule.put("enabled", false)
                        if (LegacyOrganizerRulePolicy.isBasic(
                                rule.optInt("autoMatchLength"),
                                rule.optString("autoMatchProfile")
                            )
                        ) {
                            rules[rule.getString("id")] = rule
                        }
                    }
                    value = JSONArray(rules.values.toList()).toString()
                }
                // When merging, created albums are keyed by path. A backup entry replaces an
                // existing entry with the same path, and new paths are appended.
                if (file == "created_albums" && preferenceKey == "directories" && !replace) JSONArray(saved.getString(preferenceKey, "[]")).let { current ->
                    val albums = linkedMapOf<String, JSONObject>()
                    for (index in 0 until current.length()) {
                        val album = current.getJSONObject(index)
                        albums[album.getString("path")] = album
                    }
                    val incoming = JSONArray(value.toString())
                    for (index in 0 until incoming.length()) {
                        val album = incoming.getJSONObject(index)
                        albums[album.getString("path")] = album
                    }
                    value = JSONArray(albums.values.toList()).toString()
                }
                // When merging, current pins come first and backup pins are appended, with repeats
                // removed.
                if (!replace && file == "ordered_pins" && key in setOf("media", "media_with_recycled")) {
                    val current = JSONArray(saved.getString(preferenceKey, "[]"))
                    val pins = (0 until current.length()).map(current::getString)
                    val incoming = JSONArray(value.toString())
                    value = JSONArray((pins + (0 until incoming.length()).map(incoming::getString)).distinct()).toString()
                }
                // The type tag chosen at export decides the editor call. Numbers are converted
                // through Number because JSON parsing may return Integer, Long or Double. When
                // merging, set values are combined with the stored set.
                when (entry.getString("type")) {
                    "string" -> editor.putString(preferenceKey, value.toString())
                    "int" -> editor.putInt(preferenceKey, (value as Number).toInt())
                    "set" -> (value as JSONArray).let { array ->
                        val values = (0 until array.length()).map(array::getString).toMutableSet()
                        if (!replace) values += saved.getStringSet(preferenceKey, emptySet()).orEmpty()
                        editor.putStringSet(preferenceKey, values)
                    }
                    "long" -> editor.putLong(preferenceKey, (value as Number).toLong())
                    "boolean" -> editor.putBoolean(preferenceKey, value as Boolean)
                    "float" -> editor.putFloat(preferenceKey, (value as Number).toFloat())
                    else -> error("Unsupported preference type")
                }
            }
            // Each file commits on its own; if one fails, the files before it remain written.
            check(editor.commit()) { "Could not save $file" }
        }
        AlbumMetadataBackup.restore(
            app, root, Category.FAVORITES in categories, Category.PINS in categories, replace
        )
        if (Category.DUPLICATES in categories) restoreDuplicates(staged, resolver, replace, rollback)
        // A saved fingerprint is reused only when its media resolves and that media's current
        // revision equals the saved one. URIs of the form "media:<id>" are resolved by id. Replace
        // clears the table first and overwrites on conflict; merge ignores rows that conflict.
        if (Category.FINGERPRINTS in categories) {
            val cache = DuplicateFingerprintCache.get(app)
            with(cache.writableDatabase) {
                beginTransaction()
                try {
                    if (replace) delete("prints", null, null)
                    trackedRecords(staged.directory.resolve("fingerprints.jsonl"), "Restoring fingerprints").forEach { row ->
                        val value = row.getJSONObject("values")
                        val media = if (value.getString("uri").startsWith("media:"))
                            resolver.byId(value.getString("uri").substringAfter(':').toLong())
                        else resolver.byUri(value.getString("uri"))
                        if (media != null && cache.revision(media) == value.getString("revision")) insertWithOnConflict("prints", null,
                            ContentValues().apply {
                                put("uri", cache.key(media.uri)); put("revision", value.getString("revision"))
                                put("value", value.getString("value"))
                            }, if (replace) SQLiteDatabase.CONFLICT_REPLACE else SQLiteDatabase.CONFLICT_IGNORE)
                    }
                    setTransactionSuccessful()
                } finally { endTransaction() }
            }
        }
        ToolBackup.kinds.keys.filter { it in categories }.forEach {
            report("Restoring ${it.title}")
            ToolBackup.restore(app, staged.directory, it, replace, tools())
        }
        report("Finishing restore")
        AutoOrganizeSchedule.sync(app)
        withContext(Dispatchers.Main) { refreshAfterRestore(categories, this@SettingsBackup) }
        // missing is the number of distinct references the Resolver could not match, counted
        // across every category in this apply.
        return "Restore complete. ${resolver.missing} unavailable media references were skipped. Reopen obvoTo to apply language and layout changes."
        }
    }

    // When the flag is true, the item is returned as saved without a lookup; otherwise it is the
    // Resolver's match, or null.
    fun resolveUnlessReplace(replace: Boolean, resolver: Resolver, item: MediaItemObj) = if (replace) item else resolver.resolve(item)

    /** One exported row back as column values, with the types the export kept. */
    private fun restoreDuplicatesValues(values: JSONObject) = ContentValues().apply {
        // Integer values may be parsed as Int or Long; both are stored as Long.
        values.keys().forEach { key ->
            when (val value = values.get(key)) {
                JSONObject.NULL -> putNull(key)
                is Int -> put(key, value.toLong())
                is Long -> put(key, value)
                is Double -> put(key, value)
                is Boolean -> put(key, value)
                else -> put(key, value.toString())
            }
        }
    }

    /** Points a recorded file of the duplicate history at the media it resolves to on this device. */
    private fun remapRecordIds(resolver: Resolver, record: JSONObject) {
        // A reference that does not resolve, including one with a blank URI, is left as it was.
        resolver.byUri(record.optString("uri"))?.let { item ->
            record.put("uri", item.uri?.toString().orEmpty())
                .put("name", item.nameRaw ?: item.name)
                .put("folder", item.folderPath ?: item.folderName ?: "")
        }
    }

    // Restores saved scans, duplicate history and duplicate preferences from a staged backup.
    private fun restoreDuplicates(staged: Staged, resolver: Resolver, replace: Boolean, rollback: Boolean) {
        val store = DuplicateScanHistory.backupDatabase(app)
        val scanIds = hashMapOf<Long, Long>()
        val created = hashSetOf<Long>()
        store.beginTransaction()
        try {
            if (replace) {
                store.delete("scans", null, null)
                store.delete("dismissed", null, null)
            }
            // The highest existing scan id, or 0 for an empty table; new scans are numbered after
            // it.
            var next = store.rawQuery("SELECT COALESCE(MAX(id),0) FROM scans", null).use {
                it.moveToFirst()
                it.getLong(0)
            }
            // A backed-up scan with the same diagnostic as a stored one reuses its id; the others get new ids.
            val scanRecords = trackedRecords(File(staged.directory, "scans.jsonl"), "Preparing saved scans")
            // For example, with a stored maximum id of 12 and saved scans 3 and 4, where scan 3's
            // diagnostic matches stored scan 5: the map becomes {3→5, 4→13}, and only 4 is in
            // created.
            scanRecords.forEach { record ->
                if (record.getString("table") != "scans") return@forEach
                val values = record.getJSONObject("values")
                val old = values.getLong("id")
                val existing = store.rawQuery("SELECT id FROM scans WHERE diagnostic=?", arrayOf(values.getString("diagnostic")))
                    .use { cursor -> cursor.takeIf { c -> c.moveToFirst() }?.getLong(0) }
                val value = existing ?: ++next
                scanIds[old] = value
                if (existing == null) created += old
            }
            trackedRecords(File(staged.directory, "scans.jsonl"), "Restoring saved scan records").forEach { record ->
                val table = record.getString("table")
                val values = record.getJSONObject("values")
                when (table) {
                    "scans" -> {
                        val old = values.getLong("id")
                        // Scans that matched a stored scan are not inserted again. parent_id is
                        // remapped, or set to null when the parent is not in the backup.
                        if (old in created) {
                            values.put("id", scanIds.getValue(old))
                            values.put("parent_id", values.takeUnless {
                                it.isNull("parent_id")
                            }?.let { scanIds[it.getLong("parent_id")] } ?: JSONObject.NULL)
                            store.insertOrThrow(table, null, restoreDuplicatesValues(values))
                        }
                    }
                    "files" -> {
                        // File rows are restored only for newly created scans. Rows whose media no
                        // longer resolves are dropped, and the remaining rows are pointed at the
                        // resolved media.
                        val old = values.getLong("scan_id")
                        if (old !in created) return@forEach
                        val item = decode(JSONObject(values.getString("media")))
                        val selected = resolveUnlessReplace(rollback, resolver, item) ?: return@forEach
                        values.put("scan_id", scanIds.getValue(old))
                        values.put("media_id", selected.id)
                        values.put("media", media(selected).toString())
                        values.put("uri", DuplicateFingerprintCache.get(app).key(selected.uri))
                        if (!values.isNull("print")) {
                            values.put("print", JSONObject(values.getString("print")).apply {
                                put("key", selected.uri.toString())
                            }.toString())
                        }
                        store.insertOrThrow(table, null, restoreDuplicatesValues(values))
                    }
                    "dismissed" -> store.insertWithOnConflict(table, null, restoreDuplicatesValues(values), SQLiteDatabase.CONFLICT_IGNORE)
                    else -> error("Unknown scan table")
                }
            }
            report("Updating restored scan results", 0L, created.size.toLong())
            val affectedScanIds = created.map { scanIds.getValue(it) }
            affectedScanIds.forEachIndexed { index, scanId ->
                report("Updating restored scan results", index + 1L, created.size.toLong())
                // Dropped file rows can leave a group with only one member; such groups are
                // cleared in the restored scan.
                store.execSQL("UPDATE files SET group_id=NULL,group_pos=NULL,print=NULL,keep=0 WHERE scan_id=? AND group_id IN (SELECT group_id FROM files WHERE scan_id=? AND group_id IS NOT NULL GROUP BY group_id HAVING COUNT(*)<2)", arrayOf(scanId, scanId))
                // In each group that has no kept file, the file with the lowest n is marked kept.
                store.execSQL("UPDATE files SET keep=1 WHERE scan_id=? AND n IN (SELECT MIN(n) FROM files WHERE scan_id=? AND group_id IS NOT NULL GROUP BY group_id HAVING MAX(keep)=0)", arrayOf(scanId, scanId))
                // COUNT(DISTINCT) ignores NULL group ids, so only the groups that remain are
                // counted.
                val matches = store.rawQuery("SELECT COUNT(DISTINCT group_id) FROM files WHERE scan_id=?", arrayOf(scanId.toString())).use {
                    it.moveToFirst()
                    it.getInt(0)
                }
                store.rawQuery("SELECT state FROM scans WHERE id=?", arrayOf(scanId.toString())).use { cursor ->
                    if (cursor.moveToFirst()) {
                        store.execSQL("UPDATE scans SET state=? WHERE id=?",
                            arrayOf<Any>(JSONObject(cursor.getString(0)).put("matches", matches).put("message", "Saved scan restored · $matches likely-match groups").toString(), scanId))
                    }
                }
            }
            store.setTransactionSuccessful()
        } finally {
            store.endTransaction()
        }
        // Keys in these files are scan ids. They are rewritten to the new ids, and keys for scans
        // not in the map are dropped. Values are written as booleans.
        val preferences = JSONObject(File(staged.directory, "preferences.json").readText())
        listOf("duplicate_done", "duplicate_seen").forEach { name ->
            val editor = prefs(name).edit()
            if (replace) editor.clear()
            preferences.optJSONObject(name)?.let { values ->
                values.keys().forEach { oldKey ->
                    val oldId = oldKey.toLongOrNull() ?: return@forEach
                    val newId = scanIds[oldId] ?: return@forEach
                    val copy = values.getJSONObject(oldKey)
                    editor.putBoolean(newId.toString(), copy.getBoolean("value"))
                }
            }
            check(editor.commit())
        }
        // Event ids are removed so each inserted row gets a new id. Outside rollback, the file
        // references, requestId and queue ids inside details are remapped first.
        val activity = DuplicateActivityHistory.backupDatabase(app)
        activity.beginTransaction()
        try {
            if (replace) activity.delete("events", null, null)
            trackedRecords(File(staged.directory, "duplicate-activity.jsonl"), "Restoring duplicate history").forEach { record ->
                require(record.getString("table") == "events")
                val values = record.getJSONObject("values").apply { remove("id") }
                if (!rollback) runCatching { JSONObject(values.getString("details")) }.getOrNull()?.let { details ->
                    if (details.optString("kind") == "pair") {
                        details.optJSONObject("kept")?.let { remapRecordIds(resolver, it) }
                        details.optJSONObject("deleted")?.let { remapRecordIds(resolver, it) }
                    }
                    details.optJSONArray("groups")?.let { groups ->
                        for (groupIndex in 0 until groups.length()) {
                            val group = groups.getJSONArray(groupIndex)
                            for (fileIndex in 0 until group.length()) {
                                remapRecordIds(resolver, group.getJSONObject(fileIndex))
                            }
                        }
                    }
                    val oldRequestId = details.optLong("requestId")
                    if (oldRequestId in scanIds) details.put("requestId", scanIds.getValue(oldRequestId))
                    details.optJSONArray("queue")?.let { queue ->
                        for (queueIndex in 0 until queue.length()) {
                            val item = queue.getJSONObject(queueIndex)
                            scanIds[item.optLong("id")]?.let { item.put("id", it) }
                        }
                    }
                    values.put("details", details.toString())
                }
                // Skip events that are already stored.
                val duplicate = activity.rawQuery("SELECT 1 FROM events WHERE time=? AND title=? AND summary=? AND details=? LIMIT 1",
                    arrayOf(values.getLong("time").toString(), values.getString("title"), values.getString("summary"), values.getString("details"))).use { it.moveToFirst() }
                if (!duplicate) activity.insertOrThrow("events", null, restoreDuplicatesValues(values))
            }
            activity.setTransactionSuccessful()
        } finally {
            activity.endTransaction()
        }
    }

    // The directory belongs to whoever holds this value; discard deletes it together with any
    // Resolver index built inside it.
    data class Staged(
        val directory: File,
        val categories: Set<Category>,
        val created: Long
    ) {
        fun discard() {
            directory.deleteRecursively()
        }
    }

    /**
     * Maps media references from a staged backup to media on this device,
     * using an on-disk index of the backed-up media records.
     */
    inner class Resolver(private val staged: Staged) : Closeable {
        /**
         * The index lives inside the staging folder, so it is deleted by discard and reused by
         * later Resolvers on the same Staged.
         */
        private val index = SQLiteDatabase.openOrCreateDatabase(
            File(staged.directory, "resolution.sqlite"),
            null
        )
        private var checked = 0
        private val unavailable = HashSet<String>()
        /**
         * Results are cached by reference key, including null results, which is why lookups use
         * containsKey.
         */
        private val found = object : LinkedHashMap<String, MediaItemObj?>() {}
        val missing: Int get() = unavailable.size

        init {
            // A database version of 2 means the index was already built from this media.jsonl. A
            // preview followed by a restore on the same Staged therefore builds it once.
            if (index.version != 2) {
                index.execSQL("DROP TABLE IF EXISTS refs")
            }
            // The primary key (uri, media) keeps different saved records for the same URI as
            // separate rows.
            index.execSQL(
                "CREATE TABLE IF NOT EXISTS refs(uri TEXT,id INTEGER," +
                    "resume TEXT,media TEXT,PRIMARY KEY(uri,media))"
            )
            index.execSQL("CREATE INDEX IF NOT EXISTS refs_id ON refs(id)")
            index.execSQL("CREATE INDEX IF NOT EXISTS refs_resume ON refs(resume)")
            if (index.version != 2) {
                index.beginTransaction()
                try {
                    trackedRecords(File(staged.directory, "media.jsonl"), "Preparing media references").forEach { o ->
                        val item = decode(o)
                        index.insertWithOnConflict(
                            "refs",
                            null,
                            ContentValues().apply {
                                put("id", item.id)
                                put("uri", "${item.uri}")
                                put("resume", hash("${item.uri}"))
                                put("media", o.toString())
                            },
                            SQLiteDatabase.CONFLICT_REPLACE
                        )
                    }
                    // The version is set inside the transaction, so a failed build leaves it unset
                    // and the index is rebuilt the next time it is opened.
                    index.version = 2
                    index.setTransactionSuccessful()
                } finally {
                    index.endTransaction()
                }
            }
        }

        /**
         * A "resume" value is already a URI hash, so a URI miss and a resume miss for the same
         * media share one entry. Id misses are keyed as "id:<n>".
         */
        private fun missingReference(key: String, value: String) {
            unavailable.add(
                if (key == "uri") {
                    "uri:" + hash(value)
                } else if (key == "resume") "uri:$value" else "$key:$value"
            )
        }

        fun byId(id: Long) = reference("id", id.toString())
        fun byUri(uri: String) = if (uri.isBlank()) null else reference("uri", uri)
        fun byResume(key: String) = reference("resume", key)

        /**
         * Every saved record matching the key is resolved, and the results are made distinct by
         * resolved URI. Exactly one result is returned. Several results are ambiguous and count as
         * missing. When there are none and the key is a URI, an alias search by media id is tried,
         * and it must also yield exactly one match.
         */
        private fun reference(key: String, value: String): MediaItemObj? {
            val hits = LinkedHashMap<String, MediaItemObj>()
            index.rawQuery("SELECT media FROM refs WHERE " + key + "=?", arrayOf(value))
                .use { cursor ->
                    while (cursor.moveToNext()) {
                        resolve(decode(JSONObject(cursor.getString(0))))?.let {
                            hits["${it.uri}"] = it
                        }
                    }
                }
            if (hits.size == 1) return hits.values.single()
            if (hits.size > 1) {
                missingReference(key, value)
                return null
            }
            if (key == "uri") {
                BackupMediaAliases.mediaId(value)?.let { mediaId ->
                    val twins = LinkedHashMap<String, MediaItemObj>()
                    index.rawQuery("SELECT media FROM refs WHERE id=?", arrayOf(mediaId.toString()))
                        .use { cursor ->
                            while (cursor.moveToNext()) {
                                val old = decode(JSONObject(cursor.getString(0)))
                                if (BackupMediaAliases.sameFile(value, "${old.uri}", old.folderPath)) {
                                    resolve(old)?.let { twins["${it.uri}"] = it }
                                }
                            }
                        }
                    if (twins.size == 1) return twins.values.single()
                }
            }
            missingReference(key, value)
            return null
        }

        /**
         * The cache key combines URI, folder, raw name, size and media type. The saved location is
         * tried first. After that, other saved records with the same id are tried if they match in
         * name, size and type and BackupMediaAliases says they are the same file, but only if
         * exactly one of them resolves.
         */
        fun resolve(old: MediaItemObj): MediaItemObj? {
            val key = "${old.uri}|${old.folderPath}|${old.nameRaw}|${old.size}|${old.mediaType}"
            if (found.containsKey(key)) return found[key]
            checked += 1
            if (checked % 500 == 0) {
                progress("Checking media · $checked references · $missing unavailable")
            }
            var item = atSavedLocation(old)
            if (item == null) {
                val resolutions = LinkedHashMap<String, MediaItemObj>()
                index.rawQuery("SELECT media FROM refs WHERE id=?", arrayOf(old.id.toString()))
                    .use { cursor ->
                        while (cursor.moveToNext()) {
                            val twin = decode(JSONObject(cursor.getString(0)))
                            if (twin.nameRaw == old.nameRaw &&
                                twin.size == old.size &&
                                twin.mediaType == old.mediaType &&
                                BackupMediaAliases.sameFile("${old.uri}", "${twin.uri}", twin.folderPath)
                            ) {
                                atSavedLocation(twin)?.let {
                                    resolutions["${it.uri}"] = it
                                }
                            }
                        }
                    }
                if (resolutions.size == 1) item = resolutions.values.single()
            }
            // A success removes any earlier miss recorded for the same URI, so missing counts only
            // references that are still unresolved.
            if (item == null) missingReference("uri", "${old.uri}") else unavailable.remove("uri:" + hash("${old.uri}"))
            found[key] = item
            return item
        }

        /**
         * Tries each candidate path from BackupMediaPaths against MediaStore by path and size. A
         * candidate is accepted only with exactly one row and a matching raw name and media type.
         * Candidates that cannot be read are skipped. After that come checks for file: URIs and
         * for externalstorage document URIs.
         */
        private fun atSavedLocation(old: MediaItemObj): MediaItemObj? {
            var item: MediaItemObj? = null
            val path = File(old.folderPath.orEmpty(), old.nameRaw ?: old.name).absolutePath
            if (!old.folderPath.isNullOrBlank()) {
                val root = Environment.getExternalStorageDirectory().absolutePath
                for (candidate in BackupMediaPaths.candidates(path, root)) {
                    try {
                        app.contentResolver.query(
                            MediaStore.Files.getContentUri("external"),
                            arrayOf(MediaStore.Files.FileColumns._ID),
                            "_data=? AND _size=?",
                            arrayOf(candidate, old.size.toString()),
                            null
                        )?.use { cursor ->
                            if (cursor.count == 1 && cursor.moveToFirst()) {
                                val itemUri = ContentUris.withAppendedId(
                                    MediaStore.Files.getContentUri("external"),
                                    cursor.getLong(0)
                                )
                                item = fromUri(itemUri)?.takeIf {
                                    it.nameRaw == old.nameRaw && it.mediaType == old.mediaType
                                }
                            }
                        }
                    } catch (e: SecurityException) {
                        // Not readable here; try the next candidate.
                    } catch (e: FileNotFoundException) {
                        // Not readable here; try the next candidate.
                    }
                    if (item != null) return item
                }
            }
            if (old.uri?.scheme == "file") {
                // A file: URI counts as found when the file exists with the saved size; the saved
                // item is then returned unchanged.
                File(old.uri!!.path.orEmpty()).takeIf {
                    it.isFile && it.length() == old.size
                }?.let { item = old }
            }
            if (item == null && old.uri?.authority == "com.android.externalstorage.documents") {
                val file = DocumentFile.fromSingleUri(app, old.uri!!)
                if (runCatching {
                        file != null && file.exists() && file.name == old.nameRaw && file.length() == old.size
                    }.getOrDefault(false)
                ) {
                    item = old
                }
            }
            return item
        }

        override fun close() {
            index.close()
        }
    }
}

/**
 * Reloads the duplicate history only when duplicates were restored; the library view model is
 * refreshed after every restore.
 */
private fun refreshAfterRestore(categories: Set<SettingsBackup.Category>, backup: SettingsBackup) {
    if (SettingsBackup.Category.DUPLICATES in categories) (backup.app.applicationContext as? Application)?.let(DuplicateScanSession::reloadSavedHistory)
    (backup.app.applicationContext as? App)?.libraryViewModel?.refreshMediaItems(false)
}

/**
 * Runs inside the Room transaction started by apply, so an exception here rolls back the deletes
 * and inserts. Collections are merged first, building collectionIds from backup ids to local ids,
 * and favorites are inserted after that with their collection ids remapped.
 */
private suspend fun restoreFavorites(
    replace: Boolean,
    backup: SettingsBackup,
    staged: SettingsBackup.Staged,
    collectionIds: HashMap<String, String>,
    rollback: Boolean,
    resolver: SettingsBackup.Resolver
) {
    if (replace) {
        backup.db.openHelper.writableDatabase.execSQL("DELETE FROM favorites_table")
        backup.db.openHelper.writableDatabase.execSQL("DELETE FROM favorite_collections")
    }
    val collections = backup.db.favoriteCollectionDAO.all().toMutableList()
    val collectionArray = JSONArray(File(staged.directory, "collections.json").readText())
    repeat(collectionArray.length()) { i ->
        val collection = collectionArray.getJSONObject(i)
        val name = collection.getString("name")
        // An invalid name or id throws IllegalArgumentException and aborts the whole favorites
        // transaction.
        require(FavoriteCollectionNames.valid(name)) { "Invalid collection" }
        val backupId = collection.getString("id")
        require(backupId.isNotBlank() && !backupId.startsWith("system:")) { "Invalid collection" }
        val normalized = FavoriteCollectionNames.key(name)
        // The saved normalized name is replaced by one computed again from the name, so matching
        // never depends on the stored key.
        collection.put("normalizedName", normalized)
        val local = collections
            .firstOrNull { it.normalizedName == collection.getString("normalizedName") }
        // A collection with the same normalized name is reused. Otherwise the backup id is kept
        // unless a local collection already has it, in which case a new UUID is issued.
        val id = local?.id ?: if (collections.any { it.id == collection.getString("id") }) {
            UUID.randomUUID().toString()
        } else collection.getString("id")
        collectionIds[collection.getString("id")] = id
        if (local == null) {
            // New collections go after the current maximum sort order, or get 0 when there are
            // none. For example, orders 0 and 3 give 4, and then 5 for the next one, since the row
            // is added to the list.
            val sort = (collections.maxOfOrNull { item -> item.sortOrder } ?: -1L) + 1L
            val row = FavoriteCollection(
                id,
                name,
                normalized,
                collection.getLong("createdAt"),
                collection.optBoolean("collapsed"),
                sort
            )
            backup.db.favoriteCollectionDAO.insert(row)
            collections.add(row)
        }
    }
    val favorites = File(staged.directory, "favorites.jsonl")
    for (record in backup.trackedRecords(
        favorites,
        "Restoring favorites"
    )) {
        val item = backup.decode(record)
        // In rollback the saved item is inserted as is; otherwise unresolved favorites are
        // skipped.
        val target = backup.resolveUnlessReplace(rollback, resolver, item) ?: continue
        if (!replace) {
            val existing = backup.db.favoriteDAO.find(
                target.id
            )
            if (existing != null) continue
        }
        // Keeps the backup's favorite time. A collection id not in collectionIds becomes null.
        backup.db.favoriteDAO.insert(
            target.copy(
                timestampFavorite = item.timestampFavorite,
                favoriteCollectionId = item.favoriteCollectionId?.let { oldId -> collectionIds[oldId] }
            )
        )
    }
}
