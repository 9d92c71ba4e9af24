/*
 * Sums the sizes of media files found under a list of folder trees and returns the accumulator's
 * summary. Each distinct tree takes one of three routes: a file-scheme tree walked on disk when
 * file scanning is enabled, a file-scheme tree queried through MediaStore by path prefix
 * otherwise, or a document tree walked breadth-first with DocumentsContract child queries.
 * File-scheme entries and external-storage documents are keyed as "path:" plus a canonical volume
 * path, so one file reached by either route gets the same key. Cancellation is checked per tree,
 * per folder and per row.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import app.iso.gk.release.ScanSizeSummary
import java.io.File
import java.util.ArrayDeque
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal object DuplicateFolderSize {
    suspend fun measure(context: Context, trees: List<Uri>, options: DuplicateScanOptions): ScanSizeSummary {
        val sizes = ScanSizeSummary.Accumulator()
        val roots = mutableMapOf<String, String>()
        val visited = mutableSetOf<String>()
        trees.distinct().forEach { tree ->
            coroutineContext.ensureActive()
            // Direct walk: the MIME type comes only from the file extension, and the type is
            // resolved with 0 as the stored media type.
            if (tree.scheme == "file" && options.files) {
                DuplicateFolderSource.visitFiles(requireNotNull(tree.path)) { file ->
                    val extension = file.extension.lowercase()
                    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension).orEmpty()
                    if (options.accepts(MediaTypeSupport.resolveMediaType(0, mime, file.name))) {
                        sizes.add("path:${StorageTreePath.canonicalVolumePath(file.path)}", file.length())
                    }
                }
                return@forEach
            }
            if (tree.scheme == "file") {
                // The canonical path plus a trailing slash keeps the prefix match inside the
                // folder, so /x/DCIM/ matches /x/DCIM/a.jpg but not /x/DCIM2/b.jpg.
                val root = File(requireNotNull(tree.path)).canonicalPath.trimEnd('/') + "/"
                // Escape LIKE wildcards so the folder path is matched literally
                val escapedRoot = root.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
                // The is_pending column exists only from API 29 and is_trashed only from API 30,
                // so each filter is added only on versions that have it.
                val pending = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) " AND is_pending=0" else ""
                val trashed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) " AND is_trashed=0" else ""
                val selection = "_data LIKE ? ESCAPE '\\' AND media_type IN (1,2,3)$pending$trashed"
                // A null cursor throws, which aborts the whole measurement rather than skipping
                // this tree.
                context.contentResolver.query(
                    MediaStore.Files.getContentUri("external"),
                    arrayOf(MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.MEDIA_TYPE),
                    selection,
                    arrayOf("$escapedRoot%"),
                    null,
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        coroutineContext.ensureActive()
                        val path = cursor.getString(0) ?: continue
                        // Rows are dropped if their stored media type is not accepted or if any
                        // path component is the recycle-bin folder name.
                        if (!options.accepts(cursor.getInt(2)) || path.split('/').contains("J Gallery Recycle Bin")) continue
                        val size = if (cursor.isNull(1)) 0L else cursor.getLong(1)
                        // A null or zero size in the index falls back to the file's length on
                        // disk.
                        sizes.add("path:${StorageTreePath.canonicalVolumePath(path)}", size.takeIf { it > 0L } ?: File(path).length())
                    }
                } ?: error("Folder could not be read")
                return@forEach
            }
            // Breadth-first queue of folder document ids, seeded with the tree's root document.
            val pending = ArrayDeque<String?>().apply { add(DocumentsContract.getTreeDocumentId(tree)) }
            while (pending.isNotEmpty()) {
                coroutineContext.ensureActive()
                val parent = pending.removeFirst()
                // Visited ids are keyed by authority and shared across all trees, so a folder
                // reached from overlapping trees is listed once.
                if (!visited.add("${tree.authority}:$parent")) continue
                val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent)
                context.contentResolver.query(
                    children,
                    arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_SIZE),
                    null,
                    null,
                    null,
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        coroutineContext.ensureActive()
                        val childId = cursor.getString(0)
                        val name = cursor.getString(1).orEmpty()
                        val mime = cursor.getString(2).orEmpty()
                        if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                            // Subfolders are queued unless they carry the recycle-bin name; files
                            // in it are never reached.
                            if (name != "J Gallery Recycle Bin") pending.add(childId)
                            continue
                        }
                        if (name.equals(".nomedia", ignoreCase = true) || !options.accepts(MediaTypeSupport.resolveMediaType(0, mime, name))) continue
                        // External-storage document ids have the form "volume:relative". For
                        // example, if resolve returns null for "1234-ABCD:Pics/x.jpg", the root
                        // becomes /storage/1234-ABCD and the key is built from
                        // /storage/1234-ABCD/Pics/x.jpg. Roots are cached per volume across trees.
                        val identity = if (tree.authority == "com.android.externalstorage.documents") {
                            val volume = childId!!.substringBefore(':')
                            val root = roots.getOrPut(volume) {
                                StorageTreePath.resolve(context, tree.authority, "$volume:") ?: "/storage/$volume"
                            }
                            val relative = childId.substringAfter(':', "")
                            "path:${StorageTreePath.canonicalVolumePath(File(root, relative).path)}"
                        } else {
                            "${tree.authority}:$childId"
                        }
                        val advertised = if (cursor.isNull(3)) 0L else cursor.getLong(3)
                        // When the provider reports no positive size, the document is opened to
                        // read its length; any failure or a null descriptor counts as 0.
                        val measured = if (advertised > 0L) advertised else runCatching {
                            context.contentResolver.openAssetFileDescriptor(
                                DocumentsContract.buildDocumentUriUsingTree(tree, childId),
                                "r",
                            )?.use { it.length }
                        }.getOrNull() ?: 0L
                        sizes.add(identity, measured)
                    }
                } ?: error("Folder could not be read")
            }
        }
        return sizes.summary()
    }
}
