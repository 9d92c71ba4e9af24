package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.webkit.MimeTypeMap
import app.iso.gk.model.MediaItemObj
import java.io.File

/** The media of the folders a duplicate scan was given, read from the file system. */
internal object DuplicateFolderSource {
    class FolderUnavailable(message: String) : Exception(message)

    /** Calls [visit] for every file under [path], skipping the app's recycle bin and, unless [system], hidden folders. */
    inline fun visitFiles(path: String, system: Boolean = true, visit: (File) -> Unit) {
        val root = File(path)
        if (!root.isDirectory || !root.canRead()) throw FolderUnavailable("Folder could not be read: ${root.name}")
        val pending = ArrayDeque<File>().apply { add(root) }
        while (pending.isNotEmpty()) {
            val children = pending.removeFirst().listFiles() ?: continue
            for (child in children.sortedBy { it.name }) {
                if (child.isDirectory) {
                    if (child.name != "J Gallery Recycle Bin" && (system || !child.name.startsWith('.'))) pending.add(child)
                } else if (!child.name.equals(".nomedia", ignoreCase = true)) visit(child)
            }
        }
    }

    /** A folder tree as a path: file URIs directly, storage trees through their volume. */
    fun path(context: Context, tree: Uri): String? =
        if (tree.scheme == "file") tree.path
        else runCatching { StorageTreePath.resolve(context, tree.authority, DocumentsContract.getTreeDocumentId(tree)) }.getOrNull()

    suspend fun media(
        context: Context,
        trees: List<Uri>,
        options: DuplicateScanOptions,
        onDiscovery: (suspend (() -> List<MediaItemObj>) -> Unit)? = null,
        progress: suspend (Int) -> Unit = {},
    ): List<MediaItemObj> {
        val result = ArrayList<MediaItemObj>()
        trees.distinct().forEach { tree ->
            val path = path(context, tree) ?: throw FolderUnavailable("Folder could not be read: ${tree.lastPathSegment}")
            visitFiles(path, options.includeSystemFiles) { file -> duplicateFolderSourceMedia9(file, options, result, context, onDiscovery, progress) }
        }
        return result.distinctBy { it.uri }
    }
}
private suspend fun duplicateFolderSourceMedia9(
    file: File,
    options: DuplicateScanOptions,
    result: MutableList<MediaItemObj>,
    context: Context,
    onDiscovery: (suspend (() -> List<MediaItemObj>) -> Unit)?,
    progress: suspend (Int) -> Unit
) {
    val extension = file.extension.lowercase()
    // An unknown extension gives an empty MIME type instead of null.
    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension).orEmpty()
    val mediaType = MediaTypeSupport.resolveMediaType(
        0,
        mimeType,
        file.name
    )
    // Rejected types return here, so they never enter result or count toward progress.
    if (!options.accepts(mediaType)) return
    result += FileBrowser.media(context, file)
    // toList hands the callback a snapshot, not the live list.
    onDiscovery?.invoke { result.toList() }
    // Report progress once every 100 accepted files.
    if (result.size % 100 == 0) progress(result.size)
}
