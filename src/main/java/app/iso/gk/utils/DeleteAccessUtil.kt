/*
 * Moves media between their library locations and an app-owned recycle bin, deletes them outright,
 * and restores them. Moves into the bin and restores out of it share one pattern: open a recovery
 * record, try a rename, fall back to a verified copy-then-delete, then finish the record on
 * success or call recover on failure, always releasing it in a finally block. Restores may instead
 * rename a MediaStore row in place, and permanent deletes may go through a document or content
 * provider before falling back to the file path. Most entry points first return false when
 * BackupReadOnly.allow refuses, and path-based work needs all-files access or, for purges, an
 * app-owned recycle file.
 */
package app.iso.gk.utils

import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.ConfinedFileAccess
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

/**
 * Storage access, delete, recycle-bin and restore logic for media items.
 * Deletes go through SAF documents, MediaStore rows or direct file paths.
 */

fun hasAllFilesAccess(): Boolean {
    // Below Android R there is no all-files permission, so the check always passes there.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()
}

/**
 * From R on this opens the app's own all-files toggle; earlier versions get the app's details
 * screen instead.
 */
fun allFilesAccessIntent(context: Context): Intent {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:${context.packageName}")
        )
    } else {
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}")
        )
    }
}

fun openAllFilesAccessSettings(context: Context) {
    try {
        context.startActivity(
            allFilesAccessIntent(context)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (e: ActivityNotFoundException) {
        // Used when the app-specific screen can't be resolved: the general all-files list on R and
        // later, or the top-level settings page before that.
        val fallback = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
        } else {
            Settings.ACTION_SETTINGS
        }
        context.startActivity(Intent(fallback).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Direct delete that requires "All files access".
 * Document URIs are tried with DocumentsContract.deleteDocument first; otherwise the file is
 * deleted by its path. Returns false if there is no "All files access" or the delete fails.
 */
fun deleteMediaDirectly(context: Context, mediaItem: MediaItemObj): Boolean {
    // A read-only backup state or missing all-files access returns false before anything is
    // touched.
    if (!BackupReadOnly.allow(context)) return false
    if (!hasAllFilesAccess()) return false
    val uri = mediaItem.uri ?: return false
    
    // A document delete that returns false or throws falls through to the path delete below
    // instead of failing.
    if (DocumentsContract.isDocumentUri(context, uri)) {
        try {
            val deleted = DocumentsContract.deleteDocument(context.contentResolver, uri)
            if (deleted) return true
        } catch (e: Throwable) {
            // Not deletable as a document — fall back to the file path below
        }
    }
    
    // The path comes from folderPath plus nameRaw; if either is null there is nothing to delete.
    val file = buildMediaFile(mediaItem) ?: return false
    val deleted = runCatching {
        // A file that is already missing gives false, and any exception from the delete is also
        // turned into false.
        file.exists() && file.delete()
    }.getOrDefault(false)
    
    if (deleted) {
        // Rescanning the removed path lets MediaStore drop its stale row.
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null, null)
    }
    return deleted
}

/**
 * Move a media file into the app-owned recycle bin. MediaStore items are first resolved to
 * their current location; returns false when the item can no longer be found or moved.
 */
fun moveMediaToRecycleBin(
    context: Context,
    mediaItem: MediaItemObj,
    albumGroup: String? = null,
    source: String? = null,
    onRecycled: (String) -> Unit = {}
): Boolean {
    // The checkpoint runs before the read-only check and before any storage access.
    BackgroundWorkPriority.checkpoint()
    if (!BackupReadOnly.allow(context)) return false
    // Items from the "media" authority are first resolved to where their file is now; a null
    // lookup means the item is gone, so nothing is moved.
    val current = if (mediaItem.uri?.authority == "media") {
        currentMediaLocation(context, mediaItem) ?: return false
    } else mediaItem
    return recycleCurrentMedia(context, current, albumGroup, source, onRecycled)
}

/**
 * The caller's transfer receives the destination file and a callback to report the copy's
 * descriptor, and sourceFd is handed to the recovery record so that record can refer to the source
 * by descriptor.
 */
fun recycleConfinedMedia(
    context: Context,
    item: MediaItemObj,
    source: String,
    sourceFd: Int,
    transfer: (File, ((FileDescriptor) -> Unit)?) -> Boolean,
    onRecycled: (String) -> Unit
): Boolean {
    if (!BackupReadOnly.allow(context)) return false
    return recycleCurrentMedia(context, item, null, source, onRecycled, transfer, sourceFd)
}

/**
 * Captures the item's state and moves its file into the recycle bin under a recovery
 * ticket, so an interrupted move can be recovered. Without a confined transfer the
 * file is moved directly, or copied and then deleted.
 */
private fun recycleCurrentMedia(
    context: Context,
    mediaItem: MediaItemObj,
    albumGroup: String?,
    source: String?,
    onRecycled: (String) -> Unit,
    confinedTransfer: ((File, ((FileDescriptor) -> Unit)?) -> Boolean)? = null,
    sourceFd: Int? = null
): Boolean {
    // Items already in the bin are refused, so recycling never nests.
    if (RecycleBinUtil.isRecycleBinMedia(mediaItem)) return false
    buildMediaFile(mediaItem)?.let {
        // An unfinished recovery for this path must be settled before a new move starts.
        RecycleExitRecovery.requireSettled(context, it.path)
    }
    // The snapshot is taken before the access and existence checks, and the source label is stored
    // in it, with null becoming an empty string.
    val snapshot = RecycleMediaState.capture(context, mediaItem)
        .put("source", source.orEmpty())
    if (!hasAllFilesAccess()) return false
    val file = buildMediaFile(mediaItem) ?: return false
    // A confined transfer works from its own descriptor, so the path only has to exist and be a
    // regular file when no transfer is given.
    if (confinedTransfer == null && (!file.exists() || !file.isFile)) return false
    val destinationDir =
        if (mediaItem.isAudio) RecycleBinUtil.audioRecycleDirectory()
        else RecycleBinUtil.recycleBinDirectory
    if (!destinationDir.exists() && !destinationDir.mkdirs()) return false
    // The .nomedia marker keeps scanners out of the bin; createNewFile just returns false when the
    // marker is already there.
    File(destinationDir, ".nomedia").createNewFile()
    // A file that is itself named .nomedia gets a random name, so it cannot act as the bin's own
    // marker.
    val destinationName =
        if (file.name.equals(".nomedia", ignoreCase = true)) {
            "nomedia-${UUID.randomUUID()}.obvoto-file"
        } else file.name
    val destination = nextAvailableRecycleFile(destinationDir, destinationName)
    // The recovery record is written before any bytes move, so a crash mid-transfer leaves
    // something to recover from.
    val recovery = RecycleMoveRecovery.prepare(
        context,
        mediaItem,
        destination,
        snapshot,
        albumGroup,
        confinedTransfer != null,
        sourceFd
    )
    val moved = try {
        val transferred = runCatching {
            if (confinedTransfer != null) {
                confinedTransfer(destination) { copied ->
                    RecycleMoveRecovery.bindCopy(recovery, copied)
                }
            } else {
                // A plain rename is tried first; only when it fails is the verified copy used,
                // with the copy's descriptor bound to the recovery record as soon as it is opened.
                moveWithoutCopyFallback(file, destination) ||
                    copyThenDelete(file, destination) { copied ->
                        RecycleMoveRecovery.bindCopy(recovery, copied)
                    }
            }
        }.getOrDefault(false)
        if (transferred) {
            try {
                // Once the file has moved, failing to finish the record is not reported as false,
                // because the file already sits in the bin; it is raised as
                // RecycleMetadataPendingException instead.
                RecycleMoveRecovery.finish(context, recovery)
            } catch (error: Exception) {
                throw RecycleMetadataPendingException(context, error)
            }
        }
        transferred
    } finally {
        RecycleMoveRecovery.release(recovery)
    }
    // On failure the recorded moves are rolled back through recover before returning false.
    if (!moved) {
        RecycleMoveRecovery.recover(context)
        return false
    }
    // The cache is cleared before the callback so listeners reload the new state; both old and new
    // paths are rescanned.
    MediaItemsCache.clear(context)
    onRecycled(destination.absolutePath)
    LibraryDebugLog.mark(context, "recycle.success", "id=${mediaItem.id} provider=false")
    MediaScannerConnection.scanFile(
        context,
        arrayOf(file.absolutePath, destination.absolutePath),
        null,
        null
    )
    return true
}

/**
 * Returns the volume root of a path. For example "/storage/sdcard1/DCIM/x.jpg" gives
 * "/storage/sdcard1", a path under the primary external directory gives that directory, and any
 * other "/storage/emulated/..." path gives null.
 */
private fun storageRoot(path: String): String? {
    val primary = Environment.getExternalStorageDirectory().absolutePath
    if (path.startsWith("$primary/")) return primary
    return Regex("^(/storage/[^/]+)(/.*)$").find(path)?.groupValues?.get(1)
        ?.takeIf { it != "/storage/emulated" }
}

/**
 * Moves a recycle-bin entry back to its recorded source folder, or to a clearly
 * named restored folder when that source was unknown. MediaStore items on the same
 * storage volume are moved by updating their relative path and display name;
 * otherwise the file is moved by path.
 */
fun restoreFromRecycleBin(context: Context, mediaItem: MediaItemObj): Boolean {
    // Only bin items are restored, and unsettled recovery for this path must be cleared first.
    if (!BackupReadOnly.allow(context)) return false
    if (!RecycleBinUtil.isRecycleBinMedia(mediaItem)) return false
    val file = buildMediaFile(mediaItem) ?: return false
    RecycleMoveRecovery.requireSettled(context, file.path)
    // The origin store maps the item's URI string, or else its absolute path, to the full original
    // path, which supplies both the target folder and the name.
    val preferences = context.getSharedPreferences("recycle_origins", Context.MODE_PRIVATE)
    val recorded = preferences.getString(mediaItem.uri.toString(), null)
        ?: preferences.getString(file.absolutePath, null)
    val targetDirectory = recorded?.let { File(it).parentFile }
        ?: File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            "obvoTo Restored")
    val restoredName = recorded?.let { File(it).name } ?: file.name
    val restoredRoot = storageRoot(targetDirectory.absolutePath)
    // A known origin whose volume can't be identified or isn't mounted is refused instead of being
    // sent to a different place.
    if (recorded != null && (restoredRoot == null || !File(restoredRoot).exists())) return false
    if (!targetDirectory.exists() && !targetDirectory.mkdirs()) return false
    // The restored file never overwrites an existing one; a " (n)" counter is added instead.
    val target = nextAvailableRecycleFile(targetDirectory, restoredName)
    val recovery = RecycleExitRecovery.prepare(
        context,
        mediaItem,
        RecycleExitRecovery.Operation.RESTORE,
        target
    )
    var result: MediaItemObj? = null
    val moved = try {
        // RELATIVE_PATH updates need Q or later, and they only work when the bin file and the
        // target are on the same volume.
        val movedByMediaStore =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                mediaItem.uri?.authority == "media" && restoredRoot != null &&
                storageRoot(file.absolutePath) == restoredRoot) {
                runCatching {
                    context.contentResolver.update(
                        mediaItem.uri!!,
                        ContentValues().apply {
                            // For example, root "/storage/emulated/0" and target directory
                            // "/storage/emulated/0/DCIM/Camera" give the relative path
                            // "DCIM/Camera/".
                            put(MediaStore.MediaColumns.RELATIVE_PATH,
                                targetDirectory.absolutePath.removePrefix("$restoredRoot/") + "/")
                            put(MediaStore.MediaColumns.DISPLAY_NAME, target.name)
                        },
                        null, null) > 0
                }.getOrDefault(false)
            } else false
        // The path move runs only if MediaStore did not move the item, and it needs either
        // all-files access or write access to both the file and the target folder.
        val movedByPath =
            !movedByMediaStore && file.exists() &&
                (hasAllFilesAccess() ||
                    (file.canWrite() && targetDirectory.canWrite())) &&
                runCatching {
                    moveWithoutCopyFallback(file, target) ||
                        copyThenDelete(file, target) { copied ->
                            RecycleExitRecovery.bindCopy(recovery, copied)
                        }
                }.getOrDefault(false)
        if (movedByMediaStore || movedByPath) {
            // finish returns the restored item; if finishing fails after the move, a pending
            // exception is thrown rather than false.
            result = try {
                RecycleExitRecovery.finish(context, recovery)
            } catch (error: Exception) {
                throw RecycleExitPendingException(context, true, error)
            }
            true
        } else false
    } finally {
        RecycleExitRecovery.release(recovery)
    }
    if (!moved) RecycleExitRecovery.recover(context)
    if (moved) {
        MediaScannerConnection.scanFile(
            context, arrayOf(file.path, target.path), null, null
        )
        val restored = result ?: error("Required value was null.")
        // Reconciliation runs on the main thread with both the bin item and the restored item, so
        // the library can drop one and add the other.
        Handler(Looper.getMainLooper()).post {
            (context.applicationContext as? App)?.libraryViewModel
                ?.reconcileMediaChanges(listOf(mediaItem, restored))
        }
        LibraryDebugLog.mark(
            context, "recycle.restore.success",
            "originalKnown=${recorded != null}"
        )
    }
    return moved
}

/**
 * Confirms a provider deletion of a recycle-bin item. Succeeds only when the
 * provider row is gone; the item's recovery state is then purged.
 */
@Throws(RecycleExitPendingException::class)
fun confirmRecycleProviderDeletion(
    context: Context,
    mediaItem: MediaItemObj
): Boolean {
    if (!BackupReadOnly.allow(context)) return false
    if (!RecycleBinUtil.isRecycleBinMedia(mediaItem)) return false
    val uri = mediaItem.uri ?: return false
    // A null cursor means existence can't be checked, which gives false; an empty cursor means the
    // row is gone.
    val stillExists = context.contentResolver.query(
        uri,
        arrayOf(MediaStore.MediaColumns._ID),
        null,
        null,
        null
    )?.use { it.moveToFirst() } ?: return false
    if (stillExists) return false
    try {
        // The recovery state is purged only after the row is confirmed gone, and a failure here is
        // raised as a pending exception.
        RecycleExitRecovery.confirmProviderPurge(context, mediaItem)
    } catch (error: Exception) {
        throw RecycleExitPendingException(context, false, error)
    }
    MediaItemsCache.clear(context)
    LibraryDebugLog.mark(context, "recycle.delete.confirmed", "id=${mediaItem.id} consent=true")
    return true
}

/**
 * Return true only for a regular app-owned file below the canonical recycle
 * directory.
 */
fun isAppOwnedRecycleFile(mediaItem: MediaItemObj): Boolean {
    val file = buildMediaFile(mediaItem) ?: return false
    return runCatching {
        // A canonical path that differs from the absolute path means a symlink or ".." somewhere
        // on the path, which is rejected. The Path prefix test compares whole name components, so
        // a sibling such as "bin2" does not match "bin".
        file.canonicalFile == file.absoluteFile &&
            file.canonicalFile.toPath().startsWith(
                RecycleBinUtil.recycleBinDirectory.canonicalFile.toPath()
            ) && file.isFile
    }.getOrDefault(false)
}

/**
 * Permanently removes an item that is in the recycle bin.
 */
fun deleteFromRecycleBin(context: Context, mediaItem: MediaItemObj): Boolean {
    if (!BackupReadOnly.allow(context)) return false
    if (!RecycleBinUtil.isRecycleBinMedia(mediaItem)) return false
    val file = buildMediaFile(mediaItem) ?: return false
    RecycleMoveRecovery.requireSettled(context, file.path)
    val uri = mediaItem.uri
    // The file is already gone: only the provider row deletion is left to confirm.
    if (!file.exists() && uri?.authority == "media") {
        return confirmRecycleProviderDeletion(context, mediaItem)
    }
    // Track the purge so an interrupted delete can be recovered.
    val recovery = RecycleExitRecovery.prepare(
        context,
        mediaItem,
        RecycleExitRecovery.Operation.PURGE
    )
    val deleted = try {
        // Content URIs are deleted as documents when they are document URIs and otherwise through
        // the resolver, where success means at least one row was removed.
        val purged = (uri?.takeIf { it.scheme == "content" }?.let {
            try {
                if (DocumentsContract.isDocumentUri(context, it)) {
                    DocumentsContract.deleteDocument(context.contentResolver, it)
                } else {
                    context.contentResolver.delete(it, null, null) > 0
                }
            } catch (error: SecurityException) {
                // Without all-files access there is no path fallback, so the caller gets the error.
                if (!hasAllFilesAccess()) throw error
                false
            }
        } ?: false) || ((hasAllFilesAccess() || isAppOwnedRecycleFile(mediaItem)) &&
            runCatching { file.exists() && file.delete() && !file.exists() }.getOrDefault(false))
        if (purged) {
            try {
                RecycleExitRecovery.finish(context, recovery)
            } catch (error: Exception) {
                throw RecycleExitPendingException(context, false, error)
            }
            // Only a confirmed purge finishes the recovery record, rescans the path and logs;
            // otherwise recover runs after release.
            MediaScannerConnection.scanFile(context, arrayOf(file.path), null, null)
            LibraryDebugLog.mark(context, "recycle.delete.confirmed", "id=${mediaItem.id}")
        }
        purged
    } finally {
        RecycleExitRecovery.release(recovery)
    }
    if (!deleted) RecycleExitRecovery.recover(context)
    return deleted
}

/** Rebuilds the on-disk path for a given [MediaItemObj]. */
private fun buildMediaFile(mediaItem: MediaItemObj): File? {
    // No existence check is made here; callers decide what a missing file means.
    val dir = mediaItem.folderPath ?: return null
    val name = mediaItem.nameRaw ?: return null
    return File(dir, name)
}

/**
 * Returns a file named [fileName] in [directory], adding a " (n)" counter before
 * the extension when that name is already taken.
 */
private fun nextAvailableRecycleFile(directory: File, fileName: String): File {
    val first = File(directory, fileName)
    if (!first.exists()) return first
    // Only the last dot splits the name, so "a.tar.gz" becomes "a.tar (1).gz", and "notes" becomes
    // "notes (1)".
    val base = fileName.substringBeforeLast(".", fileName)
    val extension = fileName.substringAfterLast(".", "")
    var index = 1
    while (true) {
        val candidateName = if (extension.isBlank()) {
            "$base ($index)"
        } else "$base ($index).$extension"
        val candidate = File(directory, candidateName)
        if (!candidate.exists()) return candidate
        index++
    }
}

/**
 * The rename is done through ConfinedFileAccess opened on the source's parent folder; a source
 * with no parent throws, and callers' runCatching turns that into false.
 */
@Throws(IOException::class)
private fun moveWithoutCopyFallback(source: File, destination: File): Boolean =
    ConfinedFileAccess(source.parentFile ?: error("Required value was null."))
        .use { it.moveTo(source.name, destination) }

// Copies through pinned descriptors, syncs, verifies size, mtime and SHA-256, and
// deletes the source only while both paths still name the pinned files. If the
// source path disappears without the move being confirmed, its contents are
// written back from the pinned descriptor.
@Throws(ErrnoException::class, IOException::class, NoSuchAlgorithmException::class)
private fun copyThenDelete(
    source: File,
    destination: File,
    bind: ((FileDescriptor) -> Unit)? = null
): Boolean = pinRecoveryFile(source).use { sourcePin ->
    val initial = Os.fstat(sourcePin.fileDescriptor)
    // O_EXCL makes the open fail if the destination already exists, so nothing is overwritten, and
    // O_NOFOLLOW refuses a symlink at the final path component.
    val output = Os.open(
        destination.path,
        OsConstants.O_RDWR or OsConstants.O_CREAT or OsConstants.O_EXCL or
            OsConstants.O_NOFOLLOW,
        384
    )
    // The dup keeps a handle to the destination after the output stream closes its descriptor, for
    // the later fstat and digest.
    ParcelFileDescriptor.dup(output).use { destinationPin ->
        FileOutputStream(output).use { fileOutput ->
            bind?.invoke(output)
            // The input reads a dup of the source so that closing the stream does not close the
            // pinned descriptor.
            ParcelFileDescriptor.AutoCloseInputStream(
                ParcelFileDescriptor.dup(sourcePin.fileDescriptor)
            ).use { input -> input.copyTo(fileOutput) }
            fileOutput.fd.sync()
            val sourceAfter = Os.fstat(sourcePin.fileDescriptor)
            // A change in size or mtime during the copy means the source was written meanwhile, so
            // the copy is not trusted.
            if (initial.st_size != sourceAfter.st_size ||
                initial.st_mtime != sourceAfter.st_mtime ||
                sourceAfter.st_size != Os.fstat(destinationPin.fileDescriptor).st_size
            ) return false
            val sourceSum = digest(sourcePin)
            val destinationSum = digest(destinationPin)
            if (!sourceSum.contentEquals(destinationSum) ||
                !stillNames(source, sourcePin) || !stillNames(destination, destinationPin)
            ) return false
            // Both paths are rechecked right before the delete so it removes the file that was
            // verified.
            if (!source.delete()) return false
            val destinationKept = stillNames(destination, destinationPin)
            val sourceState = Os.fstat(sourcePin.fileDescriptor)
            // A link count of zero shows the pinned source has no name left, so the move is
            // complete.
            if (destinationKept && sourceState.st_nlink <= 0L) return true
            // If the source path is gone without that confirmation, the pinned contents are
            // written back to it; if even that fails, an empty file is created at the path.
            if (!source.exists()) {
                runCatching {
                    Os.lseek(sourcePin.fileDescriptor, 0, OsConstants.SEEK_SET)
                    FileOutputStream(source).use { restoredOutput ->
                        ParcelFileDescriptor.AutoCloseInputStream(
                            ParcelFileDescriptor.dup(sourcePin.fileDescriptor)
                        ).use { it.copyTo(restoredOutput) }
                    }
                }.onFailure { runCatching { source.createNewFile() } }
            }
            // The move could not be confirmed; report failure so the caller recovers.
            false
        }
    }
}

@Throws(ErrnoException::class, IOException::class, NoSuchAlgorithmException::class)
private fun digest(descriptor: ParcelFileDescriptor): ByteArray {
    // Dup'd descriptors share one file offset, and the copy left it at the end, so the offset is
    // rewound before reading.
    Os.lseek(descriptor.fileDescriptor, 0, OsConstants.SEEK_SET)
    val digest = MessageDigest.getInstance("SHA-256")
    ParcelFileDescriptor.AutoCloseInputStream(
        ParcelFileDescriptor.dup(descriptor.fileDescriptor)
    ).use { input ->
        val block = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(block)
            if (read < 0) break
            digest.update(block, 0, read)
        }
    }
    return digest.digest()
}

private fun stillNames(file: File, descriptor: ParcelFileDescriptor): Boolean =
    runCatching {
        // lstat does not follow links, so a symlink fails the regular-file test; matching device
        // and inode proves the path still names the pinned file, and any error gives false.
        val byPath = Os.lstat(file.path)
        val byDescriptor = Os.fstat(descriptor.fileDescriptor)
        OsConstants.S_ISREG(byPath.st_mode) && byPath.st_dev == byDescriptor.st_dev &&
            byPath.st_ino == byDescriptor.st_ino
    }.getOrDefault(false)
