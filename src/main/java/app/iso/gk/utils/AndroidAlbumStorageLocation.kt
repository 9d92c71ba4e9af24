/*
 * Works out which kind of storage an album folder (a file path or a content URI) lives on by
 * comparing it with the app's own storage roots and the removable volumes now mounted. resolve
 * first turns a content URI into a path through its document id where it can. It adds the /sdcard
 * and /storage/self/primary aliases of each app root, then passes both root sets to
 * androidAlbumStorageKind. mountedRoots keeps the removable-volume map in synchronized shared
 * state for five seconds, so repeated calls skip the StorageManager query.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import app.obvoto.shared.controls.AlbumStorageKind
import app.obvoto.shared.controls.AlbumStorageLocation
import app.obvoto.shared.controls.androidAlbumStorageKind
import java.util.Locale

object AndroidAlbumStorageLocation {
    private var removable: Map<String, AlbumStorageKind> = emptyMap()
    /**
     * Elapsed-realtime deadline for the cached map; starting at zero forces a scan on the first
     * call.
     */
    private var expiresAt = 0L

    @Synchronized
    private fun mountedRoots(context: Context): Map<String, AlbumStorageKind> {
        val now = SystemClock.elapsedRealtime()
        if (now < expiresAt) return removable
        val roots = mutableMapOf<String, AlbumStorageKind>()
        context.getSystemService(StorageManager::class.java).storageVolumes.forEach { volume ->
            if (volume.isPrimary || !volume.isRemovable) return@forEach
            val description = volume.getDescription(context).lowercase(Locale.ROOT)
            // Plain description heuristic: a volume described as "USB drive" becomes DRIVE, and
            // every other removable volume counts as SD_CARD.
            val kind = if (
                description.contains("usb") ||
                description.contains("ssd") ||
                description.contains("flash drive")
            ) AlbumStorageKind.DRIVE
            else AlbumStorageKind.SD_CARD
            if (Build.VERSION.SDK_INT >= 30) volume.directory?.path?.let { roots[it] = kind }
            // A blank or missing uuid adds no paths, while a usable one is keyed under both its
            // /storage and /mnt/media_rw mount paths.
            volume.uuid?.takeIf(String::isNotBlank)?.let {
                roots["/storage/$it"] = kind
                roots["/mnt/media_rw/$it"] = kind
            }
        }
        // An immutable snapshot is stored, so callers never see the map change while the next scan
        // fills roots.
        removable = roots.toMap()
        expiresAt = now + 5_000
        return removable
    }

    fun resolve(context: Context, folder: String): AlbumStorageLocation {
        val path = if (folder.startsWith("content://")) {
            val uri = Uri.parse(folder)
            // getDocumentId throws on a bare tree URI, so the tree document id is tried next; if
            // neither resolves, the raw URI string is used as the path.
            val documentId = runCatching { DocumentsContract.getDocumentId(uri) }.getOrNull()
                ?: runCatching { DocumentsContract.getTreeDocumentId(uri) }.getOrNull()
            documentId
                ?.let { StorageTreePath.resolve(context, uri.authority, it) }
                ?: folder
        } else folder
        val primary = Environment.getExternalStorageDirectory().path
        val roots = listOf(ObvoToStorage.destinationRoot().path, ObvoToStorage.legacyRoot().path)
            .flatMap { root ->
                val suffix = root.removePrefix(primary)
                listOf(root, "/sdcard$suffix", "/storage/self/primary$suffix")
            }
        return AlbumStorageLocation(
            androidAlbumStorageKind(path, roots, mountedRoots(context)),
            path,
        )
    }
}
