package app.iso.gk.utils

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import app.iso.gk.model.MediaItemObj
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONObject

class SettingsBackup(
    private val app: Context,
    private val progress: (String) -> Unit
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
        private val index = SQLiteDatabase.openOrCreateDatabase(
            File(staged.directory, "resolution.sqlite"),
            null
        )
        private var checked = 0
        private val unavailable = HashSet<String>()
        private val found = object : LinkedHashMap<String, MediaItemObj?>() {}
        val missing: Int get() = unavailable.size

        init {
            // User version 2 marks a fully built index. It is set inside the same transaction as
            // the inserts, so an interrupted build rolls back and the table is dropped and rebuilt
            // on the next open.
            if (index.version != 2) {
                index.execSQL("DROP TABLE IF EXISTS refs")
            }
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
                        // The key is (uri, media), so repeated identical lines in media.jsonl
                        // collapse into one row instead of failing the build.
                        index.insertWithOnConflict(
                            "refs",
                            null,
                            ContentValues().apply {
                                put("id", item.id)
                                put("uri", "${item.uri}")
                                // The resume column holds the hash of the URI, so byResume must be
                                // given that hash, not the raw URI.
                                put("resume", hash("${item.uri}"))
                                put("media", o.toString())
                            },
                            SQLiteDatabase.CONFLICT_REPLACE
                        )
                    }
                    index.version = 2
                    index.setTransactionSuccessful()
                } finally {
                    index.endTransaction()
                }
            }
        }

        /**
         * URI and resume misses both map to "uri:<hash>", so one item missed through either route
         * is counted once, and resolve can later clear it by the same key.
         */
        private fun missingReference(key: String, value: String) {
            unavailable.add(
                if (key == "uri") {
                    "uri:" + hash(value)
                } else if (key == "resume") "uri:$value" else "$key:$value"
            )
        }

        fun byId(id: Long) = reference("id", id.toString())
        /**
         * A blank URI returns null without being counted as missing.
         */
        fun byUri(uri: String) = if (uri.isBlank()) null else reference("uri", uri)
        fun byResume(key: String) = reference("resume", key)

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
            // Hits are keyed by the device URI, so several rows that land on the same device item
            // still count as one match.
            if (hits.size == 1) return hits.values.single()
            // Rows pointing at different device items are ambiguous; the reference is reported
            // missing rather than guessed.
            if (hits.size > 1) {
                missingReference(key, value)
                return null
            }
            // A URI with no exact row may still be a different form of a backed-up item with the
            // same media id. It is accepted only when exactly one such twin resolves.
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

        fun resolve(old: MediaItemObj): MediaItemObj? {
            // Results are cached under this composite key, including nulls. That is why
            // containsKey is used instead of a null check.
            val key = "${old.uri}|${old.folderPath}|${old.nameRaw}|${old.size}|${old.mediaType}"
            if (found.containsKey(key)) return found[key]
            checked += 1
            // Progress is reported once every 500 uncached lookups, for example at 500, 1000 and
            // 1500.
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
                // As in reference, several distinct matches leave the item unresolved.
                if (resolutions.size == 1) item = resolutions.values.single()
            }
            if (item == null) missingReference("uri", "${old.uri}") else unavailable.remove("uri:" + hash("${old.uri}"))
            found[key] = item
            return item
        }

        private fun atSavedLocation(old: MediaItemObj): MediaItemObj? {
            var item: MediaItemObj? = null
            // The path falls back to name when nameRaw is null.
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
                    // The first candidate path that resolves wins.
                    if (item != null) return item
                }
            }
            if (old.uri?.scheme == "file") {
                // A file URI is kept as is only if the file still exists with the same byte
                // length.
                File(old.uri!!.path.orEmpty()).takeIf {
                    it.isFile && it.length() == old.size
                }?.let { item = old }
            }
            if (item == null && old.uri?.authority == "com.android.externalstorage.documents") {
                val file = DocumentFile.fromSingleUri(app, old.uri!!)
                // Document queries can throw when the grant is gone; any failure counts as not
                // found.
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
