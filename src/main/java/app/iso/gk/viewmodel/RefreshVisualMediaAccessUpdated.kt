/*
 * Builds the refreshed list with retained items first and added items after; if nothing was added,
 * it returns the retained list itself.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj

internal class RefreshVisualMediaAccessUpdated(
    private val added: ArrayList<MediaItemObj>,
    private val retained: List<MediaItemObj>
) {
    suspend operator fun invoke(): List<MediaItemObj> {
        return if (added.isEmpty()) retained else retained + added
    }
}
