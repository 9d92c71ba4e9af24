package app.iso.gk.ui.offcanvas

/** The viewer's media menu: its actions and the host that carries them out. */
object MediaOffCanvas {
    enum class MediaMenuAction { SET_AS_WALLPAPER, DETAILS, MULTI_SELECT }

    interface MediaMenuListener {
        fun onMediaMenuBtnClicked(mediaMenuAction: MediaMenuAction)
    }
}
