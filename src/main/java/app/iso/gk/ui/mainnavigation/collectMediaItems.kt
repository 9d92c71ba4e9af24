/*
 * Resolves each file to a media item through FileBrowser.media, keeping the input order and
 * length.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.FileBrowser
import java.io.File

internal suspend fun Context.collectMediaItems(files: List<File>): List<MediaItemObj> =
    files.map { file -> FileBrowser.media(this, file) }
