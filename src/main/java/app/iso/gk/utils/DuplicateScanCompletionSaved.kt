/*
 * Builds a completion summary for a saved Uri and posts it to the completion handler for queuing.
 * The summary carries a display name and, when an absolute path can be found, a View action that
 * opens the file's folder.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File

internal fun saveCompletion(uri: Uri?, app: Context, title: String) {
    val name = uri?.let { queryColumn(app, it, OpenableColumns.DISPLAY_NAME) ?: it.lastPathSegment }.orEmpty()
    val savedPath = uri
        ?.let { if (it.scheme == "file") it.path else queryColumn(app, it, MediaStore.MediaColumns.DATA) }
        ?.takeIf { it.startsWith("/") }
    val action = savedPath?.let {
        { TransferLocation.open(app, File(it).parent.orEmpty(), File(it).name) }
    }
    DuplicateScanCompletion.handler.post {
        DuplicateScanCompletion.enqueue(
            DuplicateScanCompletion.Summary(
                DuplicateScanCompletion.completionIds.getAndDecrement(), name, 0, 0, title, name, uri, false,
                action?.let { "View" }, action,
            ),
        )
    }
}

/**
 * Thrown exceptions and empty cursors both give null.
 */
private fun queryColumn(app: Context, uri: Uri, column: String): String? = runCatching {
    app.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    }
}.getOrNull()
