package app.iso.gk.viewer

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.Rect
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/**
 * WallpaperManager for every test (robolectric.properties names this shadow): Robolectric 4.18.1's own
 * shadow names SDK 36's WallpaperDescription, so on SDK 35 WallpaperManager cannot even load. This one
 * keeps the bitmap set for each screen (FLAG_SYSTEM, FLAG_LOCK), as the wallpaper service would.
 */
@Implements(WallpaperManager::class)
class WallpaperShadow {
    @Implementation
    fun setBitmap(bitmap: Bitmap, crop: Rect?, backup: Boolean, which: Int): Int {
        val set = listOf(WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK).filter { which and it != 0 }
        set.forEach { screens[it] = bitmap }
        return if (set.isEmpty()) 0 else screens.size
    }

    companion object {
        /** Kept for the whole device, as the wallpaper service does; emptied between tests. */
        private val screens = HashMap<Int, Bitmap>()

        /** The bitmap last set for [screen]. */
        fun bitmap(screen: Int): Bitmap? = screens[screen]

        @Resetter @JvmStatic
        fun reset() = screens.clear()
    }
}
