/*
 * Browses a remote peer's folders in-app and hands chosen files to local viewer activities. Every
 * page or thumbnail fetch opens its own session on the IO dispatcher and sends one JSON query. It
 * reads one JSON reply, which fails unless it carries a true ok flag. show puts a Compose browser
 * over the activity's content view, wired to page, thumbnail, media and a download callback. media
 * resolves a stream URI, picks a viewer by MIME type and, for visual files, attaches the folder's
 * other visual files as an album.
 */
package app.iso.gk.sync

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.ViewGroup
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.viewer.ExternalDocumentMetadata
import app.iso.gk.ui.viewer.FileViewerActivity
import app.iso.gk.ui.viewer.MusicPlayerActivity
import app.iso.gk.ui.viewer.PdfViewerActivity
import app.iso.gk.ui.viewer.VideoPlayerActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Opens a remote folder in-app and hands files to the local media streamer. */
class RemoteFolderBrowser(
    private val fragment: Fragment,
    private val peerId: String,
) {
    /**
     * Both getters are evaluated on each access, so they throw if the fragment is detached or has
     * no view at that moment.
     */
    private val context get() = fragment.requireContext()
    private val scope get() = fragment.viewLifecycleOwner.lifecycleScope

    /**
     * DeviceSync is initialised before its store is read; the peer record is the "peer" object
     * stored under peerId, opened with a fixed string identifier.
     */
    private fun open(c: Context): SyncTransport.Session {
        DeviceSync.init(c)
        return SyncTransport.openPeer(
            c,
            DeviceSync.store.readPeerUi(peerId).getJSONObject("peer"),
            "jg:view:1",
        )
    }

    /**
     * Sends one query and reads one reply on the same session; a reply without ok throws with the
     * remote error text, or a fallback, and media's catch shows that text in a dialog.
     */
    private fun request(session: SyncTransport.Session, query: JSONObject): JSONObject {
        session.wire.send(query.toString().toByteArray())
        return JSONObject(session.wire.receive().decodeToString()).also { response ->
            check(response.optBoolean("ok")) { response.optString("error", "Folder unavailable") }
        }
    }

    /**
     * An empty root asks for the list of roots instead of a folder listing. The after cursor pages
     * through results, and next is empty when the reply has none. Entries default to size 0 and
     * root "" when those keys are missing.
     */
    suspend fun page(root: String, path: String, after: String): ViewingPage {
        // The context is read on the caller's thread before switching to IO, since requireContext
        // must see the fragment still attached.
        val c = context
        return withContext(Dispatchers.IO) {
            // use closes the session even when request or parsing throws.
            open(c).use { session ->
                val response = request(session, JSONObject()
                    .put("op", if (root.isEmpty()) "viewRoots" else "viewList")
                    .put("root", root)
                    .put("path", path)
                    .put("after", after))
                val arrayEntries = response.getJSONArray("entries")
                val entries = List(arrayEntries.length()) { index ->
                    val item = arrayEntries.getJSONObject(index)
                    ViewingEntry(
                        item.getString("name"),
                        item.getBoolean("dir"),
                        item.optLong("size"),
                        item.optString("root"),
                    )
                }
                ViewingPage(entries, response.optString("next"))
            }
        }
    }

    suspend fun thumbnail(root: String, path: String): ImageBitmap? {
        val c = context
        return withContext(Dispatchers.IO) {
            open(c).use { session ->
                val encoded = request(session, JSONObject()
                    .put("op", "viewThumbnail")
                    .put("root", root)
                    .put("path", path))
                    .getString("bytes")
                // Encoded thumbnails longer than 180,000 characters are rejected with an exception
                // before decoding.
                require(encoded.length <= 180_000)
                val bytes = Base64.decode(encoded, Base64.URL_SAFE)
                // Returns null when the bytes are not a decodable image; show's wrapper turns that
                // null into an exception.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }
        }
    }

    fun show(album: ViewingEntry? = null) {
        val overlay = ComposeView(context)
        val host = fragment.requireView().rootView.findViewById<ViewGroup>(android.R.id.content)
        host.addView(overlay, ViewGroup.LayoutParams(0, 0))
        // Removes only this overlay; it is called from the close callback and again when the view
        // is destroyed.
        fun dismiss() = host.removeView(overlay)
        overlay.setContent {
            MaterialTheme(if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()) {
                RemoteAlbumBrowser(
                    load = ::page,
                    play = ::media,
                    close = ::dismiss,
                    album = album,
                    thumbnail = { root, path -> requireNotNull(thumbnail(root, path)) },
                    download = { root, path -> StreamDownloads.save(fragment.requireActivity(), StreamMediaProvider.uri(context, peerId, root, path, 0L)) },
                )
            }
        }
        // Each call to show registers its own observer, so every overlay is removed when the
        // fragment's view lifecycle ends.
        fragment.viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = dismiss()
        })
    }

    private fun errorMessage(cause: Exception) {
        // The dialog is skipped when the fragment is no longer added, since context would throw.
        if (fragment.isAdded) AlertDialog.Builder(context)
            .setMessage(cause.message ?: "Device unavailable")
            .setPositiveButton("Close", null)
            .show()
    }

    fun media(root: String, path: String, length: Long) {
        // Runs in the view's lifecycle scope, so leaving the screen cancels the lookup and the
        // launch.
        scope.launch {
            try {
                val uri = StreamMediaProvider.uri(context, peerId, root, path, length)
                // A URI with no known type throws here and ends in the error dialog.
                val type = requireNotNull(context.contentResolver.getType(uri))
                val activity = when {
                    type.startsWith("audio/") -> MusicPlayerActivity::class.java
                    // Images go to the video player too, so a photo opens in the same viewer that
                    // holds the album.
                    type.startsWith("video/") || type.startsWith("image/") -> VideoPlayerActivity::class.java
                    type == "application/pdf" -> PdfViewerActivity::class.java
                    else -> FileViewerActivity::class.java
                }
                val viewer = Intent(context, activity)
                    .setAction(Intent.ACTION_VIEW)
                    .setDataAndType(uri, type)
                if (RemoteFolderView.visual(path)) {
                    // For "a/b/c.jpg" the parent is "a/b"; for "c.jpg" it is "" because there is
                    // no slash.
                    val parent = path.substringBeforeLast('/', "")
                    viewer.putExtra("stream.album", StreamDownloads.remember(
                        streamDirectory(::page, root, parent).filter { !it.directory && RemoteFolderView.visual(it.name) }.map {
                            val itemPath = if (parent.isEmpty()) it.name else "$parent/${it.name}"
                            val itemUri = StreamMediaProvider.uri(context, peerId, root, itemPath, it.size)
                            val itemType = context.contentResolver.getType(itemUri).orEmpty()
                            MediaItemObj(
                                id = ExternalDocumentMetadata.stableId(itemUri.toString()),
                                uri = itemUri,
                                nameRaw = it.name,
                                mediaType = if (itemType.startsWith("video/")) 3 else 1,
                                mimeType = itemType,
                            )
                        },
                    ))
                }
                fragment.startActivity(viewer)
            }
            catch (cancelled: CancellationException) { throw cancelled }
            catch (cause: Exception) { errorMessage(cause) }
        }
    }
}
