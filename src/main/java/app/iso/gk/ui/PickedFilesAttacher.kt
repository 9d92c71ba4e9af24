/*
 * Turns a picker result into attachments. A given path becomes a single folder attachment;
 * otherwise attachments are built from the URIs on the IO dispatcher. In browse mode the first
 * attachment is opened and nothing is stored. Otherwise all of them are attached to the target
 * note, and the attachment list and checklist are refreshed.
 */
package app.iso.gk.ui

import android.net.Uri
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import app.iso.gk.notes.NoteAttachment
import app.iso.gk.notes.NoteAttachmentActions

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Attach the picked files (or the given folder) to the target, or open the first one when browsing,
 *  then refresh the attachments and the checklist. */
internal class PickedFilesAttacher(
    private val path: String?,
    private val result: Bundle,
    private val uris: List<Uri>,
    private val activity: NoteEditorActivity,
    private val target: String?,
) {
    suspend fun run() {
        val loaded = runCatching {
            if (path != null) {
                // With no albumName, the folder takes its last path segment as its name, so a path
                // ending in /Camera is named Camera.
                listOf(
                    NoteAttachment.folder(path, result.getString("albumName") ?: File(path).name, true),
                )
            } else {
                withContext(Dispatchers.IO) { activity.attachmentsFromUris(uris) }
            }
        }
        // Cancellation is rethrown so the coroutine still stops. Any other failure only sets a
        // status message and returns before browsing or attaching.
        val attachments = loaded.getOrElse { throw it.takeIf { e -> e is CancellationException } ?: run {
            activity.status.text = "Could not read the selected files"
            return
        } }
        if (result.getBoolean("browse")) {
            attachments.firstOrNull()?.let { NoteAttachmentActions.open(activity as FragmentActivity, it) }
            return
        }
        // A null target makes requireNotNull throw, and that is reported like a repository error.
        // No refresh happens on failure.
        runCatching { activity.repo.attach(activity.profileId, requireNotNull(target), attachments) }
            .onSuccess {
                activity.refreshAttachments()
                activity.checklist?.refresh()
            }
            .onFailure { activity.status.text = "Could not attach the selected files" }
    }
}
