/*
 * Stores user-created album folders as a JSON array in private shared preferences, each record
 * holding a document URI, a name, a filesystem path and a random generation token. remember adds
 * records, rebase moves them after a folder rename, and load turns them back into Album objects.
 * Removal goes through withDirectoryCleanup. It writes a recovery file listing the matching
 * records before the caller's operation runs, and prunes them afterwards. recoverCleanup replays
 * any recovery files left behind.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.util.AtomicFile
import androidx.documentfile.provider.DocumentFile
import app.iso.gk.model.Album
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import kotlin.io.use

object CreatedAlbums {
    private fun prefs(context: Context) = context.getSharedPreferences("created_albums", Context.MODE_PRIVATE)

    /**
     * Turns a volume:relative document ID into an absolute path, or returns null if there is no
     * colon or any segment is "." or "..". Example: "primary:DCIM/Trips/" with primaryRoot
     * "/storage/emulated/0/" gives "/storage/emulated/0/DCIM/Trips", and "primary:" gives the root
     * alone.
     */
    fun absolutePath(documentId: String, primaryRoot: String): String? {
        if (!documentId.contains(':')) return null
        val volume = documentId.substringBefore(':')
        val relative = documentId.substringAfter(':').trim('/')
        if (relative.split('/').any { it == "." || it == ".." }) return null
        // A non-primary volume maps under /storage only if it passes the pattern check and is not
        // "emulated". Any other volume yields null.
        val root = when {
            volume == "primary" -> primaryRoot.trimEnd('/')
            Regex("").matches(volume) && volume != "emulated" -> "/storage/$volume"
            else -> return null
        }
        return if (relative.isEmpty()) root else "$root/$relative"
    }

    /**
     * Drops any record with the same path, so each path is stored at most once, then appends the
     * new record with a fresh generation. check throws if the synchronous commit fails.
     */
    @Synchronized
    fun remember(context: Context, uri: Uri, name: String, path: String) {
        val old = JSONArray(prefs(context).getString("directories", "[]"))
        val albums = JSONArray()
        for (i in 0 until old.length()) {
            val album = old.getJSONObject(i)
            if (album.getString("path") != path) albums.put(album)
        }
        albums.put(JSONObject()
            .put("uri", uri.toString())
            .put("name", name)
            .put("path", path)
            .put("generation", java.util.UUID.randomUUID().toString()))
        check(prefs(context).edit().putString("directories", albums.toString()).commit())
    }

    private fun cleanupDirectory(context: Context) = File(context.filesDir, "created-album-cleanup")

    /**
     * An unreadable listing (null) also counts as pending, so recovery is not skipped.
     */
    fun cleanupPending(context: Context): Boolean {
        val directory = cleanupDirectory(context)
        return directory.exists() && ((directory.listFiles() ?: return true).isNotEmpty())
    }

    private fun writeCleanup(file: File, value: JSONObject) { RecoveryRecordStorage.write(file, value.toString().toByteArray(Charsets.UTF_8)) }

    /**
     * Removes a record only if its exact JSON text is in the recovery file and its path no longer
     * exists on disk. A record edited since the file was written no longer matches and is kept.
     * The file is cleared only after the commit succeeds, so a failed write leaves it for
     * recoverCleanup.
     */
    private fun finishCleanup(context: Context, file: File, value: JSONObject) {
        check(value.getInt("version") == 1)
        val entries = value.getJSONArray("entries")
        val expired = List(entries.length()) { entries.getJSONObject(it).toString() }.toSet()
        val old = JSONArray(prefs(context).getString("directories", "[]"))
        val albums = JSONArray()
        for (i in 0 until old.length()) {
            val album = old.getJSONObject(i)
            if (album.toString() !in expired || File(album.getString("path")).exists()) albums.put(album)
        }
        check(prefs(context).edit()
            .putString("directories", albums.toString())
            .putString("cleanup_generation", java.util.UUID.randomUUID().toString())
            .commit()) { "Folder discovery cleanup is pending; recovery receipt retained" }
        RecoveryRecordStorage.clear(file)
    }

    /**
     * Collects records that FolderRenamePaths.rebase accepts for path, rebasing onto itself so
     * only the match matters. It saves them to a uniquely named recovery file before anything
     * changes, and returns null without writing if none match.
     */
    private fun prepareCleanup(context: Context, path: String): Pair<File, JSONObject>? {
        val old = JSONArray(prefs(context).getString("directories", "[]"))
        val expired = JSONArray()
        for (i in 0 until old.length()) {
            val album = old.getJSONObject(i)
            if (FolderRenamePaths.rebase(album.getString("path"), path, path) != null) expired.put(album)
        }
        if (expired.length() == 0) return null
        val file = File(cleanupDirectory(context), java.util.UUID.randomUUID().toString() + ".json")
        val cleanup = JSONObject().put("version", 1).put("entries", expired)
        writeCleanup(file, cleanup)
        return file to cleanup
    }

    /**
     * Order matters: recovery files are written first, then operation runs, then records are
     * pruned. If operation throws, the files stay on disk for recoverCleanup. Duplicate paths are
     * collapsed, and operation's result is returned.
     */
    @Synchronized
    fun <T> withDirectoryCleanup(context: Context, paths: Collection<String>, operation: () -> T): T {
        BackupReadOnly.requireWritable()
        BackupReadOnly.beginRecycleMove().use {
            val pending = paths.distinct().mapNotNull { prepareCleanup(context, it) }
            val value = operation()
            pending.forEach { (file, cleanup) -> finishCleanup(context, file, cleanup) }
            return value
        }
    }

    /**
     * Runs an empty operation, so the record survives if its folder still exists.
     */
    @Synchronized fun forget(context: Context, path: String) { withDirectoryCleanup(context, listOf(path)) {} }

    @Synchronized
    fun recoverCleanup(context: Context) {
        BackupReadOnly.requireWritable()
        BackupReadOnly.beginRecycleMove().use {
            val directory = cleanupDirectory(context)
            if (!directory.exists()) return
            val failures = mutableListOf<Exception>()
            // Maps a ".new" temporary name back to its base file and deduplicates before each file
            // is read through AtomicFile.
            RecoveryRecordStorage.records(directory).map { File(it.path.removeSuffix("").removeSuffix(".new")) }.distinctBy { it.path }.filter { it.extension == "json" }.forEach {
                try {
                    finishCleanup(context, it, JSONObject(String(AtomicFile(it).readFully(), Charsets.UTF_8)))
                } catch (e: Exception) {
                    // Failures are collected so one bad file does not block the rest. They are
                    // reported together at the end, with the first as the cause.
                    failures.add(e)
                }
            }
            if (failures.isNotEmpty()) throw java.io.IOException("${failures.size} saved-folder cleanup operation(s) need recovery", failures.first())
        }
    }

    /**
     * Moves each record under oldRoot to the new location: its path, its name as the last path
     * segment, and its URI rebuilt inside the same tree. A record that doesn't rebase or has no
     * document ID stays unchanged.
     */
    @Synchronized
    fun rebase(context: Context, oldRoot: String, newRoot: String) {
        val albums = JSONArray(prefs(context).getString("directories", "[]"))
        for (i in 0 until albums.length()) {
            val album = albums.getJSONObject(i)
            val old = album.getString("path")
            val path = FolderRenamePaths.rebase(old, oldRoot, newRoot) ?: continue
            val uri = Uri.parse(album.getString("uri"))
            val documentId = FolderRenamePaths.documentId(path) ?: continue
            album.put("path", path)
                .put("name", path.substringAfterLast('/'))
                .put("uri", DocumentsContract.buildDocumentUriUsingTree(uri, documentId).toString())
        }
        check(prefs(context).edit().putString("directories", albums.toString())
            .putString("rename_recovery_generation", java.util.UUID.randomUUID().toString())
            .commit()) { "Could not persist renamed folder discovery; recovery retained" }
    }

    /**
     * A corrupt array yields an empty list, and a record that fails is skipped. A record becomes
     * an Album only if its document or its stored path is a directory. The path is recomputed from
     * the document ID, and the provider's current name is preferred over the stored one.
     */
    fun load(context: Context): List<Album> {
        val saved = runCatching {
            JSONArray(prefs(context).getString("directories", "[]"))
        }.getOrDefault(JSONArray())
        return buildList {
            for (i in 0 until saved.length()) {
                runCatching {
                    val record = saved.getJSONObject(i)
                    val uri = Uri.parse(record.getString("uri"))
                    val root = DocumentFile.fromSingleUri(context, uri)
                    val fallback = File(record.getString("path"))
                    if (root?.isDirectory == true || fallback.isDirectory) {
                        val name = root?.name ?: record.getString("name")
                        val documentId = DocumentsContract.getDocumentId(uri)
                        val primaryRoot = Environment.getExternalStorageDirectory().absolutePath
                        absolutePath(documentId, primaryRoot)?.let { path ->
                            add(Album(name, -1, emptyList(), path))
                        }
                    }
                }
            }
        }
    }
}
