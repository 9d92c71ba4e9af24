/*
 * Chooses grid column counts for one device family's narrow built-in panel. isCoverPanel is the
 * pure test on manufacturer, model prefix, physical size and a built-in flag. isCover and
 * defaultColumns read those values from Build and the display, then pass them to isCoverPanel or
 * preset. If any lookup throws, they return false or the caller's fallback. columns then settles
 * the final count by priority.
 */
package app.iso.gk.utils

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import android.view.WindowManager
import app.obvoto.shared.gestures.GalleryColumnDefaults
import kotlin.math.max
import kotlin.math.min

object FoldCoverColumns {
    const val COVER_COLUMNS = 3

    fun isCoverPanel(
        manufacturer: String,
        model: String,
        width: Int,
        height: Int,
        builtIn: Boolean,
    ): Boolean {
        if (!manufacturer.equals("samsung", ignoreCase = true)) return false
        if (!model.startsWith("SM-F9", ignoreCase = true) || !builtIn) return false
        val short = min(width, height)
        val long = max(width, height)
        // The panel counts as a cover panel when its long side is at least twice its short side:
        // 900x2100 qualifies, 1800x2100 does not. Multiplying by 2L does the doubling in Long, so
        // it cannot overflow Int.
        return short > 0 && long >= short * 2L
    }

    fun isCover(context: Context, viewDisplay: Display? = null): Boolean {
        if (!Build.MANUFACTURER.equals("samsung", ignoreCase = true) ||
            !Build.MODEL.startsWith("SM-F9", ignoreCase = true)
        ) return false
        return runCatching {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // A display passed in for the view is preferred over the window manager's default
            // display.
            val display = viewDisplay ?: wm.defaultDisplay
            val panel = context.getSystemService(DisplayManager::class.java)
                ?.getDisplay(Display.DEFAULT_DISPLAY)
            // A display is treated as built-in if it has the default id or shares its name with
            // the default display.
            val builtIn = display.displayId == Display.DEFAULT_DISPLAY ||
                (panel != null && display.name == panel.name)
            isCoverPanel(
                Build.MANUFACTURER,
                Build.MODEL,
                display.mode.physicalWidth,
                display.mode.physicalHeight,
                builtIn,
            )
        }.getOrDefault(false)
    }

    fun preset(
        manufacturer: String,
        model: String,
        width: Int,
        height: Int,
        builtIn: Boolean,
        landscape: Boolean,
        fallback: Int,
    ): Int {
        // Other devices, non-built-in displays and unknown sizes all keep the caller's fallback.
        if (!manufacturer.equals("samsung", ignoreCase = true) ||
            !model.startsWith("SM-F9", ignoreCase = true) ||
            !builtIn || width <= 0 || height <= 0
        ) return fallback
        return if (isCoverPanel(manufacturer, model, width, height, true)) {
            GalleryColumnDefaults.portraitOrLandscape(landscape)
        } else 6
    }

    fun defaultColumns(context: Context, landscape: Boolean, fallback: Int): Int =
        runCatching {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Unlike isCover, this always measures the window manager's default display.
            val display = wm.defaultDisplay
            val panel = context.getSystemService(DisplayManager::class.java)
                ?.getDisplay(Display.DEFAULT_DISPLAY)
            val builtIn = display.displayId == Display.DEFAULT_DISPLAY ||
                (panel != null && display.name == panel.name)
            preset(
                Build.MANUFACTURER,
                Build.MODEL,
                display.mode.physicalWidth,
                display.mode.physicalHeight,
                builtIn,
                landscape,
                fallback,
            )
        }.getOrDefault(fallback)

    /**
     * independent beats forced, and forced beats cover. For example, columns(4, true) gives 3, and
     * columns(4, true, forced = 5) gives 5.
     */
    fun columns(
        saved: Int,
        cover: Boolean,
        independent: Int? = null,
        forced: Int? = null,
    ): Int =
        independent ?: forced ?: if (cover) COVER_COLUMNS else saved
}
