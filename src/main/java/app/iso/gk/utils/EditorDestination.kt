package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.coroutineScope

/** Publishes a finished edit into the chosen folder (tree grant, MediaStore or plain file). */
object EditorDestination {
    suspend fun publish(context: Context, file: File, folder: String, mimeType: String, name: String): Uri =
        coroutineScope { publishEditedFile(file, folder, context, name, mimeType) }
}
