/*
 * Turns a selection of attachments into a new note for the active profile and opens it in the
 * editor. Authorization is checked before the suspending repository call. The profile and
 * authorization checks are repeated afterwards, and the method returns false without opening
 * anything if either one changed.
 */
package app.iso.gk.notes

import android.content.Intent
import androidx.fragment.app.Fragment
import app.iso.gk.ui.NoteEditorActivity
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity

object NotesSelection {
    suspend fun create(fragment: Fragment, items: List<NoteAttachment>): Boolean {
        val appContext = fragment.requireContext().applicationContext
        val profile = GalleryProfiles.active(appContext)
        if (!ProfileSecurity.authorized(appContext, profile.id)) {
            throw IllegalStateException("Unlock this profile first")
        }
        require(items.isNotEmpty()) { "No readable items were selected" }
        // Items with the same kind and uri are collapsed to the first one, so the list passed on
        // stays non-empty.
        val note = NotesRepository.get(appContext)
            .createWithAttachments(profile.id, items.distinctBy { it.kind to it.uri })
        // The profile may have been switched or locked while the note was being created
        if (
            !fragment.isAdded ||
            GalleryProfiles.active(appContext).id != profile.id ||
            !ProfileSecurity.authorized(appContext, profile.id)
        ) {
            return false
        }
        fragment.startActivity(
            Intent(fragment.requireContext(), NoteEditorActivity::class.java)
                .putExtra("profile", profile.id)
                .putExtra("note", note.id)
        )
        return true
    }
}
