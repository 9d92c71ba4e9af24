package app.iso.gk.viewmodel

import android.app.Application
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.MoveFileNames
import app.iso.gk.utils.MovePaths
import app.iso.gk.utils.TransferProgress
import app.iso.gk.utils.VerifiedFileCopy
import app.iso.gk.utils.readMediaMetadata
import java.io.File
import java.security.MessageDigest

class MoveMediaViewModel(application: Application) : AndroidViewModel(application) {
    private var copyOnly = false

    // Preferred destination file name; the source file's name is used when unset.
    private var restoreName: String? = null
    private var transferProgressId = 0L

    private companion object

    private suspend fun autoMoveToPrimary(item: MediaItemObj, targetFolderPath: String): MediaItemObj? {
        // RELATIVE_PATH and IS_PENDING need API 29, so older devices get null.
        if (Build.VERSION.SDK_INT < 29) return null
        val path = toRelativePath(targetFolderPath) ?: return null
        val root = path.substringBefore('/')
        // Only these top-level folders are accepted, so "Pictures/Trips" passes with root
        // "Pictures" while any other root falls back with null.
        if (root !in setOf("Download", "Pictures", "Movies", "DCIM")) return null

        val app = getApplication<Application>()
        val uri = item.uri ?: return null
        val name = item.nameRaw ?: return null
        val oldPath = item.folderPath?.let { File(it, name).absolutePath } ?: return null
        // A move needs a granted tree covering the source so the original can be deleted later, so
        // this bails out before any MediaStore row is created.
        if (!copyOnly && findTreeForPath(oldPath) == null) return null

        val collection = when {
            // Download paths always use the Downloads collection, whatever the media type.
            path.startsWith("Download/") -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
            item.isVideo -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            item.isImage -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Files.getContentUri("external")
        }

        // A candidate name counts as taken when any MediaStore row already has that absolute path.
        val storageName = MoveFileNames.unique(restoreName ?: name) {
            val duplicate = app.contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                arrayOf(MediaStore.MediaColumns._ID),
                "${MediaStore.MediaColumns.DATA}=?",
                arrayOf(File(targetFolderPath, it).absolutePath),
                null
            )
            duplicate?.use { cursor -> cursor.moveToFirst() } ?: false
        }

        val resolver = app.contentResolver
        val destination = resolver.insert(collection, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, storageName)
            put(MediaStore.MediaColumns.MIME_TYPE, item.mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, path)
            // The row stays pending, and hidden from other apps, until the copy is verified and
            // IS_PENDING is cleared below.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }) ?: return null

        val sourcePath = item.folderPath?.let { File(it, name).absolutePath }
        // Document URI of the source inside a granted tree, used to delete the original after the copy.
        val documentUri = sourcePath?.let { absolute ->
            findTreeForPath(absolute)?.let { tree ->
                val root = Environment.getExternalStorageDirectory().absolutePath
                MovePaths.documentId(root, absolute)?.let {
                    DocumentsContract.buildDocumentUriUsingTree(tree, it)
                }
            }
        }
        // The tree document URI is read when available; otherwise the item's own URI is the
        // source.
        val source = documentUri ?: uri
        val digest = MessageDigest.getInstance("SHA-256")
        val completed = runCatching {
            var bytes = 0L
            resolver.openInputStream(source)?.use { input ->
                resolver.openOutputStream(destination, "w")?.use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        bytes += read
                        TransferProgress.bytes(transferProgressId, bytes)
                    }
                } ?: error("Could not open destination")
            } ?: error("Could not open source")

            TransferProgress.verifying(transferProgressId)
            val verify = MessageDigest.getInstance("SHA-256")
            var copied = 0L
            resolver.openInputStream(destination)?.use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    verify.update(buffer, 0, read)
                    copied += read
                }
            } ?: error("Could not verify destination")
            val sourceHash = digest.digest()
            val destinationHash = verify.digest()
            // The destination must match the source in length and SHA-256; item.size is only
            // checked when it is known, that is above zero.
            if (bytes != copied ||
                !sourceHash.contentEquals(destinationHash) ||
                (item.size > 0L && item.size != bytes)
            ) error("Check failed.")
            LibraryDebugLog.mark(app, "move.copy.verified", "id=${item.id} bytes=$bytes sha256=${sourceHash.joinToString("") { "%02x".format(it) }}")
        }
        // Any failure while copying or verifying removes the pending row, so no partial file
        // remains at the target.
        if (completed.isFailure) {
            app.contentResolver.delete(destination, null, null)
            return null
        }

        val finalized = runCatching {
            resolver.update(destination, ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }, null, null) > 0
        }
        // An update that changes no rows counts as failure, the same as an exception.
        if (finalized.getOrDefault(false) != true) {
            app.contentResolver.delete(destination, null, null)
            return null
        }

        if (!copyOnly) {
            val deleted = runCatching {
                documentUri != null && DocumentsContract.deleteDocument(app.contentResolver, documentUri)
            }
            // If the original cannot be deleted, the new copy is removed, so a failed move leaves
            // only the source file rather than two copies.
            if (deleted.getOrDefault(false) != true) {
                app.contentResolver.delete(destination, null, null)
                return null
            }
        }
        if (!copyOnly && sourcePath != null) indexPath(sourcePath)
        return readMediaMetadata(
            app,
            item.copy(uri = destination, folderPath = targetFolderPath, nameRaw = storageName, bucketName = File(targetFolderPath).name),
            false
        )
    }

    private suspend fun copyLegacyFile(item: MediaItemObj, targetFolderPath: String): MediaItemObj? {
        val sourceFile = File(item.folderPath ?: return null, item.nameRaw ?: return null)
        val target = File(targetFolderPath).apply { mkdirs() }
        val destination = uniqueFile(target, restoreName ?: sourceFile.name)
        transferProgressId.let { TransferProgress.target(it, destination.path) }

        return try {
            VerifiedFileCopy.copy(sourceFile, destination, item.size, { bytes -> TransferProgress.bytes(transferProgressId, bytes) }, { TransferProgress.verifying(transferProgressId) })
            scannedDestination(item, targetFolderPath, destination.name, Uri.fromFile(destination))
        } catch (e: Exception) {
            // A failed copy removes whatever part of the destination file was written.
            destination.delete()
            null
        }
    }

}
