/*
 * Detaches an attachment through the repository, keyed by the container pair's first value and the
 * attachment id.
 */
package app.iso.gk.ui

import app.iso.gk.notes.NoteAttachment

internal suspend fun TodoChecklistView.detach(container: Pair<String, List<NoteAttachment>>, attachment: NoteAttachment) = repo.detach(profile, container.first, attachment.id)
