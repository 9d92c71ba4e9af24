package app.iso.gk.ui.edit

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.InputStream
import java.io.OutputStream

/**
 * Overwrites an original with an edited file: the original is backed up first, the written bytes
 * are checked against the edit's hash, and the backup is written back when the overwrite fails.
 */
object VerifiedMediaOverwrite {
    suspend fun replace(context: Context, uri: Uri, file: File) = ReplaceMedia(context, uri, file).run()

    suspend fun replaceStreams(
        filesDir: File,
        sourceId: String,
        edited: File,
        read: () -> InputStream,
        write: () -> OutputStream,
    ) = ReplaceStreamsWork(edited, filesDir, sourceId, read, write).run()
}
