/*
 * Maps media indices to adapter positions one to one: counts and indices pass through unchanged,
 * the context is ignored, and no position is ever reported as an ad.
 */
package app.iso.gk.utils

import android.content.Context

object MediaViewerPositionUtil {

    fun getItemCount(mediaCount: Int, context: Context): Int {
        return mediaCount
    }

    fun getAdapterPositionForMediaIndex(mediaIndex: Int, context: Context): Int {
        return mediaIndex
    }

    fun getMediaIndex(position: Int, context: Context): Int {
        return position
    }

    fun isAdPosition(position: Int, context: Context): Boolean {
        return false
    }
}
