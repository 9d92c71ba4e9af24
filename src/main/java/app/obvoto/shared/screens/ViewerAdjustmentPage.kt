/*
 * Lists the adjustment pages with their route keys and titles, and maps routes and control actions
 * back to pages.
 */
package app.obvoto.shared.screens

enum class ViewerAdjustmentPage(
    val route: String,
    val title: String,
) {
    VIEW("view", "View & brightness"),
    ZOOM("zoom", "Zoom"),
    BRIGHTNESS("brightness", "Brightness"),
    SOUND("sound", "Sound");

    companion object {
        /**
         * An unknown or null route falls back to VIEW.
         */
        fun fromRoute(route: String?): ViewerAdjustmentPage =
            entries.firstOrNull { it.route == route } ?: VIEW

        /**
         * Actions with no adjustment page yield null.
         */
        fun forAction(action: ViewerControlAction): ViewerAdjustmentPage? = when (action) {
            ViewerControlAction.VIEW -> VIEW
            ViewerControlAction.ZOOM -> ZOOM
            ViewerControlAction.BRIGHTNESS -> BRIGHTNESS
            ViewerControlAction.SOUND -> SOUND
            else -> null
        }
    }
}
