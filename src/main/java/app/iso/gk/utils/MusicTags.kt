/*
 * Reads, caches and rewrites the tags of audio files. Tags are read with MediaMetadataRetriever
 * into a map holding every key of fields, cached in memory under uri, modification time and size,
 * and stored in a SQLite table keyed by uri plus a revision string. invalidate bumps a generation
 * counter so a read that was already running will not store its result. For edits, writableUri
 * finds a uri that opens read-write, and stage copies the file, runs FFmpeg to copy its streams
 * with new metadata, and verifies the output before returning it.
 */
package app.iso.gk.utils

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import android.util.LruCache
import app.iso.gk.model.MediaItemObj
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

object MusicTags {
    /**
     * Order matters: the i-th key pairs with the i-th retriever constant in keys. The keys are
     * also the FFmpeg metadata names stage writes, and the values are display labels.
     */
    val fields = linkedMapOf("title" to "Name / title", "artist" to "Artist", "album" to "Album", "album_artist" to "Album artist", "track" to "Track number", "disc" to "Disc number", "date" to "Year", "genre" to "Genre")
    private val keys = listOf(MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER, MediaMetadataRetriever.METADATA_KEY_YEAR, MediaMetadataRetriever.METADATA_KEY_GENRE)
    private val cache = LruCache<String, Map<String, String>>(128)
    /**
     * cacheGuard guards cache, generation and diskWrites together.
     */
    private val cacheGuard = Any(); private var generation = 0L
    /**
     * Created lazily by database with double-checked locking on the object itself.
     */
    @Volatile private var disk: SQLiteOpenHelper? = null; private var diskWrites = 0

    /**
     * The extension is taken after the last dot and lowercased. A null name or no dot gives "" and
     * false, while "Song.FLAC" gives "flac" and true.
     */
    fun supported(item: MediaItemObj) = (item.nameRaw ?: "").substringAfterLast('.', "").lowercase() in setOf("mp3", "m4a", "mp4", "flac")
    /**
     * A missing key becomes "", so the map always has all eight fields. The retriever is released
     * even if setDataSource throws.
     */
    fun read(c: Context, uri: Uri): Map<String, String> = MediaMetadataRetriever().run { try { setDataSource(c, uri); fields.keys.mapIndexed { i, key -> key to (extractMetadata(keys[i]) ?: "") }.toMap() } finally { release() } }
    private fun database(c: Context) = (disk ?: synchronized(this) { disk ?: object : SQLiteOpenHelper(c.applicationContext, "music-tags-cache.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) { db.execSQL("CREATE TABLE tags (uri TEXT PRIMARY KEY, revision TEXT NOT NULL, payload TEXT NOT NULL, updated INTEGER NOT NULL)"); db.execSQL("CREATE INDEX tags_age ON tags(updated)") }
        override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) = Unit
    }.also { disk = it } }).writableDatabase

    fun cached(c: Context, item: MediaItemObj): Map<String, String> {
        val key = "${item.uri}:${item.dateModified}:${item.size}"
        val uri = item.uri.toString(); val revision = "${item.dateModified}:${item.size}"
        val startedGeneration: Long
        synchronized(cacheGuard) {
            cache[key]?.let { return it }
            // A disk row counts only if both uri and revision match, so a row from an older size
            // or date is ignored until it is replaced. Absent JSON fields become "". A hit also
            // fills the memory cache, and any database or JSON failure falls through to a fresh
            // read.
            runCatching { database(c).query("tags", arrayOf("payload"), "uri=? AND revision=?", arrayOf(uri, revision), null, null, null).use { if (it.moveToFirst()) JSONObject(it.getString(0)).let { json -> fields.keys.associateWith { field -> json.optString(field) } }.also { value -> cache.put(key, value); return value } } }
            // Recorded before the lock is released, so the second block can detect an invalidate
            // during the read.
            startedGeneration = generation
        }
        // The read runs outside the lock so slow I/O does not block other callers. Any failure,
        // including a null uri, yields an empty map, which is then cached like any other result.
        val values = runCatching { read(c, item.uri!!) }.getOrDefault(emptyMap())
        // An invalidate() during the read means the result must not be cached
        synchronized(cacheGuard) {
            if (generation == startedGeneration) {
                cache.put(key, values)
                // Every 64 writes, prune the disk cache down to the newest 10000 entries
                runCatching { database(c).insertWithOnConflict("tags", null, ContentValues().apply { put("uri", uri); put("revision", revision); put("payload", JSONObject(values).toString()); put("updated", System.currentTimeMillis()) }, SQLiteDatabase.CONFLICT_REPLACE); if (++diskWrites % 64 == 0) database(c).execSQL("DELETE FROM tags WHERE uri IN (SELECT uri FROM tags ORDER BY updated DESC LIMIT -1 OFFSET 10000)") }
                return values
            }
        }
        // After an invalidate, the first result is dropped and a second read is returned uncached.
        return runCatching { read(c, item.uri!!) }.getOrDefault(emptyMap())
    }
    /**
     * Drops every memory entry for this uri, whatever its revision. The disk row is deleted only
     * if the helper is already open, and errors are ignored.
     */
    fun invalidate(uri: String) { synchronized(cacheGuard) { generation++; cache.snapshot().keys.filter { it.startsWith("$uri:") }.forEach { cache.remove(it) }; runCatching { disk?.writableDatabase?.delete("tags", "uri=?", arrayOf(uri)) } } }
    fun writableUri(c: Context, item: MediaItemObj): Uri {
        val uri = requireNotNull(item.uri)
        try {
            probe(c, uri)
        } catch (e: Exception) {
            return recoveredWritableUri(c, uri, item, e)
        }
        return uri
    }
    private fun probe(context: Context, uri: Uri) = requireNotNull(context.contentResolver.openFileDescriptor(uri, "rw")).close()
    /**
     * Only external storage documents are recovered. It first tries a persisted write grant whose
     * tree yields a probe-passing uri with the same document id. Next, with file access, it tries
     * the item's own path if it matches the resolved volume path. Otherwise it rethrows cause.
     */
    private fun recoveredWritableUri(c: Context, uri: Uri, item: MediaItemObj, cause: Exception): Uri {
        if (uri.authority != "com.android.externalstorage.documents") throw cause
        val documentId = runCatching { DocumentsContract.getDocumentId(uri) }.getOrNull() ?: throw cause
        c.contentResolver.persistedUriPermissions
            .filter { it.isWritePermission && it.uri.authority == uri.authority }
            .firstNotNullOfOrNull { grant -> runCatching { DocumentsContract.buildDocumentUriUsingTree(grant.uri, documentId) }.getOrNull()?.takeIf { candidate -> runCatching { probe(c, candidate) }.isSuccess } }
            ?.let { return it }
        if (FileAccessPrompt.hasRequiredAccess(c)) {
            val volume = StorageTreePath.resolve(c, uri.authority, documentId)
            val folder = item.folderPath
            val source = if (folder == null) null else File(folder, item.nameRaw ?: "")
            if (volume != null && source != null && StorageTreePath.canonicalVolumePath(source.path) == StorageTreePath.canonicalVolumePath(volume)) {
                val file = FileBrowser.checked(source.path, FileBrowser.roots(c).map { it.path })
                // A probe failure here propagates its own exception rather than cause.
                if (file.isFile) return Uri.fromFile(file).also { direct ->
                    probe(c, direct)
                }
            }
        }
        throw cause
    }
    /**
     * Leaves the source untouched and returns edited.<ext> with original.<ext> beside it in
     * directory.
     */
    suspend fun stage(c: Context, item: MediaItemObj, tags: Map<String, String>, cover: Uri?, directory: File) = withContext(EditorExecution.dispatcher) {
        require(supported(item)) { "Tag editing supports MP3, M4A and FLAC files." }
        // A 513-character value or any NUL fails here, before anything is copied.
        tags.values.forEach { require(it.length <= 512 && !it.contains('\u0000')) { "Tag text is too long or contains a null character" } }
        val name = item.nameRaw!!
        val extension = name.substringAfterLast('.').lowercase(); directory.mkdirs()
        val original = File(directory, "original.$extension"); val output = File(directory, "edited.$extension")
        c.contentResolver.openInputStream(item.uri!!)!!.use { input -> FileOutputStream(original).use { input.copyTo(it) } }
        val coverFile = cover?.let { File(directory, "cover.jpg").apply { MusicCoverStore.writeArtwork(c, this, it) } }
        val arguments = mutableListOf("-nostdin", "-y", "-i", original.path); coverFile?.let { arguments += listOf("-i", it.path) }
        // Keeps all streams and metadata of input 0 and copies codecs without re-encoding.
        arguments += listOf("-map", "0", "-map_metadata", "0", "-c", "copy")
        // The optional map "-0:v?" removes any existing picture without failing when there is
        // none, and the cover's first video stream becomes the attached picture.
        if (coverFile != null) arguments += listOf("-map", "-0:v?", "-map", "1:v:0", "-disposition:v:0", "attached_pic", "-metadata:s:v", "title=Album cover", "-metadata:s:v", "comment=Cover (front)")
        if (extension == "mp3") arguments += listOf("-id3v2_version", "3")
        // Fields absent from tags are written with an empty value.
        fields.keys.forEach { arguments += listOf("-metadata", "$it=${tags[it].orEmpty()}") }
        arguments += output.path
        val context = coroutineContext
        val session = DecoderResources.decode(2, { context.ensureActive() }) { FFmpegKit.executeWithArguments(arguments.toTypedArray()) }
        // Stops a cancelled job before the output is checked.
        coroutineContext.ensureActive()
        check(ReturnCode.isSuccess(session.returnCode) && output.length() > 0L) { "This file could not be updated. The original was kept." }
        // Only title, artist and album are compared, each treated as "" when absent.
        read(c, Uri.fromFile(output)).also { written -> listOf("title", "artist", "album").forEach { check(written[it].orEmpty() == tags[it].orEmpty()) { "Saved $it did not verify. The original was kept." } } }
        output
    }
}
