package app.obvoto.shared.screens

/** What the viewer's controls menu may offer for the current item. zoom is a factor (1 = 100%). */
data class ViewerControlMenuState(
    val video: Boolean,
    val settingsOnly: Boolean,
    val recycled: Boolean,
    val canZoom: Boolean,
    val canPlayback: Boolean,
    val canAb: Boolean,
    val canWallpaper: Boolean,
    val muted: Boolean,
    val zoom: Float,
)
