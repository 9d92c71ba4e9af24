/*
 * Thin suspending wrapper returning GalleryCache.usage for the given context.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import app.iso.gk.utils.GalleryCache

internal suspend fun galleryUsage(appContext: Context) =
    GalleryCache.usage(appContext)
