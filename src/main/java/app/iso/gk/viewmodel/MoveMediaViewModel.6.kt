package app.iso.gk.viewmodel

import android.app.Application
import android.content.ContentUris
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.edit.VerifiedMediaOverwrite
import app.iso.gk.utils.DirectMoveNames
import app.iso.gk.utils.TransferConflictPreferences
import app.iso.gk.utils.TransferConflicts
import app.iso.gk.utils.TransferProgress
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class MoveMediaViewModel(application: Application) : AndroidViewModel(application) {

    private var restoreName: String? = null
    private var transferProgressId = 0L
    private var conflictPolicy: TransferConflicts.Decision? = null
    private var copyOnly = false
    private var progressMoved = 0
    private var skippedFiles = 0
    private var organizerProgress: ((Int, Int, String) -> Unit) ? = null
    private var organizerSourceAllowed: ((MediaItemObj) -> Boolean) ? = null
    private var overwriteBackup: File? = null

    private companion object

    /** Returns whether the conflict was handled and, after an overwrite, the scanned destination. */
    private suspend fun resolveConflict(item: MediaItemObj, folder: String): Pair<Boolean, MediaItemObj?> {
        val ctx = getApplication<Application>()
        // restoreName takes precedence over the item's own name. With neither name there is
        // nothing to compare.
        val name = restoreName ?: item.nameRaw ?: return false to null
        val targetFile = File(folder, name)
        val sourceFile = File(item.folderPath ?: "", item.nameRaw ?: "")
        val fileRoot = targetFile.isFile && targetFile.canRead() && targetFile.canWrite()

        val accessible = DirectMoveNames.accessible(File(folder))
        // The name is still free, so there is no conflict to settle.
        if (DirectMoveNames.available(File(folder), name))
            return false to null

        // Locate the existing target and its size and modification time.
        val treeUri = if (accessible) null else findTreeForPath(folder)
        val existing = if (treeUri != null) {
            val relative = getRelativePathForTree(treeUri, folder)
            val folderDoc = if (relative != null)
                getOrCreateFolder(treeUri, relative)
            else null

            folderDoc?.findFile(name)
        } else null

        var targetUri: Uri? = if (fileRoot) Uri.fromFile(targetFile) else existing?.uri
        var targetSize = if (fileRoot) targetFile.length() else existing?.length() ?: 0L
        var targetMod = if (fileRoot) targetFile.lastModified() else existing?.lastModified() ?: 0L

        if (targetUri == null) {
            ctx.contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                arrayOf(
                    MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns.DATE_MODIFIED
                ),
                "${MediaStore.MediaColumns.DATA}=?",
                arrayOf(targetFile.path),
                null
            )?.use { c ->

                if (c.moveToFirst()) {
                    val id = c.getLong(0)
                    targetUri = ContentUris.withAppendedId(
                        MediaStore.Files.getContentUri("external"),
                        id
                    )
                    targetSize = c.getLong(1)
                    // MediaStore stores DATE_MODIFIED in seconds, so it is scaled to milliseconds
                    // to compare with File.lastModified(); for example, 1700 s becomes 1700000 ms.
                    targetMod = c.getLong(2) * 1000
                }
            }
        }

        // No file, document or MediaStore row holds the name, so there is no conflict.
        val conflict = targetUri ?: return false to null

        var sourceModified = sourceFile.lastModified()

        if (sourceModified <= 0) {
            runCatching {
                item.uri?.let { uri ->
                    ctx.contentResolver.query(
                        uri,
                        arrayOf(MediaStore.MediaColumns.DATE_MODIFIED),
                        null,
                        null,
                        null
                    )?.use { c ->

                        if (c.moveToFirst())
                            // Same seconds-to-milliseconds scaling, used only when the file itself
                            // reports no modification time.
                            sourceModified = c.getLong(0) * 1000
                    }
                }
            }
        }

        // A choice made for all files is reused for every later conflict.
        if (conflictPolicy == null) {
            organizerProgress?.invoke(progressMoved, skippedFiles, "Waiting for your filename conflict decision")
        }

        // The order is this transfer's all-files choice, then the saved preference for this name,
        // then the prompt.
        val decision = conflictPolicy
            ?: TransferConflictPreferences.read(ctx, name)
            ?: TransferConflicts.ask(
                TransferConflicts.Request(
                    id = transferProgressId,
                    fileName = name,
                    sourceSize = item.size,
                    targetSize = targetSize,
                    sourceModified = sourceModified,
                    targetModified = targetMod,
                    copyOnly = copyOnly,
                    source = sourceFile.path,
                    target = targetFile.path
                )
            ).also {
                // A choice for all files is kept for the rest of this transfer, but an all-files
                // cancel is never stored.
                if (it.all && it.action != TransferConflicts.Action.CANCEL)
                    conflictPolicy = it
            }

        when (decision.action) {

            TransferConflicts.Action.CANCEL -> {
                TransferProgress.cancel(transferProgressId)
                return true to null
            }

            TransferConflicts.Action.SKIP -> return true to null

            // Returning false tells the caller that the conflict was not handled here.
            TransferConflicts.Action.RENAME -> return false to null

            TransferConflicts.Action.NEWER -> {

                // NEWER overwrites only when both times are known and the source is strictly
                // newer. Any other case, including a missing time, leaves the target alone and
                // counts as handled.
                if (!(sourceModified > 0 && targetMod > 0 &&
                    sourceModified > targetMod)
                ) {
                    return true to null
                }
            }

            TransferConflicts.Action.OVERWRITE -> {}

            else -> {
                TransferProgress.cancel(transferProgressId)
                return true to null
            }
        }

        // The source may have changed while the prompt was shown.
        if (!organizerSourceStillCurrent(item)) return true to null
        // The source and the target are the same file or row, so there is nothing to replace.
        if (sourceFile.canonicalPath == targetFile.canonicalPath || item.uri == conflict)
            return true to null

        // The source is first copied to a cache file so that a failed read or a size change is
        // caught before the target is touched. The finally block always removes the cache file.
        val temp = File.createTempFile("transfer-overwrite-", ".bin", ctx.cacheDir)
        try {
            val input = if (sourceFile.isFile && sourceFile.canRead())
                FileInputStream(sourceFile)
            else ctx.contentResolver.openInputStream(requireNotNull(item.uri)) ?: error("Cannot read source")
            input.use { source -> FileOutputStream(temp).use { source.copyTo(it) } }
            // A size of 0 or less skips the check.
            if (item.size > 0 && temp.length() != item.size) throw IllegalStateException("Source size changed")

            TransferProgress.verifying(transferProgressId)
            val undoRoot = File(ctx.filesDir, "transfer-undo").apply { mkdirs() }
            val undo = File.createTempFile("transfer-undo-", ".bin", undoRoot)
            // Keep a copy of the old target so that it can be put back.
            try {
                // The old target is copied out before it is replaced. If this step or the replace
                // fails, the copy is deleted and overwriteBackup stays unchanged.
                ctx.contentResolver.openInputStream(conflict)!!.use { old -> undo.outputStream().use { old.copyTo(it) } }

                VerifiedMediaOverwrite.replace(ctx, conflict, temp)
                overwriteBackup = undo
            } catch (e: Exception) {
                undo.delete()
                throw e
            }

            if (!copyOnly) {
                // Organizer sources held by MediaStore are deleted by their row and source path.
                val sourceResolver = organizerSourceAllowed
                // The DATA selection removes the row only while it still points at the source
                // path.
                val deleted = if (sourceResolver != null && item.uri?.authority == MediaStore.AUTHORITY) {
                    ctx.contentResolver.delete(item.uri!!, MediaStore.MediaColumns.DATA + "=?",
                        arrayOf(sourceFile.path)
                    ) > 0
                } else {
                    if (sourceFile.isFile && sourceFile.canWrite()) sourceFile.delete()
                    else if (item.uri?.authority?.endsWith(".documents") == true)
                        DocumentsContract.deleteDocument(ctx.contentResolver, item.uri!!)
                    else ctx.contentResolver.delete(requireNotNull(item.uri), null, null) > 0
                }
                // In a move, a source that could not be removed would leave two copies, so the old
                // target is written back. overwriteBackup is cleared even if the restore throws.
                if (!deleted) {
                    try {
                        VerifiedMediaOverwrite.replace(ctx, conflict, undo)
                        undo.delete()
                    } finally {
                        overwriteBackup = null
                    }
                    throw IllegalStateException("Original could not be removed; destination restored")
                }
                indexPath(sourceFile.path)
            }
            return true to scannedDestination(item, folder, name, conflict)
        } finally {
            temp.delete()
        }
    }

}
