package app.iso.gk.viewmodel

import android.app.Application
import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.MoveFileNames
import app.iso.gk.utils.MovePaths
import app.iso.gk.utils.RecycleFileExtras
import app.iso.gk.utils.TransferProgress
import app.iso.gk.utils.readMediaMetadata
import java.io.File
import java.security.MessageDigest

// Part 7 of 10 of the MoveMediaViewModel class. This file shows the code that moves one matched
// media file into a target folder, through the MediaStore or through SD card document access.
// Members declared elsewhere in the class that this part uses:
//   fun findTreeForPath(path: String): Uri?
//   private fun organizerSourceStillCurrent(item: MediaItemObj): Boolean
//   private suspend fun moveLegacyFile(mediaItem: MediaItemObj, targetFolderPath: String): MediaItemObj?
//   private fun indexPath(path: String)
//   private suspend fun scannedDestination(original: MediaItemObj, folder: String, name: String, fallbackUri: Uri): MediaItemObj?
//   private fun toRelativePath(folderPath: String): String?
//   private fun getRelativePathForTree(treeUri: Uri, folderPath: String): String?
//   private fun getOrCreateFolder(treeUri: Uri, relativePath: String): DocumentFile?
//   private fun uniqueDocumentName(folder: DocumentFile, fileName: String): String
class MoveMediaViewModel(application: Application) : AndroidViewModel(application) {
    internal var restoreName: String? = null
    internal var copyOnly = false
    internal var transferProgressId = 0L
    private var organizerSourceAllowed: ((MediaItemObj) -> Boolean)? = null
    private var organizerSourceChanged = false
    private suspend fun moveMatchedFile(item: MediaItemObj, destination: String): MediaItemObj? {
        // Direct file access works before scoped storage or with all-files access.
        val processStorage = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()
        val mediaStoreSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            item.folderPath?.let(::toRelativePath) != null
        val mediaStore = if (mediaStoreSupported) moveMediaStoreItem(item, destination) else null
        // A successful MediaStore move ends here. So does a source that no longer matches the
        // organizer's expected path, in which case no fallback runs.
        if (mediaStore != null || organizerSourceChanged) return mediaStore
        // The source is checked again before each fallback, because the MediaStore attempt may
        // have run against a file that has since changed.
        if (!organizerSourceStillCurrent(item)) return null
        val legacy = if (processStorage) moveLegacyFile(item, destination) else null
        if (legacy != null) return legacy
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            organizerSourceStillCurrent(item)) {
            moveWithSdCardAccess(item, destination)
        } else {
            null
        }
    }
    private fun moveMediaStoreItem(mediaItem: MediaItemObj, targetFolderPath: String): MediaItemObj? {
        val context = getApplication<Application>()
        val uri = mediaItem.uri ?: return null
        // Only items whose URI comes from MediaStore, and which are not generic recycle entries,
        // can be moved by updating their row.
        if (uri.authority != MediaStore.AUTHORITY || RecycleFileExtras.generic(mediaItem)) return null
        val relativePath = toRelativePath(targetFolderPath) ?: run {
            LibraryDebugLog.mark(context, "move.mediastore.skip", "id=${mediaItem.id} reason=relative_path target=$targetFolderPath")
            return null
        }
        val sourceName = restoreName ?: mediaItem.nameRaw ?: return null
        // A name counts as taken when a MediaStore row already has its absolute path in the target
        // folder as its DATA value.
        val name = MoveFileNames.unique(sourceName) { fileName ->
            context.contentResolver.query(MediaStore.Files.getContentUri("external"), arrayOf(MediaStore.Files.FileColumns._ID), "${MediaStore.Files.FileColumns.DATA}=?", arrayOf(File(targetFolderPath, fileName).absolutePath), null)?.use { it.moveToFirst() } ?: false
        }
        val values = ContentValues().apply {
            put(MediaStore.Files.FileColumns.RELATIVE_PATH, relativePath)
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        }
        return runCatching {
            // With an organizer filter set, the update also requires the row's DATA to still equal
            // the source path the item was scanned with. A file moved or renamed in the meantime
            // then updates zero rows.
            val updated = context.contentResolver.update(
                uri,
                values,
                organizerSourceAllowed?.let { "${MediaStore.Files.FileColumns.DATA}=?" },
                organizerSourceAllowed?.let { arrayOf(File(mediaItem.folderPath.orEmpty(), mediaItem.nameRaw.orEmpty()).path) }
            )
            // A zero count under the filter means the source changed, so the caller skips the
            // legacy and SD card fallbacks.
            if (updated == 0 && organizerSourceAllowed != null) organizerSourceChanged = true
            LibraryDebugLog.mark(context, "move.mediastore.result", "id=${mediaItem.id} relative=$relativePath updated=$updated")
            if (updated <= 0) null else readMediaMetadata(
                context,
                mediaItem.copy(nameRaw = name, name = File(targetFolderPath).name, folderPath = targetFolderPath),
                false
            )
        }.getOrElse { throwable ->
            if (throwable is SecurityException) throw throwable
            LibraryDebugLog.mark(context, "move.mediastore.exception", "id=${mediaItem.id} message=${throwable.message}")
            null
        }
    }
    internal suspend fun moveWithSdCardAccess(mediaItem: MediaItemObj, targetFolderPath: String): MediaItemObj? {
        val context = getApplication<Application>()
        val treeUri = findTreeForPath(targetFolderPath) ?: run {
            LibraryDebugLog.mark(context, "move.sd.skip", "id=${mediaItem.id} reason=no_tree_uri")
            return null
        }
        val relativePath = getRelativePathForTree(treeUri, targetFolderPath) ?: run {
            LibraryDebugLog.mark(context, "move.sd.skip", "id=${mediaItem.id} reason=relative_path target=$targetFolderPath tree=$treeUri")
            return null
        }
        val targetFolder = getOrCreateFolder(treeUri, relativePath) ?: run {
            LibraryDebugLog.mark(context, "move.sd.skip", "id=${mediaItem.id} reason=target_folder relative=$relativePath")
            return null
        }
        val sourceName = mediaItem.nameRaw ?: run {
            LibraryDebugLog.mark(context, "move.sd.skip", "id=${mediaItem.id} reason=no_name")
            return null
        }
        val sourceUri = mediaItem.uri ?: run {
            LibraryDebugLog.mark(context, "move.sd.skip", "id=${mediaItem.id} reason=no_uri")
            return null
        }

        // restoreName, when set, replaces the source name. The result is then made unique inside
        // the target folder.
        val name = uniqueDocumentName(targetFolder, restoreName ?: sourceName)
        // Blank MIME types are treated as missing. The resolver's type is tried next, then a
        // generic binary type.
        val mimeType = mediaItem.mimeType?.ifBlank { null }
            ?: context.contentResolver.getType(sourceUri)
            ?: "application/octet-stream"
        val targetFile = targetFolder.createFile(mimeType, name) ?: return null
        val absoluteSourcePath = mediaItem.folderPath?.let { File(it, sourceName).absolutePath }
        val sourceTree = absoluteSourcePath?.let(::findTreeForPath)
        // When the source path lies under a granted tree, it is read and deleted through a tree
        // document URI. Otherwise the item's own URI is used.
        val treeSourceUri = if (sourceTree == null || absoluteSourcePath == null) {
            null
        } else {
            val root = Environment.getExternalStorageDirectory().absolutePath
            MovePaths.documentId(root, absoluteSourcePath)?.let {
                DocumentsContract.buildDocumentUriUsingTree(sourceTree, it)
            }
        }
        val readUri = treeSourceUri ?: sourceUri
        val expectedDigest = MessageDigest.getInstance("SHA-256")

        return runCatching {
            var bytes = 0L
            (context.contentResolver.openInputStream(readUri) ?: error("Could not open source")).use { input ->
                (context.contentResolver.openOutputStream(targetFile.uri, "w") ?: error("Could not open destination")).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        expectedDigest.update(buffer, 0, read)
                        bytes += read
                        // Progress is reported after each chunk of up to 64 KiB.
                        TransferProgress.bytes(transferProgressId, bytes)
                    }
                }
            }
            // The copy is read back in full so its length and SHA-256 can be compared with what
            // was written.
            TransferProgress.verifying(transferProgressId)
            val verifyDigest = MessageDigest.getInstance("SHA-256")
            val verifiedBytes = (context.contentResolver.openInputStream(targetFile.uri) ?: error("Could not verify destination")).use { input -> var total = 0L
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    verifyDigest.update(buffer, 0, read)
                    total += read
                }
                total
            }
            val expected = expectedDigest.digest()
            // A recorded size of zero is treated as unknown. Any positive size must equal the
            // bytes copied.
            if (bytes != verifiedBytes || !expected.contentEquals(verifyDigest.digest()) || mediaItem.size > 0L && mediaItem.size != bytes) error("Check failed.")
            LibraryDebugLog.mark(context, "move.copy.verified", "id=${mediaItem.id} bytes=$bytes sha256=${expected.joinToString("") { "%02x".format(it) }}")
        }.onSuccess {
            // The source is deleted only after a verified copy. If deletion fails, the copy is
            // removed and null returned, so the file is not left in both places.
            if (!copyOnly) {
                val sourceDeleted = runCatching {
                    if (treeSourceUri != null) {
                        DocumentsContract.deleteDocument(context.contentResolver, treeSourceUri)
                    } else {
                        context.contentResolver.delete(sourceUri, null, null) > 0
                    }
                }.getOrDefault(false)
                if (!sourceDeleted) {
                    LibraryDebugLog.mark(context, "move.sd.delete_source_failed", "id=${mediaItem.id}")
                    targetFile.delete()
                    return null
                }
            }
        }.onFailure {
            // Any failure during copy or check removes the partly written target. This return
            // leaves the whole function.
            targetFile.delete()
            return null
        }
        if (!copyOnly) {
            // Only a real move re-indexes the old path, so its now-missing file is picked up.
            absoluteSourcePath?.let(::indexPath)
        }
        return scannedDestination(mediaItem, targetFolderPath, name, targetFile.uri)
    }
    private companion object {
    }
}
