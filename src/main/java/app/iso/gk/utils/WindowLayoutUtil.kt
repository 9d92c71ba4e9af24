/*
 * Decides whether a grid should use landscape columns and how many columns to use. The hosting
 * activity is found by unwrapping context wrappers. On API 30 and later its window bounds decide
 * landscape, with the configuration orientation as the fallback.
 */
package app.iso.gk.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.Build

object WindowLayoutUtil {
    /** Returns the hosting activity by unwrapping context wrappers. */
    private fun activity(context: Context): Activity? {
        var current = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            val baseContext = current.baseContext
            // Stops when a wrapper returns itself as its base, which would otherwise loop forever.
            if (baseContext === current) break
            current = baseContext
        }
        return current as? Activity
    }

    fun isMultiWindow(context: Context): Boolean = activity(context)?.isInMultiWindowMode == true

    fun shouldUseLandscapeColumns(context: Context): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /** Uses the current window bounds on API 30+, otherwise the configuration's screen size. */
    fun multiWindowLandscape(context: Context): Boolean {
        val activity = activity(context)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && activity != null) {
            val bounds = activity.windowManager.currentWindowMetrics.bounds
            useLandscapeColumns(bounds.width(), bounds.height(), shouldUseLandscapeColumns(context))
        } else {
            val configuration = context.resources.configuration
            // These sizes are in dp, but only their comparison matters here.
            useLandscapeColumns(configuration.screenWidthDp, configuration.screenHeightDp, shouldUseLandscapeColumns(context))
        }
    }

    fun useLandscapeColumns(width: Int, height: Int, fallback: Boolean): Boolean =
        if (width > 0 && height > 0) width > height else fallback

    fun effectiveColumns(
        saved: Int,
        multiWindow: Boolean,
        landscape: Boolean,
        cover: Boolean,
        independent: Int? = null,
        forced: Int? = null
    ): Int {
        // The first non-null of independent, then forced, decides the count. For example,
        // independent null, forced 4 and saved 3 returns 4.
        independent?.let { return it }
        forced?.let { return it }
        return saved
    }
}
