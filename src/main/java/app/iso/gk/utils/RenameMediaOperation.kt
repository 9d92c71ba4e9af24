/*
 * Renames a media item and returns a RenameOutcome that is Renamed, Failed or Consent.
 * renameMediaItem builds and validates the new name, then tries a direct file rename, a MediaStore
 * display-name update or a DocumentsContract rename, depending on the URI and on all-files access.
 * After each rename it re-reads metadata so the returned item reflects the provider's view,
 * falling back to locally built values. Permission failures become a consent IntentSender where
 * the platform offers one. currentMediaLocation uses the same metadata reader to check whether an
 * item still exists.
 */
package app.iso.gk.utils

import android.app.RecoverableSecurityException
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import app.iso.gk.model.MediaItemObj
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun renameMediaItem(
    context: Context,
    item: MediaItemObj,
    base: String,
    fullFileName: Boolean = false
): RenameOutcome {
    // Runs before any validation, so a read-only backup state stops the rename before the name is
    // checked or anything is touched.
    BackupReadOnly.requireWritable()
    if (!RenamePolicy.isValid(base)) return RenameOutcome.Failed("Invalid name")
    val newName = RenamePolicy.fileName(
        base,
        item.nameRaw,
        MimeTypeMap.getSingleton().getExtensionFromMimeType(item.mimeType.orEmpty()),
        fullFileName
    )
    // An unchanged name succeeds at once with the original item and makes no provider call.
    if (newName == item.nameRaw) return RenameOutcome.Renamed(item)
    // A current path is built only from an absolute folderPath; otherwise both currentPath and
    // destination are null, which rules out the disk-rename branches and the existence check.
    val currentPath = item.folderPath?.takeIf { it.startsWith('/') }?.let { File(it, item.nameRaw.orEmpty()) }
    val destination = currentPath?.parentFile?.let { File(it, newName) }
    if (destination?.exists() == true) return RenameOutcome.Failed("Name already exists")
    val uri = item.uri ?: return RenameOutcome.Failed("Missing media location")
    val resolver = context.contentResolver
    // Only a full-file-name rename can change the extension. For example, "a.jpg" renamed to
    // "a.png" is a change, while a base-only rename keeps the old extension through RenamePolicy.
    val extensionChanged = fullFileName &&
        item.nameRaw?.substringAfterLast('.', "").orEmpty() != newName.substringAfterLast('.', "")
    // An unrecognised new extension yields "application/octet-stream", and the media type is then
    // resolved again from that MIME type and the new name.
    val newMimeType = if (extensionChanged) {
        MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(File(newName).extension.lowercase(Locale.ROOT))
            ?: "application/octet-stream"
    } else item.mimeType
    val updated = item.copy(
        mimeType = newMimeType,
        mediaType = if (extensionChanged) {
            MediaTypeSupport.resolveMediaType(0, newMimeType, newName)
        } else item.mediaType
    )
    return try {
        // An extension change is done on disk first when all-files access allows it.
        if (extensionChanged && currentPath != null && destination != null && hasAllFilesAccess()) {
            // renameOnDisk returns null when the file rename fails, so control falls through to
            // the provider path instead of returning.
            renameOnDisk(context, updated, currentPath, destination, newName)?.let { return it }
        }
        if (!DocumentsContract.isDocumentUri(context, uri)) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, newName)
                if (extensionChanged) put(MediaStore.MediaColumns.MIME_TYPE, newMimeType)
            }
            // `file://` URIs skip the provider update; a reported update is confirmed
            // by reading the name back.
            val rows = if (uri.scheme == "file") 0 else runCatching {
                resolver.update(uri, values, null, null)
            }.getOrElse { if (it is IllegalArgumentException) 0 else throw it }
            if (rows > 0) {
                val afterFile = updated.copy(nameRaw = newName, name = newName.substringBeforeLast('.'))
                val after = readMediaMetadata(context, afterFile, document = false)
                // A reported update succeeds only if re-reading the URI shows the new display
                // name; otherwise the disk rename is tried.
                if (after.nameRaw == newName) return RenameOutcome.Renamed(after)
            }
            if (currentPath != null && destination != null && hasAllFilesAccess()) {
                renameOnDisk(context, updated, currentPath, destination, newName)?.let { return it }
            }
            return RenameOutcome.Failed("File access or destination name prevented rename")
        }
        val sourcePath = if (DocumentsContract.isTreeUri(uri)) {
            DocumentsContract.findDocumentPath(resolver, uri)
        } else null
        // The parent document id is the second-to-last entry of the resolved path, the last entry
        // being the document itself. Non-tree URIs have no path, so they fail here.
        val parentId = sourcePath?.path?.dropLast(1)?.lastOrNull()
            ?: return RenameOutcome.Failed("Folder access is needed to rename this document")
        val duplicate = resolver.query(
            DocumentsContract.buildChildDocumentsUriUsingTree(uri, parentId),
            arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null
        )?.use { cursor ->
            var found = false
            // The duplicate check compares names case-insensitively and stops at the first match.
            // A null cursor fails the whole rename.
            while (!found && cursor.moveToNext()) {
                found = cursor.getString(0).equals(newName, ignoreCase = true)
            }
            found
        } ?: return RenameOutcome.Failed("Could not read destination folder")
        if (duplicate) return RenameOutcome.Failed("Name already exists")
        val renamed = DocumentsContract.renameDocument(resolver, uri, newName)
            ?: return RenameOutcome.Failed("Document provider declined rename")
        // Turns the hash of the new URI into an id that is always negative: a hash of 0 becomes
        // -1, 5 becomes -6, and -7 stays -7.
        val documentId = renamed.toString().hashCode().toLong()
        val renamedItem = updated.copy(
            id = if (documentId >= 0) -documentId - 1 else documentId,
            uri = renamed,
            nameRaw = newName,
            name = newName.substringBeforeLast('.')
        )
        RenameOutcome.Renamed(readMediaMetadata(context, renamedItem, document = true))
    } catch (error: CancellationException) {
        throw error
    } catch (error: SecurityException) {
        // runCatching makes any failure while building a consent request end as a plain Failed
        // outcome.
        val intent = runCatching {
            when {
                // From Android R, a MediaStore item asks for write consent with
                // createWriteRequest; on Q only a RecoverableSecurityException carries a usable
                // user action.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    uri.authority == MediaStore.AUTHORITY &&
                    !DocumentsContract.isDocumentUri(context, uri) ->
                    MediaStore.createWriteRequest(resolver, listOf(uri)).intentSender
                Build.VERSION.SDK_INT == Build.VERSION_CODES.Q &&
                    error is RecoverableSecurityException ->
                    error.userAction.actionIntent.intentSender
                else -> null
            }
        }.getOrNull()
        if (intent != null) RenameOutcome.Consent(intent)
        else RenameOutcome.Failed("Folder access must be granted again")
    } catch (error: Exception) {
        RenameOutcome.Failed(error.message ?: "Rename failed")
    }
}

private suspend fun renameOnDisk(context: Context, item: MediaItemObj, source: File, destination: File, name: String): RenameOutcome? {
    // Returns null, meaning "not handled", when the source is not a regular file or File.renameTo
    // fails, leaving the caller to try other routes.
    if (!source.isFile || !source.renameTo(destination)) return null
    // Both paths are scanned so the old entry is dropped and the new one added. Only the
    // destination's callback resumes, and the isActive check stops a resume after cancellation.
    val rescannedUri = suspendCancellableCoroutine<Uri?> { continuation ->
        MediaScannerConnection.scanFile(
            context,
            arrayOf(source.absolutePath, destination.absolutePath),
            null
        ) { path, scanned ->
            if (path == destination.absolutePath && continuation.isActive) {
                continuation.resume(scanned)
            }
        }
    }
    // Without a scanned URI, fall back to a file URI and a path-based id.
    val updated = item.copy(
        id = rescannedUri?.let { item.id } ?: FileBrowser.stableId(destination.path),
        uri = rescannedUri ?: Uri.fromFile(destination),
        nameRaw = name,
        name = name.substringBeforeLast('.')
    )
    // Metadata is re-read only when the scanner returned a URI; otherwise the locally built item
    // with a file URI is returned.
    return RenameOutcome.Renamed(
        rescannedUri?.let { readMediaMetadata(context, updated, document = false) }
            ?: updated
    )
}

/**
 * Any exception or missing row during the lookup gives back the fallback item unchanged.
 */
fun readMediaMetadata(context: Context, fallback: MediaItemObj, document: Boolean): MediaItemObj =
    runCatching { readCurrentMediaMetadata(context, fallback, document) }.getOrNull() ?: fallback

/** Returns the current provider/MediaStore location, or null if it no longer exists. */
fun currentMediaLocation(context: Context, item: MediaItemObj): MediaItemObj? {
    val uri = item.uri ?: return null
    // A file URI is checked by stat-ing the file directly; a missing or non-regular file yields
    // null. lastModified is in milliseconds, so dividing by 1000 gives seconds.
    if (uri.scheme == "file") {
        val file = uri.path?.let(::File)?.takeIf(File::isFile) ?: return null
        return item.copy(
            nameRaw = file.name,
            name = file.nameWithoutExtension,
            folderPath = file.parent,
            folderName = file.parentFile?.name,
            size = file.length(),
            dateModified = file.lastModified() / 1000
        )
    }
    return readCurrentMediaMetadata(context, item, DocumentsContract.isDocumentUri(context, uri))
}

private fun readCurrentMediaMetadata(context: Context, fallback: MediaItemObj, document: Boolean): MediaItemObj? {
    val projection = if (document) {
        arrayOf(
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED
        )
    } else arrayOf(
        MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.DATA,
        MediaStore.MediaColumns.SIZE,
        MediaStore.MediaColumns.DATE_MODIFIED
    )
    // Requires fallback.uri to be non-null; readMediaMetadata catches the exception if it is null.
    val cursor = context.contentResolver.query(fallback.uri!!, projection, null, null, null) ?: return null
    cursor.use {
        if (!it.moveToFirst()) return null
        val display = it.string(if (document) DocumentsContract.Document.COLUMN_DISPLAY_NAME else MediaStore.MediaColumns.DISPLAY_NAME)
        // Document providers report no file path, so folderPath, folderName and id are carried
        // over from the fallback item.
        val path = if (document) fallback.folderPath else it.string(MediaStore.MediaColumns.DATA)
        val parent = path?.let(::File)?.parentFile
        val id = if (document) fallback.id
        else it.long(MediaStore.MediaColumns._ID)
        val baseName = display?.substringBeforeLast('.') ?: fallback.name
        return fallback.copy(
            id = id,
            nameRaw = display,
            name = baseName,
            folderPath = if (document) fallback.folderPath else path?.let { File(it).parent },
            folderName = if (document) fallback.folderName else parent?.name,
            size = if (document) it.long(DocumentsContract.Document.COLUMN_SIZE)
            else it.long(MediaStore.MediaColumns.SIZE),
            dateModified = if (document) it.long(DocumentsContract.Document.COLUMN_LAST_MODIFIED) / 1000
            else it.long(MediaStore.MediaColumns.DATE_MODIFIED)
        )
    }
}

/**
 * getColumnIndexOrThrow throws IllegalArgumentException when the projection lacks the column,
 * rather than reading a wrong index.
 */
private fun Cursor.string(name: String) = getString(getColumnIndexOrThrow(name))
private fun Cursor.long(name: String) = getLong(getColumnIndexOrThrow(name))
