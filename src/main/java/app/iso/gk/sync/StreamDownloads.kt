/*
 * Downloads one file from a paired peer into local storage, and caches media lists under random
 * keys. save checks the stream URI and keeps only accepted folder mappings for the pair. It
 * fetches the file's metadata over one peer session, then takes the destination from a mapping or
 * from a folder the user picks. Byte ranges come over a second session through query and are
 * committed into that folder.
 */
package app.iso.gk.sync

import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.util.Base64
import android.util.LruCache
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.ScanTransferGuard
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Owns one-file download permission, live peer RPC, bytes, and metadata commit. */
object StreamDownloads {
    /**
     * Holds at most four queues; storing a fifth evicts the least recently used one, after which
     * its key yields null.
     */
    private val queues = LruCache<String, List<MediaItemObj>>(4)

    /** Stores the items under a fresh random key and returns that key. */
    fun remember(items: List<MediaItemObj>): String =
        UUID.randomUUID().toString().also { queues.put(it, items) }

    /** Returns the queue stored under key only if it contains the given URI. */
    fun queue(key: String?, uri: Uri): List<MediaItemObj>? =
        key?.let(queues::get)?.takeIf { items -> items.any { it.uri == uri } }

    suspend fun save(activity: FragmentActivity, uri: Uri): String = withContext(Dispatchers.IO) {
        // Only this app's stream authority with exactly four path segments passes; anything else
        // throws IllegalArgumentException.
        require(uri.authority == "${activity.packageName}.stream" && uri.pathSegments.size == 4)
        // Segment 2 is skipped: 0 names the pair, 1 the remote root, 3 the relative path.
        val (pairId, root, rel) = uri.pathSegments.let { Triple(it[0], it[1], it[3]) }
        require(RemoteFolderView.validPath(rel))
        DeviceSync.init(activity)
        val ui = DeviceSync.store.readPeerUi(pairId)
        val mounted = ui.optJSONArray("remoteFolders")
        // A folder counts only if its request (received) or offer (sent) record is for this pair
        // and accepted; a received folder must also be that record's destination.
        val mappings = SyncFolders.list(ui).filter { folder ->
            val record = if (folder.received) ui.optJSONObject("folderRequests")?.optJSONObject(folder.remoteId)
            else ui.optJSONObject("folderOffers")?.optJSONObject(folder.id)
            record?.optString("pair") == pairId && record.optString("status") == "accepted" &&
                (!folder.received || record.optString("destination") == folder.id)
        }
        // Pairs the peer's mounted path for each mapping's remote id with the local path, dropping
        // mappings with no mount or a blank path.
        val publishings = mappings.mapNotNull { folder ->
            mounted?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
                ?.firstOrNull { it.optString("id") == folder.remoteId }
                ?.optString("path")?.takeIf(String::isNotBlank)?.let { it to folder.path }
        }
        val source = session(activity, pairId).use { peer -> query(root, rel, peer, "viewDownload") }
        val destination = resolveStreamDestination(
            source.getString("sourceRoot"), rel, source.optString("sourcePair"),
            source.optString("pairRelative"), mappings.map { it.remoteId to it.path },
            publishings
        )
        // With no mapped destination the user picks a folder; closing the picker returns a message
        // instead of throwing.
        val chosenRoot = destination?.localRoot ?: pick(activity) ?: return@withContext "Download canceled"
        val local = destination?.relative ?: rel
        // Captured so SyncFolder's callback throws CancellationException once this coroutine is
        // cancelled.
        val context = coroutineContext
        // Each range arrives as URL-safe Base64 in the reply's bytes field; the hash and size come
        // from the metadata reply.
        SyncFolder(activity, chosenRoot, { context.ensureActive() }).use { folder ->
            session(activity, pairId).use { transfer ->
                downloadStreamFile(
                    local, source.getString("hash"), source.getLong("size"), folder,
                    { offset, length -> Base64.decode(query(root, rel, transfer, "viewRead", offset, length).getString("bytes"), Base64.URL_SAFE) },
                    { path, hash, size -> folder.commit(path, hash, size, null) }
                )
            }
        }
        MediaScannerConnection.scanFile(activity, arrayOf("$chosenRoot/$local"), null, null)
        "Downloaded to $chosenRoot/$local"
    }

    /**
     * A random registry key keeps overlapping picks from sharing one callback.
     */
    private suspend fun pick(activity: FragmentActivity): String? = withContext(Dispatchers.Main.immediate) {
        val pending = CompletableDeferred<Uri?>()
        val picker = activity.activityResultRegistry.register(
            UUID.randomUUID().toString(), ActivityResultContracts.OpenDocumentTree()
        ) { pending.complete(it) }
        try {
            picker.launch(null)
            // A null result means the picker was canceled; a chosen tree gets persistable read and
            // write grants, and one without a device or SD card path fails with that message.
            pending.await()?.let {
                activity.contentResolver.takePersistableUriPermission(
                    it, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                requireNotNull(ScanTransferGuard.treePath(it)) { "Choose a device or SD card folder" }
            }
        } finally {
            // Runs in finally so the registration is released even if await is cancelled.
            picker.unregister()
        }
    }

    private fun session(activity: FragmentActivity, pairId: String) =
        SyncTransport.openPeer(activity, DeviceSync.store.connection(pairId).getJSONObject("peer"), "jg:view:1")

    private fun query(
        root: String, path: String, session: SyncTransport.Session, op: String, offset: Long = 0, length: Int = 0
    ): JSONObject {
        session.wire.send(JSONObject().put("op", op).put("root", root).put("path", path)
            .put("offset", offset).put("length", length).toString().toByteArray())
        val response = JSONObject(session.wire.receive().decodeToString())
        // Without ok true this throws IllegalStateException with the peer's error text, or
        // Download failed when none is sent.
        check(response.optBoolean("ok")) { response.optString("error", "Download failed") }
        return response
    }
}
