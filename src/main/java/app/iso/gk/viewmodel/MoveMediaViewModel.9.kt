package app.iso.gk.viewmodel

import android.app.Application
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import app.iso.gk.model.MediaItemObj
import app.iso.gk.repositories.FavoritesRepository
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.MediaIdentity
import app.iso.gk.utils.MoveFileNames
import app.iso.gk.utils.MovePaths
import app.iso.gk.utils.TransferAutomation
import app.iso.gk.utils.TransferCompletion
import app.iso.gk.utils.TransferProgress
import app.iso.gk.utils.readMediaMetadata
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Moves or copies selected photos and videos into an album folder.
 *
 * Moves try a rename first and fall back to copy-then-delete.
 */
class MoveMediaViewModel(application: Application) : AndroidViewModel(application) {

    private companion object

    private val favorites = FavoritesRepository(application)

    private var transferProgressId = 0L
    private var overwriteBackup: File? = null
    private var completionPublished = false
    private var undoTransfer = false
    private val undoEntries = LinkedHashMap<Long, TransferCompletion.Entry>()

    /**
     * True if the user is copying the media
     */
    var copyOnly: Boolean = false
    private var pendingAlbumName: String? = null

    /**
     * Name to give the destination instead of the source name, if set.
     */
    private var restoreName: String? = null

    /**
     * Paths queued for a single media scan while a batch runs; null outside a batch.
     */
    private var batchIndexPaths: LinkedHashSet<String>? = null

    /**
     * Move the image or video to a different folder, renaming when possible and
     * falling back to copy-then-delete.
     */
    private suspend fun moveLegacyFile(mediaItem: MediaItemObj, targetFolderPath: String): MediaItemObj? {
        val folderPath = mediaItem.folderPath ?: return null
        val nameRaw = mediaItem.nameRaw ?: return null
        val source = File(folderPath, nameRaw)
        if (!source.exists()) {
            LibraryDebugLog.mark(getApplication(), "move.legacy.skip", "id=${mediaItem.id} reason=missing_source path=${source.absolutePath}")
            return null
        }
        val destinationDir = File(targetFolderPath)
        if (!destinationDir.exists()) destinationDir.mkdirs()
        // An existing name is never overwritten. A free variant comes from MoveFileNames.unique,
        // and restoreName, when set, replaces the source name.
        val destination = destinationDir.uniqueFile(restoreName ?: nameRaw)
        TransferProgress.target(transferProgressId, destination.path)
        // A failed rename, for example across storage volumes, falls back to copy-then-delete
        // below, so the destination name is claimed before either attempt.
        val renamed = source.renameTo(destination)
        LibraryDebugLog.mark(getApplication(), "move.legacy.result", "id=${mediaItem.id} moved=$renamed target=${destination.absolutePath}")
        if (renamed) {
            // The old path is scanned so the media store drops its entry for the moved file.
            indexPath(source.absolutePath)
            return scannedDestination(mediaItem, targetFolderPath, destination.name, Uri.fromFile(destination))
        }
        val copied = copyLegacyFile(mediaItem, targetFolderPath) ?: return null
        // A copy whose source cannot be deleted would leave the media in both places. The move is
        // then abandoned and null is returned.
        if (!source.delete()) {
            // The source could not be removed, so the copy is discarded again.
            val copiedName = copied.nameRaw ?: return null
            File(targetFolderPath, copiedName).delete()
            // The discarded copy's path is scanned so the media store forgets the entry the copy
            // may have gained.
            indexPath(File(targetFolderPath, copiedName).absolutePath)
            return null
        }
        indexPath(source.absolutePath)
        return copied
    }

    private fun indexPath(path: String) {
        val paths = batchIndexPaths
        if (paths != null) {
            // A set keeps each path once and in first-queued order for the single scan at the end
            // of the batch.
            paths.add(path)
        } else {
            @Suppress("DEPRECATION")
            MediaScannerConnection.scanFile(getApplication(), arrayOf(path), null, null)
        }
    }

    private suspend fun scannedDestination(
        original: MediaItemObj, folderPath: String, name: String, fallbackUri: Uri,
    ): MediaItemObj? {
        val context = getApplication<Application>()
        val destinationPath = File(folderPath, name).absolutePath
        val paths = batchIndexPaths
        // In a batch, the path is queued for a later scan instead of waiting for the scanner.
        if (paths != null) {
            paths.add(destinationPath)
            return original.copy(
                id = MediaIdentity.externalId(fallbackUri.toString()),
                contentUri = fallbackUri,
                name = name,
                folderName = File(folderPath).name,
                folderPath = folderPath,
                nameNoExt = name.substringBeforeLast('.'),
            )
        }
        val scanned = withTimeoutOrNull(10_000L) {
            suspendCoroutine<Uri?> { continuation ->
                @Suppress("DEPRECATION")
                MediaScannerConnection.scanFile(context, arrayOf(destinationPath), null) { _, uri ->
                    continuation.resume(uri)
                }
            }
        }
        // A null uri from the scanner leaves the destination with the file uri and an id derived
        // from it.
        val destinationUri = scanned ?: fallbackUri
        val indexed = if (scanned == null) {
            // Without a scanned uri, derive the id from the fallback uri.
            MediaIdentity.externalId(fallbackUri.toString())
        } else {
            original.id
        }
        val destination = original.copy(
            id = indexed,
            contentUri = destinationUri,
            name = name,
            folderName = File(folderPath).name,
            folderPath = folderPath,
            nameNoExt = name.substringBeforeLast('.'),
        )
        // Metadata is re-read only for a file the scanner indexed.
        return if (scanned != null) readMediaMetadata(context, destination, false) else destination
    }

    /**
     * Get the relative path of a folder in primary external storage.
     */
    private fun toRelativePath(folderPath: String): String =
        MovePaths.primaryRelativePath(Environment.getExternalStorageDirectory().absolutePath, folderPath)

    /**
     * Get the relative path of a folder below the given document tree.
     */
    private fun getRelativePathForTree(treeUri: Uri, folderPath: String): String? {
        val documentId = MovePaths.documentId(Environment.getExternalStorageDirectory().absolutePath, folderPath) ?: return null
        // Gives null when the folder has no document id or the uri is not a document tree, since
        // getTreeDocumentId then throws.
        return MovePaths.relativeToTree(runCatching { DocumentsContract.getTreeDocumentId(treeUri) }.getOrNull() ?: return null, documentId)
    }

    /**
     * Find or create a subfolder below the document tree.
     * Such folders can only be accessed through the SAF API.
     */
    private fun getOrCreateFolder(treeUri: Uri, relativePath: String): DocumentFile? {
        val context = getApplication<Application>()
        val root = DocumentFile.fromTreeUri(context, treeUri) ?: return null
        // Blank segments from leading or doubled separators are skipped. Each missing segment is
        // created, and once a lookup or create fails, the rest stays null.
        return relativePath.split(File.separatorChar).filter(String::isNotBlank)
            .fold<String, DocumentFile?>(root) { current, part ->
                current?.findFile(part) ?: current?.createDirectory(part)
            }
    }

    /**
     * Generate a document name not yet used in [folder].
     */
    private fun uniqueDocumentName(folder: DocumentFile, fileName: String): String =
        MoveFileNames.unique(fileName) { candidate -> folder.findFile(candidate) != null }

    /**
     * Generate a file in this folder whose name is not yet taken, using [MoveFileNames.unique].
     */
    private fun File.uniqueFile(fileName: String): File =
        File(this, MoveFileNames.unique(fileName) { name -> File(this, name).exists() })

    internal fun finishTransfer() {
        TransferProgress.finish(transferProgressId)
        // Publishes at most once per transfer, and not while an undo runs.
        if (completionPublished || undoTransfer) return
        completionPublished = true
        if (undoEntries.isEmpty()) {
            // With nothing recorded, no receipt is offered and the overwrite backup is no longer
            // needed.
            TransferCompletion.finishWithoutReceipt(transferProgressId)
            overwriteBackup?.delete()
            return
        }
        // The entries are snapshotted before clearing so the undo keeps them.
        val entries = undoEntries.values.toList()
        undoEntries.clear()
        val context = getApplication<Application>()
        val repository = favorites
        // copyOnly is captured here so a later change does not alter how this transfer is undone.
        val copying = copyOnly
        val undo: suspend () -> Unit = { finishTransferUndo(context, repository, entries, copying) }
        TransferAutomation.completed(
            context,
            entries.mapNotNull { it.destination.folderPath },
            copying,
        )
        TransferCompletion.offer(transferProgressId, copying, pendingAlbumName, entries, undo)
    }

}
