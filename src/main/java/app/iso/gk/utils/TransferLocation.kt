/*
 * Opens the note folder screen for a folder, optionally focusing one file inside it.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.Intent

import app.iso.gk.ui.NoteFolderActivity

import java.io.File

object TransferLocation {
    /** Opens the folder view, focusing the given file if it lies inside the folder. */
    fun open(context: Context, folder: String, file: String = "") {
        if (folder.isBlank()) return
        val base = File(folder).canonicalFile
        val target = file.takeIf { it.isNotBlank() }?.let { File(base, it).canonicalFile }
            ?.takeIf { it.path.startsWith(base.path + File.separator) }
        context.startActivity(
            Intent(context, NoteFolderActivity::class.java)
                .putExtra("profile", GalleryProfiles.active(context).id)
                .putExtra("notes.folder", (target?.parentFile ?: base).path)
                .putExtra("files.focus", target?.path)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
