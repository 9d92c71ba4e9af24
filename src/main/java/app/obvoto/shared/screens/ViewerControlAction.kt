package app.obvoto.shared.screens

/** An entry of the viewer's controls menu. */
enum class ViewerControlAction { VIEW, ZOOM, BRIGHTNESS, SOUND, PLAYBACK, AB_LOOP, SLIDESHOW, WALLPAPER, RESET }
