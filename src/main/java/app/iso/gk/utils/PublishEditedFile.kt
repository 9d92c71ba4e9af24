/*
 * Copies a finished edited file into a chosen destination folder and returns the Uri of the new
 * copy. Three routes are tried in order. The first is a persisted writable tree grant that covers
 * the folder, written through DocumentFile. The second, on Android Q and later, is a MediaStore
 * insert for shared external storage outside the ObvoToStorage roots. The last is a direct
 * java.io.File write. Each route copies the bytes and checks for cancellation. It then compares
 * the written size with the source and deletes the partial target on any exception.
 */
package app.iso.gk.utils

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.publishEditedFile(
    editedFile: File,
    destinationPath: String,
    context: Context,
    fileName: String,
    mimeType: String
): Uri {
    if (!editedFile.isFile || editedFile.length() <= 0L) {
        throw IllegalArgumentException("The edited file is not ready")
    }

    // Canonicalising resolves ".." and symlinks, so the FileBrowser.within prefix checks below
    // compare real paths.
    val destinationFile = File(destinationPath).canonicalFile
    // The absolute check uses the raw path, because canonicalFile would quietly resolve a relative
    // path against the working directory.
    if (!File(destinationPath).isAbsolute) {
        throw IllegalArgumentException("Choose a real destination folder")
    }
    // Prefer the most specific writable tree grant that contains the destination.
    context.contentResolver.persistedUriPermissions.filter { permission ->
        permission.isWritePermission
    }.mapNotNull { permission ->
        val root = runCatching {
            StorageTreePath.resolve(
                context,
                permission.uri.authority,
                DocumentsContract.getTreeDocumentId(permission.uri)
            )
        }.getOrNull() ?: return@mapNotNull null
        // A grant is kept only if its resolved root contains the destination. A root that cannot
        // be resolved is skipped rather than failing the save.
        if (FileBrowser.within(destinationFile.path, root)) permission.uri to root else null
    }.maxByOrNull { it.second.length }?.let { (treeUri, root) ->
        var directory = DocumentFile.fromTreeUri(context, treeUri)
            ?: throw IllegalStateException("Folder access is unavailable")
        // The leftover path is walked one segment at a time, and every segment must already exist
        // as a directory. For example, with root "/storage/emulated/0/DCIM" and destination
        // ".../DCIM/Edits", the walk descends into "Edits". When several grants match, the longest
        // root wins.
        destinationFile.path.removePrefix(root).trim('/').split('/')
            .filter(String::isNotEmpty).forEach { name ->
                directory = directory.findFile(name)
                    ?.takeIf(DocumentFile::isDirectory)
                    ?: throw IllegalStateException("Destination folder is unavailable")
            }
        var targetName = fileName
        var copy = 1
        while (directory.findFile(targetName) != null) {
            // Names are tried in turn while they are taken. If "clip.mp4" exists, the next try is
            // "clip (1).mp4", then "clip (2).mp4".
            targetName = "${fileName.substringBeforeLast('.')} ($copy).${fileName.substringAfterLast('.')}"
            copy++
        }
        val target = directory.createFile(mimeType, targetName)
            ?: throw IllegalStateException("Cannot create a file in this folder")
        try {
            checkNotNull(context.contentResolver.openOutputStream(target.uri, "w")).use { out ->
                editedFile.inputStream().use { input -> input.copyTo(out) }
            }
            // ensureActive throws CancellationException, which is an Exception. The catch below
            // therefore removes the half-written document when the coroutine was cancelled.
            ensureActive()
            if (target.length() != editedFile.length()) {
                throw IllegalStateException("Saved file verification failed")
            }
            return target.uri
        } catch (error: Exception) {
            target.delete()
            throw error
        }
    }

    val storageRoot = Environment.getExternalStorageDirectory().canonicalPath
    // This route applies only under the primary external storage root, and not inside either
    // ObvoToStorage root. Paths that do not match fall through to the plain file route.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
        FileBrowser.within(destinationFile.path, storageRoot) &&
        !FileBrowser.within(destinationFile.path, ObvoToStorage.destinationRoot().canonicalPath) &&
        !FileBrowser.within(destinationFile.path, ObvoToStorage.legacyRoot().canonicalPath)
    ) {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            // The relative path is the destination minus the storage root, with a trailing slash.
            // For example, "/storage/emulated/0/Movies/Edits" becomes "Movies/Edits/".
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                destinationFile.path.removePrefix(storageRoot).trim('/') + '/'
            )
            // IS_PENDING 1 keeps the entry hidden from other apps until the update below sets it
            // to 0 after verification.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // The collection is chosen by MIME prefix, so "image/png" goes to Images, "video/mp4" goes
        // to Video, and anything else goes to Files.
        val collection = when {
            mimeType.startsWith("image/") -> MediaStore.Images.Media.getContentUri(
                MediaStore.VOLUME_EXTERNAL_PRIMARY
            )
            mimeType.startsWith("video/") -> MediaStore.Video.Media.getContentUri(
                MediaStore.VOLUME_EXTERNAL_PRIMARY
            )
            else -> MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
        val target = resolver.insert(collection, values)
            ?: throw IllegalStateException("Cannot create file in selected folder")
        try {
            checkNotNull(resolver.openOutputStream(target, "w")).use { out ->
                editedFile.inputStream().use { input -> input.copyTo(out) }
            }
            ensureActive()
            // The size is read back through a file descriptor, because the MediaStore entry has no
            // java.io.File to measure.
            val savedSize = resolver.openFileDescriptor(target, "r")?.use {
                it.statSize
            } ?: throw IllegalStateException("Cannot verify saved file")
            if (savedSize != editedFile.length()) {
                throw IllegalStateException("Saved file verification failed")
            }
            resolver.update(
                target,
                ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                null,
                null
            )
            return target
        } catch (error: Exception) {
            // Deleting the row removes the pending entry together with its partial content.
            resolver.delete(target, null, null)
            throw error
        }
    }
    // This fallback needs direct filesystem write access to an existing directory. Otherwise the
    // user is told to grant access through the folder picker.
    if (!destinationFile.isDirectory || !destinationFile.canWrite()) {
        throw IllegalArgumentException("Grant write access to this folder using the system folder picker")
    }

    var targetName = fileName
    var copy = 1
    var target = File(destinationFile, targetName)
    // createNewFile reserves a name only when no file has it yet, returning false otherwise. The
    // loop then uses the same " (n)" naming as the tree route.
    while (!target.createNewFile()) {
        targetName = "${fileName.substringBeforeLast('.')} ($copy).${fileName.substringAfterLast('.')}"
        target = File(destinationFile, targetName)
        copy++
    }

    try {
        editedFile.inputStream().use { input ->
            target.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        ensureActive()
        if (target.length() != editedFile.length()) {
            throw IllegalStateException("Check failed.")
        }

        // The scan lets media indexes pick up a file written outside MediaStore. No completion
        // callback is used.
        MediaScannerConnection.scanFile(
            context,
            arrayOf(target.path),
            arrayOf(mimeType),
            null
        )
        return Uri.fromFile(target)
    } catch (error: Exception) {
        target.delete()
        throw error
    }
}
