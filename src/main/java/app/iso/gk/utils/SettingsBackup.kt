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

class SettingsBackup(
    private val app: Context,
    private val db: GalleryDatabase,
    private val progress: (String) -> Unit = {},
    private val onProgress: (BackupProgress) -> Unit = {},
    private val onCategoryResult: (Category, String) -> Unit = { _, _ -> },
    private val tools: () -> NotesRepository = { NotesRepository.get(app) },
    private val catalog: () -> List<MediaItemObj> = {
        (app.applicationContext as? App)?.libraryViewModel?.mediaItems?.value.orEmpty()
    }
) {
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

    private val forbiddenSettings = setOf(
        "SdCardTreeUri", "ExternalMediaTreeUris"
    )

    private fun report(
        stage: String,
        completed: Long = 0,
        total: Long? = null,
        category: Category? = null
    ) {
        val now = SystemClock.elapsedRealtime()
        // Emits only on a stage change, a zero count, the final item of a known total, or after
        // 250 ms, so per-row calls stay cheap. The first call always passes, since the stage
        // starts empty.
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
                // Blank lines are skipped without counting, so the count matches the number of
                // records yielded.
                if (line.isBlank()) continue
                count++
                report(stage, count)
                yield(JSONObject(line))
            }
        }
    }

    private suspend fun digest(file: File): String =
        FileInputStream(file).use { stream ->
            MessageDigest.getInstance("SHA-256").run {
                val buffer = ByteArray(32 * 1024)
                while (true) {
                    // Cancellation is checked before each 32 KiB read, so a large file stops early
                    // instead of hashing to the end.
                    coroutineContext.ensureActive()
                    val read = stream.read(buffer)
                    if (read < 0) break
                    update(buffer, 0, read)
                }
                // Gives 64 lowercase hex characters for the 32-byte SHA-256.
                digest().joinToString("") { "%02x".format(it) }
            }
        }

    private suspend fun writeBackupText(file: File, text: String) {
        // The output callback is not a suspend lambda, so the context is captured here for
        // ensureActive.
        val context = coroutineContext
        BackupIO.output(file) { context.ensureActive() }
            .writer(Charsets.UTF_8).buffered().use { it.write(text) }
    }

    private fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }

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
                            // Reporting zero before the first row gives each table a result, even
                            // when it has no rows.
                            report("Gathering $table", 0, cursor.count.toLong(), category)
                            while (cursor.moveToNext()) {
                                report(
                                    "Gathering $table",
                                    (cursor.position + 1).toLong(),
                                    cursor.count.toLong(),
                                    category
                                )
                                // The position is zero-based, so this fires at rows 0, 1000 and
                                // 2000. The text shows records already passed, not including this
                                // one.
                                if (cursor.position % 1_000 == 0) {
                                    progress("Saving $table · ${cursor.position} records")
                                }
                                val values = JSONObject()
                                for (index in 0 until cursor.columnCount) {
                                    val name = cursor.getColumnName(index)
                                    values.put(name, when (cursor.getType(index)) {
                                        Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
                                        Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                                        Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
                                        else -> cursor.getString(index)
                                    })
                                }
                                // Writes one JSON object per line with "table" and "values", the
                                // same shape that trackedRecords reads back.
                                out.append(
                                    JSONObject()
                                        .put("table", table)
                                        .put("values", values)
                                        .toString()
                                ).append('\n')
                            }
                        }
                    }
                    // Marked successful only after every table is read. Any exception skips it,
                    // and endTransaction still runs.
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                // The linked map keeps the counts in the order of tables.
                counts
            }
    }

    internal fun decode(json: JSONObject) = DuplicateScanCheckpoint.media(json).copy(
        timestampFavorite = json.optLong("favoriteTime"),
        favoriteCollectionId = json.optString("collection")
            .takeUnless { it.isBlank() || it == "null" }
    )

    private fun directory(): File =
        File(app.cacheDir, "settings-backup/${UUID.randomUUID()}").also(File::mkdirs)

    private fun prefs(name: String) =
        app.getSharedPreferences(name, Context.MODE_PRIVATE)

    private fun basicOrganizerRules(raw: String): String {
        // Throws JSONException if the stored rules are not a JSON array of objects.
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

    private fun media(item: MediaItemObj) = DuplicateScanCheckpoint.media(item)
        .put("favoriteTime", item.timestampFavorite)
        .put("collection", item.favoriteCollectionId)

    private fun encodeValue(value: Any?): JSONObject {
        // The type tag keeps the Int, Long and Float distinction that plain JSON numbers lose.
        // Other values, such as Double, are tagged "string" but stored unchanged. A null value
        // leaves out the "value" key.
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

}
