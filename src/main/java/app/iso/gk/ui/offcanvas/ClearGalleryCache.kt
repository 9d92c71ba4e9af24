/*
 * Clears either only the thumbnail cache or the whole gallery cache and reports the result in a
 * toast, showing the exception message on failure when one exists. The finally block then restores
 * the controls: it re-enables the delete button and detail views, nulls both labels and calls
 * setCache.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.widget.Toast
import app.iso.gk.utils.GalleryCache
import java.util.concurrent.CancellationException

internal suspend fun SettingsOffCanvas.clearGalleryCacheAction(
    thumbnailsOnly: Boolean,
    context: Context
) {
    try {
        if (thumbnailsOnly) {
            GalleryCache.clearThumbnails(context)
        } else {
            GalleryCache.clear(context)
        }
        val msg = if (thumbnailsOnly) "Thumbnail cache cleared" else "Cache cleared"

        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, e.message ?: "Could not clear cache", Toast.LENGTH_LONG)
            .show()
    } finally {
        // Only touch the UI while the fragment still has its view
        if (view != null) {
            val b = binding

            b.btnDeleteCache.isEnabled = true
            cacheDetail?.isEnabled = true
            thumbnailCacheDetail?.isEnabled = true
            cacheLabel = null
            thumbnailCacheLabel = null
            setCache()
        }
    }
}
