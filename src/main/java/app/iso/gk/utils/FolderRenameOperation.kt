/*
 * Renames an album's folder in place, or moves it to a given File, and then remaps every album
 * item to its new location. Concurrent calls are serialized by one process-wide mutex, and the
 * work runs on the IO dispatcher. Validation runs first and may reject the request. Under a
 * granted external-storage tree the rename goes through the Storage Access Framework; otherwise it
 * falls back to a direct File rename. Once storage is touched, the rest runs under NonCancellable,
 * so caller cancellation cannot skip the recovery bookkeeping or the cache, pin, favorite and
 * visibility remapping.
 */
package app.iso.gk.utils

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.util.Log
import app.iso.gk.R
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.SyncInstantUpload
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Shared by every call to renameAlbum, so a second request waits until the first has finished,
 * including its item remapping and cache clearing.
 */
private val folderRenameMutex = Mutex()

/**
 * When relocation is non-null, the folder is moved to that File through the File path below, the
 * name-unchanged shortcut is skipped and instant-upload sync is not told.
 */
suspend fun renameAlbum(
    context: Context,
    album: Album,
    newName: String,
    relocation: File? = null,
): FolderRenameResult = folderRenameMutex.withLock {
    performFolderRename(context, album, newName, relocation)
}

private suspend fun performFolderRename(
    context: Context,
    album: Album,
    newName: String,
    relocation: File?,
): FolderRenameResult = withContext(Dispatchers.IO) {
    if (!BackupReadOnly.allow(context)) return@withContext FolderRenameResult(false, BackupReadOnly.blockedMessage)
    if (!RenamePolicy.isValid(newName)) return@withContext FolderRenameResult(false, "Invalid folder name")
    val oldRoot = album.folderPath?.trimEnd('/')
        ?: return@withContext FolderRenameResult(false, "Missing folder location")
    if (RecycleBinUtil.isRecycleBinAlbum(album)) return@withContext FolderRenameResult(false, "Recycle Bin cannot be renamed")
    // Takes the document URI of an item lying directly in the folder; its parent id is the
    // folder's own document id when the stored path is not absolute.
    val treeDocumentUri = album.mediaItems.firstOrNull {
        it.folderPath == oldRoot && it.uri.let { uri ->
            uri != null && uri.authority == "com.android.externalstorage.documents" &&
                DocumentsContract.isDocumentUri(context, uri)
        }
    }?.uri
    val root = Environment.getExternalStorageDirectory().absolutePath
    // Absolute paths are mapped to a document id relative to the external storage root. Relative
    // paths fall back to the item URI. With neither, the SAF path is skipped entirely.
    val oldDocId = when {
        oldRoot.startsWith('/') -> FolderRenamePaths.documentId(oldRoot, root)
        treeDocumentUri != null -> FolderRenamePaths.parentDocumentId(
            DocumentsContract.getDocumentId(treeDocumentUri)
        )
        else -> null
    }
    // Despite its name, childDocId is the folder's parent id, whose children are listed for
    // clashes; a folder with no parent is a storage root and is refused.
    val childDocId = oldDocId?.let(FolderRenamePaths::parentDocumentId)
    if (oldDocId != null && childDocId == null)
        return@withContext FolderRenameResult(false, "Storage roots cannot be renamed")
    val externalTrees = SettingsSharedPrefs.getExternalMediaTreeUris(context)
    val savedTree = SettingsSharedPrefs.getSdCardTreeUri(context)
    // Refuse to rename a folder that is, or contains, a saved access root.
    if (oldDocId != null) {
        // A saved tree equal to or under the folder would be left pointing at an old id; URIs
        // whose tree id cannot be read count as no match.
        val savedRootInsideTarget = (externalTrees + listOfNotNull(savedTree))
            .any { uri ->
                uri.authority == "com.android.externalstorage.documents" &&
                    runCatching {
                        val savedDocId = DocumentsContract.getTreeDocumentId(uri)
                        savedDocId == oldDocId ||
                            FolderRenamePaths.isStrictDescendant(savedDocId, oldDocId)
                    }.getOrDefault(false)
            }
        if (savedRootInsideTarget) return@withContext FolderRenameResult(
            false,
            "This folder contains a saved access root. Remove that source and grant its parent before renaming"
        )
    }
    // Candidate order sets preference: saved media trees, then the SD-card tree, then the item
    // URI, then writable persisted grants, with duplicates dropped.
    val treeCandidates = (
        externalTrees +
            listOfNotNull(savedTree, treeDocumentUri) +
            context.contentResolver.persistedUriPermissions
                .filter { it.isWritePermission }
                .map { it.uri }
        ).distinct()
    // A tree qualifies only when the folder's id is strictly below the tree's root id, so the
    // folder itself can be renamed under that grant.
    val treeUri = oldDocId?.let { docId -> treeCandidates.firstOrNull { uri ->
        uri.authority == "com.android.externalstorage.documents" && runCatching {
            FolderRenamePaths.isStrictDescendant(docId, DocumentsContract.getTreeDocumentId(uri))
        }.getOrDefault(false)
    } }
    val sourceFile = oldRoot.takeIf { it.startsWith('/') }?.let(::File)
    val targetFile = relocation ?: sourceFile?.parentFile?.let { File(it, newName) }
    // A plain rename whose last path segment already equals newName (case-sensitive) reports
    // success without touching storage.
    if (relocation == null && (sourceFile?.name == newName ||
            (!oldRoot.startsWith('/') && oldRoot.substringAfterLast('/') == newName)))
        return@withContext FolderRenameResult(true, "Folder name unchanged")
    val favorites = EntryPointAccessors.fromApplication(
        context.applicationContext,
        FolderMutationDependencies::class.java
    ).favorites()
    // From here on cancellation is ignored, because a rename that has reached storage must still
    // be recorded and remapped.
    withContext(NonCancellable) {
        var recoveryTicket: AlbumRenameRecovery.Ticket? = null
        try {
            var documentUri: Uri? = null
            var finalName = newName
            try {
                // The SAF route is used only for in-place renames with a qualifying tree;
                // otherwise documentUri stays null and the File route below runs.
                if (relocation == null && treeUri != null && oldDocId != null && childDocId != null) {
                    val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, childDocId)
                    // Case-insensitive clash check over the parent's children. A null cursor means
                    // the provider refused the listing, which is reported as a lost grant.
                    val exists = context.contentResolver.query(
                        childrenUri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
                        ?.use { cursor -> generateSequence { if (cursor.moveToNext()) cursor else null }
                            .any { it.getString(0).equals(newName, true) } }
                        ?: return@withContext FolderRenameResult(false, "Grant access to the parent folder again")
                    if (exists) return@withContext FolderRenameResult(
                        false,
                        "A folder with that name already exists"
                    )
                    val oldDocUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, oldDocId)
                    val parentForPath = oldRoot.substringBeforeLast('/', "")
                    // Stored form of the new root, e.g. "DCIM/Old" becomes "DCIM/New" and a
                    // top-level "Old" becomes "New".
                    val storedNewRoot = if (parentForPath.isEmpty()) {
                        newName
                    } else {
                        "$parentForPath/$newName"
                    }
                    // Predicted id after the rename: parent "primary:" gives "primary:New", parent
                    // "primary:DCIM" gives "primary:DCIM/New".
                    val expectedDocUri = DocumentsContract.buildDocumentUriUsingTree(
                        treeUri,
                        if (childDocId.endsWith(':')) childDocId + newName else "$childDocId/$newName"
                    )
                    // Recovery state is prepared before the provider call, so it exists while the
                    // rename is in flight; the outer finally releases it.
                    recoveryTicket = AlbumRenameRecovery.prepare(
                        context, oldRoot, storedNewRoot, oldDocUri, expectedDocUri
                    )
                    val renamedUri = DocumentsContract.renameDocument(context.contentResolver, oldDocUri, newName)
                        ?: return@withContext FolderRenameResult(false, "The SD provider declined the rename")
                    documentUri = renamedUri
                    // The provider may choose a different name than requested, so the returned
                    // id's last segment is used, replaced by the display name when that can be
                    // read.
                    finalName = DocumentsContract.getDocumentId(renamedUri).substringAfterLast('/').substringAfterLast(':')
                    finalName = runCatching {
                        context.contentResolver.query(
                            renamedUri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null
                        )?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                    }.getOrNull() ?: finalName
                }
                if (documentUri == null) {
                    // File fallback, also used for relocation where targetFile is the relocation
                    // itself; it requires all-files access and an existing source directory.
                    if (!hasAllFilesAccess() || sourceFile == null || !sourceFile.isDirectory || targetFile == null)
                        return@withContext FolderRenameResult(false, "Grant access to this folder’s parent before renaming")
                    if (targetFile.exists()) return@withContext FolderRenameResult(
                        false,
                        "A folder with that name already exists"
                    )
                    recoveryTicket = AlbumRenameRecovery.prepare(
                        context, oldRoot, targetFile.absolutePath
                    )
                    // renameTo reports failure by returning false rather than throwing.
                    if (!sourceFile.renameTo(targetFile)) {
                        return@withContext FolderRenameResult(false, "Could not rename the folder")
                    }
                }
            } catch (error: SecurityException) {
                // These catches cover only the storage mutation; any failure returns before
                // remapping, with the ticket still released in the outer finally.
                return@withContext FolderRenameResult(false, "Folder access was denied; grant its parent folder again")
            } catch (error: Exception) {
                return@withContext FolderRenameResult(false, error.message ?: "Folder rename failed")
            }
            // E.g. oldRoot "DCIM/Old" with finalName "New" gives "DCIM/New"; relocation uses the
            // target's absolute path instead.
            val newRoot = relocation?.absolutePath ?: run {
                val parent = oldRoot.substringBeforeLast('/', "")
                if (parent.isEmpty()) finalName else "$parent/$finalName"
            }
            if (relocation == null) {
                SyncInstantUpload.renamed(context, listOf(oldRoot, newRoot))
            }
            // Fallback derivation: "primary:DCIM/Old" with finalName "New" gives
            // "primary:DCIM/New". "primary:Old" has no slash, so its parent defaults to
            // "primary:", giving "primary:New".
            val targetDocId = relocation?.let { FolderRenamePaths.documentId(it.path, root) }
                ?: documentUri?.let(DocumentsContract::getDocumentId)
                ?: oldDocId?.let { prefix ->
                    val parent = prefix.substringBeforeLast('/', prefix.substringBefore(':') + ":")
                    if (parent.endsWith(':')) parent + finalName else "$parent/$finalName"
                }
            var metadataPending = false
            try {
                // Both storage routes set the ticket before mutating, and a null ticket would
                // throw into this catch. Any failure here leaves the rename in place but marks
                // metadata as pending.
                AlbumRenameRecovery.finish(
                    context, checkNotNull(recoveryTicket), newRoot, documentUri
                )
            } catch (error: Exception) {
                Log.e("AlbumRenameRecovery", "Folder renamed; album metadata recovery retained", error)
                metadataPending = true
            }
            FileVisibilityAliases.rebase(context, oldRoot, newRoot)
            // Counts items whose new identity could not be fully resolved.
            var unresolved = 0
            // Holds old and new items alternately, so entries pair up two by two.
            val favoriteMap = mutableListOf<MediaItemObj>()
            try {
                for (oldItem in album.mediaItems) {
                    val oldFolder = oldItem.folderPath ?: continue
                    // Items outside the renamed tree give null and are skipped without being
                    // counted.
                    val newFolder = FolderRenamePaths.rebase(oldFolder, oldRoot, newRoot)
                        ?: continue
                    try {
                        var newItem = oldItem.copy(folderPath = newFolder, folderName = newFolder.substringAfterLast('/'))
                        val uri = oldItem.uri
                        if (uri != null && uri.authority == "com.android.externalstorage.documents" &&
                            oldDocId != null && targetDocId != null) {
                            val oldItemDocId = DocumentsContract.getDocumentId(uri)
                            // An item whose id is not under the old folder id is skipped
                            // uncounted; the continue moves straight to the next item.
                            val newItemDocId = FolderRenamePaths.rebase(oldItemDocId, oldDocId, targetDocId)
                                ?: continue
                            val newDocUri = DocumentsContract.buildDocumentUriUsingTree(uri, newItemDocId)
                            newItem = newItem.copy(id = MediaIdentity.externalId(newDocUri.toString()), uri = newDocUri)
                            newItem = readMediaMetadata(context, newItem, true)
                        } else {
                            // A relative folder with no document URI cannot be located on disk, so
                            // the item is counted and left unchanged.
                            if (!newFolder.startsWith('/')) {
                                unresolved += 1
                                continue
                            }
                            val oldPath = File(oldFolder, oldItem.nameRaw ?: "").absolutePath
                            val newPath = File(newFolder, oldItem.nameRaw ?: "").absolutePath
                            // Ask the media scanner for the new path's URI; give up after ten seconds.
                            val scanned = withTimeoutOrNull(10_000L) {
                                suspendCancellableCoroutine<Uri?> { continuation ->
                                    MediaScannerConnection.scanFile(context, arrayOf(oldPath, newPath), null) { path, scannedUri ->
                                        if (path == newPath && continuation.isActive)
                                            continuation.resume(scannedUri)
                                    }
                                }
                            }
                            // With a scan result the item keeps its old id and gets fresh
                            // metadata; without one it gets a file URI and a derived id, and
                            // counts as unresolved.
                            val newUri = scanned ?: Uri.fromFile(File(newPath))
                            val newId = if (scanned == null) MediaIdentity.externalId(newUri.toString()) else oldItem.id
                            newItem = newItem.copy(id = newId, uri = newUri)
                            if (scanned != null) newItem = readMediaMetadata(context, newItem, false) else unresolved += 1
                        }
                        favoriteMap.add(oldItem); favoriteMap.add(newItem)
                        // Pins are remapped under the shared media lock, then cover art, favorites
                        // and visibility follow the item's new id and URI.
                        FavoritePinPolicy.mediaLock.withLock { PinStore.remapMedia(context, oldItem, newItem) }
                        MusicCoverStore.renamed(context, oldItem.uri.toString(), newItem.uri.toString())
                        favorites.updateRenamedFavorite(oldItem.id, newItem)
                        remapVisibilityAfterMutation(context, oldItem.id, newItem.id)
                    } catch (error: Exception) {
                        // A failure on one item counts it and lets the loop continue with the
                        // rest.
                        unresolved += 1
                    }
                }
            } finally {
                // Caches are cleared even if remapping throws, so no stale entries under the old
                // root survive.
                MediaItemsCache.clear(context)
                AlbumsCache.removeFolderTree(context, oldRoot)
            }
            val recoveryPending = metadataPending
            // Success is reported whenever storage changed, even with unresolved items, alongside
            // the favorite pairs and the pending-recovery flag.
            FolderRenameResult(
                true,
                if (recoveryPending) {
                    context.getString(R.string.folder_metadata_recovery_pending)
                } else "Folder renamed",
                unresolved,
                favoriteMap,
                recoveryPending,
            )
        } finally {
            // Runs for every exit after a ticket was prepared, including early returns such as a
            // declined provider rename.
            recoveryTicket?.let { AlbumRenameRecovery.release(context) }
        }
    }
}
