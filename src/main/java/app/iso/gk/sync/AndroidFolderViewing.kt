/*
 * Lets paired sync peers browse and fetch media, read-only, from folders under the share folder's
 * parent that the user has granted to them. manage shows a dialog that toggles one folder's grant
 * for each paired device, storing a random grant id per folder in that peer's record. reply
 * answers a peer's query by mapping grant ids back to local paths, checking access, then listing,
 * hashing, thumbnailing or reading. All filesystem access goes through open, which hands the
 * callback a descriptor that is closed once the callback returns.
 */
package app.iso.gk.sync

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants.O_CLOEXEC
import android.system.OsConstants.O_NOFOLLOW
import android.system.OsConstants.O_NONBLOCK
import android.system.OsConstants.O_RDONLY
import android.system.OsConstants.SEEK_SET
import android.system.OsConstants.S_ISDIR
import android.system.OsConstants.S_ISREG
import android.util.Base64
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import app.iso.gk.utils.ObvoToStorage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object AndroidFolderViewing {
    /**
     * Key in a peer's JSON record whose object maps each granted absolute folder path to its grant
     * id.
     */
    private const val grants = "viewOnlyFolders"
    /**
     * Recomputed on every access; the !! throws if the share folder has no parent.
     */
    private val base get() = ObvoToStorage.shareFolder().parentFile!!
    /**
     * The trailing slash means the base itself is not eligible, and neither is a sibling such as
     * base + "x"; the remainder after the prefix must also pass validPath.
     */
    fun eligible(path: String) = path.startsWith("${base.absolutePath}/") && RemoteFolderView.validPath(path.removePrefix("${base.absolutePath}/"))

    // Walks the path one component at a time with O_NOFOLLOW so links cannot lead outside the base folder.
    internal fun <T> open(path: String, directory: Boolean, body: (FileDescriptor) -> T): T {
        require(eligible(path))
        // O_NONBLOCK keeps the open from waiting on special files such as FIFOs before the type
        // check below rejects them.
        val flags = O_RDONLY or O_CLOEXEC or O_NOFOLLOW or O_NONBLOCK
        var current = Os.open(base.absolutePath, flags, 0)
        try {
            // For base /b and path /b/m/a.jpg the walk opens "m" and then "a.jpg".
            for (part in path.removePrefix("${base.absolutePath}/").split('/')) {
                require(S_ISDIR(Os.fstat(current).st_mode))
                // Opening through /proc/self/fd/N/part resolves the name inside the directory
                // already held, not by re-reading the full path. If the open throws, current still
                // holds the old descriptor, which finally closes.
                current = ParcelFileDescriptor.dup(current).use {
                    Os.open("/proc/self/fd/${it.fd}/$part", flags, 0)
                }.also { Os.close(current) }
            }
            val mode = Os.fstat(current).st_mode
            require(if (directory) S_ISDIR(mode) else S_ISREG(mode))
            // The descriptor is closed once body returns, so body must not keep it.
            return body(current)
        } finally { Os.close(current) }
    }

    fun manage(c: Context, path: String) {
        if (!eligible(path)) return
        val obj = DeviceSync.config(c)
        val ids = SyncPeers.ids(obj)
        if (ids.isEmpty()) {
            return Toast.makeText(c, "Pair a device in Sync first.", Toast.LENGTH_LONG).show()
        }
        val names = ids.map { SyncPeers.view(obj, it).getJSONObject("peer").optString("name", "Device") }
        // Starts each row checked when that peer already holds a grant for this exact path.
        val selected = BooleanArray(ids.size) { SyncPeers.view(obj, ids[it]).optJSONObject(grants)?.has(path) == true }
        val view = ComposeView(c)
        val dialog = AlertDialog.Builder(c).setTitle("Stream").setView(view)
            .setPositiveButton("Done", null).create()
        // The dialog's window has no lifecycle of its own: the list composes under the activity's.
        (c as? ComponentActivity)?.let { dialog.window!!.decorView.run { setViewTreeLifecycleOwner(it); setViewTreeSavedStateRegistryOwner(it) } }
        view.setContent {
            MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()) {
                val scope = rememberCoroutineScope()
                // Rows are keyed by peer id so each row's remembered state stays with its peer.
                LazyColumn { items(ids.size, key = { ids[it] }) { i ->
                        var checked by remember { mutableStateOf(selected[i]) }
                    var busy by remember { mutableStateOf(false) }
                    // Passing !busy means a row can't be toggled again while its previous change
                    // is still being written.
                    StreamPermission(names[i], checked, !busy) { on ->
                        busy = true
                        scope.launch {
                            try {
                                withContext(Dispatchers.IO) {
                                    // Granting first opens the path as a directory, so an
                                    // unreachable or non-directory path throws and shows the toast
                                    // instead of being stored.
                                    if (on) open(path, true) {}
                                    DeviceSync.store.updatePeer(ids[i]) { peer ->
                                        SyncUnpair.requireActive(peer, ids[i])
                                        val map = peer.optJSONObject(grants) ?: JSONObject()
                                        if (on) {
                                            // An existing id is kept, so granting twice doesn't
                                            // change the id that peer already uses as a root.
                                            if (!map.has(path)) map.put(path, UUID.randomUUID().toString())
                                        } else map.remove(path)
                                        peer.put(grants, map)
                                    }
                                }
                                // The UI state changes only after the store write succeeds; on
                                // failure the row keeps its old value.
                                checked = on
                                selected[i] = on
                            } catch (e: CancellationException) {
                                throw e
                            } catch (_: Exception) {
                                Toast.makeText(c, "Could not change folder access", Toast.LENGTH_LONG).show()
                            } finally { busy = false }
                        }
                    }
                } }
            }
        }
        // Releases the composition, which is bound to the activity's lifecycle rather than the
        // dialog's.
        dialog.setOnDismissListener { view.disposeComposition() }
        dialog.show()
    }

    fun reply(peer: JSONObject, q: JSONObject): JSONObject {
        val granted = peer.optJSONObject(grants) ?: JSONObject()
        // Shared folder paths keyed by their grant id.
        val map = granted.keys().asSequence()
            .filter(::eligible).associateBy({ granted.getString(it) }, { it })
        return when (val op = q.getString("op")) {
            "viewRoots" -> JSONObject().put("entries", JSONArray(map.map { JSONObject().put("root", it.key).put("name", File(it.value).name).put("dir", true) }))
            else -> {
                val root = q.getString("root"); val rel = q.optString("path")
                RemoteFolderView.requireAccess(map.keys, root, rel, op)
                val share = map.getValue(root)
                // An empty rel addresses the shared folder itself.
                val local = if (rel.isEmpty()) share else "$share/$rel"
                if (op == "viewDownload") open(local, false) {
                    val digest = MessageDigest.getInstance("SHA-256")
                    // Reading through a dup means closing the stream does not close the descriptor
                    // that open still owns and that fstat uses below.
                    ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.dup(it)).use { input ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) { val n = input.read(buffer); if (n < 0) break else digest.update(buffer, 0, n) }
                    }
                    val pairs = SyncFolders.list(peer).map { it.path to it.id }
                    val match = mappedStreamDestination(share, rel, pairs)
                    // Empty strings mean no local pair folder matched this file.
                    JSONObject().put("sourcePair", match?.localRoot ?: "")
                        .put("pairRelative", match?.relative ?: "")
                        .put("sourceRoot", share)
                        .put("hash", digest.digest().joinToString("") { h -> "%02x".format(h) })
                        .put("size", Os.fstat(it).st_size)
                } else if (op == "viewThumbnail") open(local, false) {
                    val bitmap = if (rel.substringAfterLast('.').lowercase() in RemoteFolderView.photos) {
                        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeFileDescriptor(it, null, options)
                        var sample = 1
                        // A 4000x3000 photo tries 4000, 2000, 1000 and 500, then stops at sample
                        // 16 (250), so the longest side decodes to at most 384.
                        while (maxOf(options.outWidth, options.outHeight) / sample > 384) sample *= 2
                        BitmapFactory.Options().apply { inSampleSize = sample }
                            .let { decode -> BitmapFactory.decodeFileDescriptor(it, null, decode) }
                    } else MediaMetadataRetriever().run {
                        // Any other file is treated as video: it takes the sync frame nearest time
                        // 0, scaled to fit 192x192.
                        try { setDataSource(it); getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 192, 192) }
                        finally { release() }
                    }
                    val output = ByteArrayOutputStream()
                    // A failed decode or frame grab throws here rather than returning an empty
                    // thumbnail.
                    requireNotNull(bitmap)
                    // The bitmap is recycled even when compression fails.
                    try { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 72, output)) }
                    finally { bitmap.recycle() }
                    JSONObject().put("bytes", Base64.encodeToString(output.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
                } else if (op == "viewRead") open(local, false) {
                    val offset = q.getLong("offset"); val length = q.getLong("length")
                    // An offset equal to the file size is allowed and yields an empty read; a
                    // length must be between 1 and 131072 bytes.
                    require(offset in 0..Os.fstat(it).st_size && length in 1..(128L * 1024L))
                    val bytes = ByteArray(length.toInt()); Os.lseek(it, offset, SEEK_SET)
                    // Only the bytes that read returned are encoded, so a chunk near the end of
                    // the file is shorter than length.
                    JSONObject().put("bytes", Base64.encodeToString(bytes, 0, Os.read(it, bytes, 0, bytes.size), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
                } else open(local, true) {
                    ParcelFileDescriptor.dup(it).use { handle ->
                        val folder = File("/proc/self/fd/${handle.fd}")
                        val after = q.optString("after")
                        // Paging works by name: only names sorted after the "after" cursor are
                        // kept, 100 at most. An absent cursor is empty, so the first page starts
                        // at the lowest name.
                        val names = checkNotNull(folder.list()) { "Folder unavailable" }.filter { name -> RemoteFolderView.visibleName(name) && name > after }.sorted().take(100)
                        val entries = names
                            .mapNotNull { name ->
                                val path = File(folder, name).path
                                // lstat doesn't follow links, so a symlink is neither a directory
                                // nor a regular file and is dropped below, as is any entry that
                                // vanished.
                                val stat = runCatching { Os.lstat(path) }.getOrNull() ?: return@mapNotNull null
                                val dir = S_ISDIR(stat.st_mode)
                                if (dir || (S_ISREG(stat.st_mode) && RemoteFolderView.media(name)))
                                    JSONObject().put("name", name).put("dir", dir).put("size", stat.st_size)
                                else null
                            }
                        // The cursor is the last name scanned, even if filtering dropped it from
                        // entries. A full page of 100 always sets it, and an empty cursor means
                        // the listing is done.
                        JSONObject().put("entries", JSONArray(entries)).put("next", if (names.size == 100) names.last() else "")
                    }
                }
            }
        }
    }
}
