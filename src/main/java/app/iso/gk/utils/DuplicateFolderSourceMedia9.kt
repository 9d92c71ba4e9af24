package app.iso.gk.utils

import android.content.Context
import android.webkit.MimeTypeMap

import app.iso.gk.model.MediaItemObj

import java.io.File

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
