/*
 * Caches similarity prints for media items in a SQLite table, keyed by a normalized URI and
 * guarded by a revision string built from size and modification metadata. Callers compute a
 * revision, then read with get or store with put under that revision. get tries the normalized key
 * first, falls back to older full content-URI keys, and rewrites any fallback hit under the
 * normalized key. invalidateUris deletes normalized and legacy rows together in one transaction,
 * and the companion get hands out a single shared instance.
 */
package app.iso.gk.utils

import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import app.iso.gk.model.MediaItemObj
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class DuplicateFingerprintCache private constructor(private val app: Application) :
    SQLiteOpenHelper(app, "duplicate-fingerprints.db", null, 1) {
    /**
     * On Q and later this is the MediaStore volume list; a failure, or an older release, gives an
     * empty set, so legacy lookups then use only the default volumes.
     */
    private val knownVolumes by lazy { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) runCatching { MediaStore.getExternalVolumeNames(app) }.getOrDefault(emptySet()) else emptySet() }
    @Volatile private var legacyAvailable: Boolean? = null

    init { setWriteAheadLoggingEnabled(true) }
    /**
     * uri is the primary key, so each key holds one print, and put's CONFLICT_REPLACE overwrites
     * the older row.
     */
    override fun onCreate(db: SQLiteDatabase) { db.execSQL("CREATE TABLE prints (uri TEXT PRIMARY KEY, revision TEXT NOT NULL, value TEXT NOT NULL)") }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Returns null for a missing URI, a missing file or row, null columns, or any exception, and
     * null revisions are never cached.
     */
    fun revision(m: MediaItemObj): String? {
        val uri = m.uri ?: return null
        val (size, stamp) = try {
            if (uri.scheme == "file") {
                val file = File(uri.path!!)
                if (!file.isFile) return null
                file.length() to file.lastModified()
            } else {
                // Document URIs expose last_modified and others date_modified; each stamp is only
                // compared with a later read from the same column.
                val stamps = if (DocumentsContract.isDocumentUri(app, uri)) "last_modified" else "date_modified"
                app.contentResolver.query(uri, arrayOf("_size", stamps), null, null, null)?.use { c ->
                    if (c.moveToFirst() && !c.isNull(0) && !c.isNull(1)) c.getLong(0) to c.getLong(1) else null
                } ?: return null
            }
        } catch (_: Exception) {
            return null
        }
        // A negative size or a zero stamp means unusable metadata, so no revision is produced.
        if (size < 0 || stamp <= 0) return null
        // With size 2048, stamp 5000, item size 2048 and type T, this gives "v1:2048:5000:2048:T";
        // changing any part misses the cache.
        return "v1:$size:$stamp:${m.size}:${m.mediaType}"
    }

    fun key(uri: Uri?): String =
        if (uri?.authority == MediaStore.AUTHORITY) runCatching { "media:${ContentUris.parseId(uri)}" }.getOrElse { uri.toString() }
        else uri.toString()

    // Full content-URI keys under which a media item may be stored, across all known volumes.
    private fun legacyKeys(m: MediaItemObj): List<String> {
        val uri = m.uri ?: return emptyList()
        if (uri.authority != MediaStore.AUTHORITY) return listOf(uri.toString())
        val id = runCatching { ContentUris.parseId(uri) }.getOrNull() ?: return listOf(uri.toString())
        // The linked set keeps insertion order and drops repeated volume names.
        val volumes = linkedSetOf(MediaStore.VOLUME_EXTERNAL, MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // For MediaStore URIs the first path segment is the volume name.
        uri.pathSegments.firstOrNull()?.let { volumes += it }
        volumes += knownVolumes
        // The caller's own URI comes first, then the same id under four collections for every
        // volume.
        return (listOf(uri.toString()) + volumes.flatMap { volume ->
            listOf(
                MediaStore.Files.getContentUri(volume),
                MediaStore.Images.Media.getContentUri(volume),
                MediaStore.Video.Media.getContentUri(volume),
                MediaStore.Audio.Media.getContentUri(volume),
            ).map { ContentUris.withAppendedId(it, id).toString() }
        }).distinct()
    }

    fun get(m: MediaItemObj, revision: String?): VideoSimilarity.Print? {
        if (revision == null) return null
        return try {
            // This is the fast path: the normalized key plus the exact revision.
            val exact = readableDatabase.query("prints", arrayOf("value"), "uri=? AND revision=?", arrayOf(key(m.uri), revision), null, null, null).use { c ->
                if (c.moveToFirst()) decode(JSONObject(c.getString(0))) else null
            }
            // The LIKE probe runs only until legacyAvailable is set, so items without legacy rows
            // skip the IN query.
            val legacy = m.uri?.authority == MediaStore.AUTHORITY && (legacyAvailable ?: readableDatabase.rawQuery("SELECT 1 FROM prints WHERE uri LIKE 'content://media/%' LIMIT 1", null).use { it.moveToFirst() }.also { legacyAvailable = it })
            val found = exact ?: if (legacy) {
                val keys = legacyKeys(m)
                // One placeholder per key, with the revision appended last to bind the final "?".
                readableDatabase.query("prints", arrayOf("value"), "uri IN (${keys.joinToString(",") { "?" }}) AND revision=?", (keys + revision).toTypedArray(), null, null, null).use { c ->
                    if (c.moveToFirst()) decode(JSONObject(c.getString(0))) else null
                }
            } else null
            // The stored key field is replaced with the caller's URI, so a print found under a
            // legacy key reports the current one.
            val value = found?.copy(key = m.uri.toString()) ?: return null
            // A legacy hit is copied under the normalized key; put rechecks the revision against
            // the file first.
            if (exact == null) put(m, revision, value)
            value
        } catch (e: Exception) {
            // Read or JSON errors are logged and treated as a cache miss.
            DuplicateDiagnostics.mark(app, "cache", "cache.read.error", "id=${m.id}", e)
            null
        }
    }

    fun put(m: MediaItemObj, revision: String?, p: VideoSimilarity.Print) {
        // The revision is recomputed, so a print built before the file changed is not stored under
        // the old revision.
        if (revision == null || revision(m) != revision) return
        runCatching {
            writableDatabase.insertWithOnConflict("prints", null, ContentValues().apply {
                put("uri", key(m.uri)); put("revision", revision); put("value", encode(p).toString())
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }.onFailure { DuplicateDiagnostics.mark(app, "cache", "cache.write.error", "id=${m.id}", it) }
    }

    fun invalidateUris(uris: Collection<String>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val keys = uris.map { key(uri = Uri.parse(it)) }.toSet()
            // "media:42" yields id 42.
            val mediaIds = keys.filter { it.startsWith("media:") }.mapNotNull { it.substringAfter(':').toLongOrNull() }.toSet()
            val legacyUris = mutableListOf<String>()
            if (mediaIds.isNotEmpty()) {
                // Legacy keys vary by volume and collection, so every legacy row is scanned and
                // matched by its parsed id.
                db.rawQuery("SELECT uri FROM prints WHERE uri LIKE 'content://media/%'", null).use { c ->
                    while (c.moveToNext()) {
                        val stored = c.getString(0)
                        val id = runCatching { ContentUris.parseId(Uri.parse(stored)) }.getOrNull()
                        if (id in mediaIds) legacyUris += stored
                    }
                }
            }
            val all = keys + legacyUris
            // Chunks of 400 keep the number of bound arguments in each DELETE bounded.
            all.chunked(400).forEach { part ->
                if (part.isNotEmpty()) db.delete("prints", "uri IN (${part.joinToString(",") { "?" }})", part.toTypedArray())
            }
            // All deletes commit together or not at all.
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Failures are swallowed, so invalidation is best effort.
     */
    fun invalidate(m: MediaItemObj) { runCatching { invalidateUris(listOf(m.uri.toString())) } }

    companion object {
        @Volatile private var instance: DuplicateFingerprintCache? = null
        /**
         * Double-checked locking with the application context gives one helper per process.
         */
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: DuplicateFingerprintCache(context.applicationContext as Application).also { instance = it }
        }
        /**
         * Field names must match decode, whose getters throw on a missing field; get then reports
         * a read error.
         */
        internal fun encode(p: VideoSimilarity.Print) = JSONObject().put("key", p.key).put("duration", p.duration).put("width", p.width).put("height", p.height).put("size", p.size).put("hashes", JSONArray(p.hashes)).put("colors", JSONArray(p.colors)).put("image", p.image).put("audio", p.audio).put("digest", p.digest)
        internal fun decode(j: JSONObject): VideoSimilarity.Print {
            val hashes = j.getJSONArray("hashes"); val colors = j.getJSONArray("colors")
            return VideoSimilarity.Print(j.getString("key"), j.getLong("duration"), j.getInt("width"), j.getInt("height"), j.getLong("size"), List(hashes.length()) { hashes.getLong(it) }, List(colors.length()) { colors.getInt(it) }, j.getBoolean("image"), j.getBoolean("audio"), j.getString("digest"))
        }
    }
}
