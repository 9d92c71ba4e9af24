/*
 * Holds form state for an incoming folder offer, parsing the mode string and gating which names it
 * accepts.
 */
package app.obvoto.shared.screens

import app.iso.gk.sync.SyncOptions
import app.iso.gk.sync.SyncPlan
import app.iso.gk.sync.validSyncFolderName

class SyncIncomingFolderForm(
    val device: String,
    val offeredName: String,
    mode: String,
    val options: SyncOptions,
    val draftName: String,
    val destinationInstructions: String,
    val detail: String = "",
    val unsupported: String = "",
) {
    /**
     * Case-sensitive match against the enum names; an unknown name yields null and disables
     * review.
     */
    val mode: SyncPlan.Mode? = SyncPlan.Mode.entries.firstOrNull { it.name == mode }
    val canReview: Boolean = this.mode != null && unsupported.isBlank()
    /**
     * Null unless review is allowed and the trimmed name is valid.
     */
    fun acceptedName(name: String = draftName) =
        name.trim()
            .takeIf { canReview && validSyncFolderName(it) }
}
