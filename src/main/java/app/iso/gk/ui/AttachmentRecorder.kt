/*
 * Finds which note a voice recording should go into: the open note itself, or the repository's
 * attachment note for the given task. It then launches VoiceRecorderActivity with the profile and
 * that note id, and shows a status message if the lookup or the launch throws.
 */
package app.iso.gk.ui

import android.content.Intent

import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity

/** Resolve the note to record into, then start the voice recorder. */
internal class AttachmentRecorder(
    private val task: String?,
    private val activity: NoteEditorActivity,
) {
    suspend fun run() {
        with(activity) {
        runCatching {
            val targetNoteId =
                if (task == null) {
                    noteId
                } else {
                    repo.taskAttachmentNote(profileId, noteId, task)
                }
            // These checks run only after the target note is resolved. The recorder is skipped
            // without any message if the editor is leaving, the profile is not authorized, or
            // another profile is active.
            if (!leaving &&
                ProfileSecurity.authorized(this, profileId) &&
                GalleryProfiles.active(this).id == profileId
            ) {
                startActivity(
                    Intent(this, VoiceRecorderActivity::class.java)
                        .putExtra("profile", profileId)
                        .putExtra("note", targetNoteId),
                )
            }
        }.onFailure { status.text = "Could not open voice recorder for this task" }
        }
    }
}
