/*
 * Exposes files on a connected peer as read-only content URIs that other apps can query and open.
 * Each URI carries the peer, root, byte size and path, and item() parses them back into an Item. A
 * thumbnail request fetches one JPEG over a session and serves it through a pipe. A full read goes
 * through a proxy file descriptor, whose callback runs on its own handler thread and sends
 * viewRead requests over one session it opens on first use. Releasing the descriptor closes that
 * session and stops the thread.
 */
package app.iso.gk.sync

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.os.ProxyFileDescriptorCallback
import android.os.storage.StorageManager
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.system.ErrnoException
import android.system.OsConstants
import android.util.Base64
import android.webkit.MimeTypeMap
import org.json.JSONObject

class StreamMediaProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        arguments: Array<out String>?,
        sort: String?,
    ): MatrixCursor {
        val item = item(uri)
        // With no projection, the cursor offers the display name and size.
        val columns = projection ?: arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, OpenableColumns.SIZE)

        fun value(column: String): Any? = when (column) {
            // Display name is the last path segment, so "a/b/clip.mp4" gives "clip.mp4".
            MediaStore.MediaColumns.DISPLAY_NAME -> item.path.substringAfterLast('/')
            OpenableColumns.SIZE -> item.size
            else -> null
        }

        // Always exactly one row; any unknown column gets null.
        return MatrixCursor(columns).apply { addRow(columns.map(::value)) }
    }

    override fun getType(uri: Uri): String {
        // A thumbnail request is always served as JPEG, whatever the file's own type.
        if (uri.getQueryParameter("thumbnail") == "1") return "image/jpeg"
        // The text after the last '.' is lowercased, so "clip.MP4" looks up "mp4"; with no '.',
        // the whole path is looked up, and an unknown extension falls back to octet-stream.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(item(uri).path.substringAfterLast('.').lowercase())
            ?: "application/octet-stream"
    }

    /**
     * Insert, delete and update all throw, so callers can only read.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, arguments: Array<out String>?): Nothing =
        throw UnsupportedOperationException()

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        arguments: Array<out String>?,
    ): Nothing = throw UnsupportedOperationException()

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode other than "r" throws IllegalArgumentException.
        require(mode == "r")
        val item = item(uri)
        val local = requireNotNull(context)
        if (uri.getQueryParameter("thumbnail") == "1") {
            DeviceSync.init(local)
            // The peer's connection details come from the store entry keyed by the item's peer.
            val peer = DeviceSync.store.connection(item.peer).getJSONObject("peer")
            val bytes = SyncTransport.openPeer(local, peer, "jg:view:1").use { session ->
                session.wire.send(JSONObject()
                    .put("op", "viewThumbnail")
                    .put("root", item.root)
                    .put("path", item.path)
                    .toString().encodeToByteArray())
                val response = JSONObject(session.wire.receive().decodeToString())
                // A reply without ok=true fails with IllegalStateException.
                check(response.optBoolean("ok", false))
                Base64.decode(response.getString("bytes"), Base64.URL_SAFE)
            }
            // The thumbnail must be between 1 and 131072 bytes.
            require(bytes.size in 1..131_072)
            // openPipeHelper writes the bytes to the pipe's write end on a background thread, and
            // the caller receives the read end.
            return openPipeHelper(uri, "image/jpeg", null, bytes) { fd, _, _, _, data ->
                ParcelFileDescriptor.AutoCloseOutputStream(fd).use { stream -> stream.write(data!!) }
            }
        }
        // Proxy callbacks are delivered on this thread; it is stopped when the descriptor is
        // released or when opening fails.
        val thread = HandlerThread("obvoTo stream reader").apply { start() }
        val callback = object : ProxyFileDescriptorCallback() {
            // Created by the first read and reused by later reads until an error clears it.
            var session: SyncTransport.Session? = null

            override fun onGetSize(): Long = item.size

            override fun onRead(offset: Long, size: Int, out: ByteArray): Int {
                // A read at or past the end returns 0, which the reader takes as end of file.
                if (offset >= item.size || size == 0) return 0
                return try {
                    DeviceSync.init(local)
                    val active = session ?: run {
                        val peer = DeviceSync.store.connection(item.peer).getJSONObject("peer")
                        SyncTransport.openPeer(local, peer, "jg:view:1").also { session = it }
                    }
                    // The request is clamped to what is left and to 131072 bytes, e.g. size
                    // 200000, offset 150000 and request 131072 gives 50000.
                    val count = minOf(size.toLong(), item.size - offset, 131_072L).toInt()
                    active.wire.send(JSONObject()
                        .put("op", "viewRead")
                        .put("root", item.root)
                        .put("path", item.path)
                        .put("offset", offset)
                        .put("length", count)
                        .toString().encodeToByteArray())
                    val response = JSONObject(active.wire.receive().decodeToString())
                    check(response.optBoolean("ok", false))
                    val bytes = Base64.decode(response.getString("bytes"), Base64.URL_SAFE)
                    // The peer may return fewer bytes than asked, but never zero or more than
                    // count.
                    require(bytes.size in 1..count)
                    bytes.copyInto(out)
                    bytes.size
                } catch (exception: Exception) {
                    // Any failure drops the session so the next read opens a fresh one, and the
                    // caller sees EIO.
                    session?.close()
                    session = null
                    throw ErrnoException("read", OsConstants.EIO, exception)
                }
            }

            override fun onRelease() {
                try {
                    session?.close()
                } finally {
                    // Runs in finally so the thread stops even if closing the session throws.
                    thread.quitSafely()
                }
            }
        }
        return try {
            local.getSystemService(StorageManager::class.java)
                .openProxyFileDescriptor(ParcelFileDescriptor.MODE_READ_ONLY, callback, Handler(thread.looper))
        } catch (exception: Exception) {
            // Without this the reader thread would keep running when no descriptor exists.
            thread.quitSafely()
            throw exception
        }
    }

    private fun item(uri: Uri): Item {
        val chunks = uri.pathSegments
        // Segments are peer, root, size, path; the path is one encoded segment because uri() adds
        // it with a single appendPath.
        require(chunks.size == 4 && RemoteFolderView.validPath(chunks[3]) && RemoteFolderView.media(chunks[3]))
        val size = chunks[2].toLong()
        require(size >= 0)
        return Item(chunks[0], chunks[1], chunks[3], size)
    }

    private data class Item(val peer: String, val root: String, val path: String, val size: Long)

    companion object {
        /**
         * Builds the URI in the exact segment order item() expects.
         */
        fun uri(context: Context, peer: String, root: String, path: String, size: Long): Uri {
            require(RemoteFolderView.validPath(path) && RemoteFolderView.media(path) && size >= 0)
            return Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority("${context.packageName}.stream")
                .appendPath(peer)
                .appendPath(root)
                .appendPath(size.toString())
                .appendPath(path)
                .build()
        }
    }
}
