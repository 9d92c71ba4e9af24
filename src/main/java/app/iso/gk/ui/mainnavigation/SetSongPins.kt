/*
 * Saves pin state for songs, then refreshes track actions and redraws while a view binding exists.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.PinStore

internal suspend fun MusicAlbumsFragment.setSongPins(context: Context?, items: List<MediaItemObj>, pin: Boolean) {
    // A null context throws here before any pin is updated.
    PinStore.updateMedia(context!!, items, pin)
    // A null viewBinding skips the refresh.
    if (viewBinding != null) {
        adapter.refreshTrackActions()
        render()
    }
}
