package app.iso.gk.utils

import android.content.Context

/**
 * Whether grids mark media that arrived since it was last seen. On unless turned off.
 */
object NewMediaIndicatorPrefs {
    fun enabled(context: Context): Boolean =
        context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("new_media_indicator", true)
}
