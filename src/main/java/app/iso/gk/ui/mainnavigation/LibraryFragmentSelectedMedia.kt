/*
 * A suspending internal accessor that returns the result of selectedMedia() unchanged.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.model.MediaItemObj

internal suspend fun LibraryFragment.selectedMediaItems(): List<MediaItemObj> = selectedMedia()
