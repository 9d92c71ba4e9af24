/*
 * Opens a note attachment according to its kind. A folder starts the folder screen with the active
 * profile. An album shows a media picker dialog. Any other kind opens the video player. For media,
 * it checks on the IO dispatcher which of the given attachments can still be read, then stores the
 * readable list and the selected position in the shared fields App.mediaItems and
 * LibraryFragment.currentPosition before starting the player. Any failure shows one generic
 * message.
 */
package app.iso.gk.notes

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.iso.gk.main.App
import app.iso.gk.ui.NoteFolderActivity
import app.iso.gk.ui.edit.EditorMediaPicker
import app.iso.gk.ui.mainnavigation.LibraryFragment
import app.iso.gk.ui.viewer.VideoPlayerActivity
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.showMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

object NoteAttachmentActions {
    fun open(host: FragmentActivity, item: NoteAttachment, items: List<NoteAttachment> = listOf(item)) {
        if (item.kind == "folder") {
            host.startActivity(Intent(host, NoteFolderActivity::class.java)
                .putExtra("profile", GalleryProfiles.active(host).id)
                .putExtra("notes.folder", item.path))
            return
        }
        if (item.kind == "album") {
            // The picker is shown only while fragment state is not yet saved, and only when no
            // dialog with this tag is already open, so repeated taps do not stack dialogs.
            if (!host.supportFragmentManager.isStateSaved &&
                host.supportFragmentManager.findFragmentByTag("note-album-browse") == null) {
                EditorMediaPicker.forNotes(false, item.path)
                    .show(host.supportFragmentManager, "note-album-browse")
            }
            return
        }

        host.lifecycleScope.launch {
            runCatching {
                // Keep only attachments that can still be read, mapped to their playable media
                val playable = withContext(Dispatchers.IO) {
                    // Each attachment that fails any check becomes null and is dropped, so the
                    // list can be shorter than items.
                    items.filter { it.kind != "folder" && it.kind != "album" }.mapNotNull { attachment ->
                        runCatching {
                            val uri = Uri.parse(attachment.uri)
                            // File URIs are turned into content URIs under the package's files
                            // authority. Other URIs are checked by opening and closing a
                            // descriptor.
                            val accessible = if (uri.scheme == ContentResolver.SCHEME_FILE) {
                                val file = File(requireNotNull(uri.path))
                                require(file.isFile && file.canRead())
                                attachment.media().copy(uri = FileProvider.getUriForFile(host, "${host.packageName}.files", file))
                            } else {
                                host.contentResolver.openAssetFileDescriptor(uri, "r")
                                    ?.use { } ?: error("Unavailable")
                                attachment.media()
                            }
                            attachment.id to accessible
                        }.getOrNull()
                    }
                }

                // The index counts only readable attachments: with three items where the first is
                // unreadable, picking the third gives 1. If the chosen item was dropped, check
                // throws and the message appears.
                val selectedIndex = playable.indexOfFirst { it.first == item.id }
                check(selectedIndex >= 0)

                val selected = playable[selectedIndex].second
                App.mediaItems = playable.map { it.second }
                LibraryFragment.currentPosition = selectedIndex
                host.startActivity(Intent(host, VideoPlayerActivity::class.java)
                    .setDataAndType(selected.uri, selected.mimeType)
                    .putExtra("MediaKey", selected))
            }.onFailure {
                // Cancellation is rethrown, so a cancelled launch is not reported as an
                // unavailable attachment.
                if (it is CancellationException) throw it
                host.showMessage("This attachment is unavailable. The original may have moved or its access may have changed.")
            }
        }
    }
}
