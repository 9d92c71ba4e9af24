/*
 * Holds fixed byte, pixel and second limits for media caches and playback, plus two pure checks
 * that need no state.
 */
package app.obvoto.shared.screens

internal object MediaResourceBudget {
    const val BITMAP_POOL_BYTES = 16 * 1024 * 1024
    const val THUMBNAIL_CACHE_BYTES = 32 * 1024 * 1024
    const val THUMBNAIL_EDGE_PX = 480
    const val FULLSCREEN_PREVIEW_EDGE_PX = 2048
    const val PLAYBACK_BUFFER_SECONDS = 10.0
    const val PLAYBACK_BUFFER_BYTES = 16 * 1024 * 1024

    /**
     * True only for the settled pager page while not browsing, so page 3 settled on 3 gives true,
     * and browsing gives false. The maximumBytes > 0 guard below means a zero or negative maximum
     * never trims and avoids dividing by zero.
     */
    fun ownsFullViewerMedia(page: Int, settledPage: Int, browsing: Boolean): Boolean =
        page == settledPage && !browsing

    // Trim once 85% of the budget is used or less than 48 MiB remain.
    fun shouldTrimThumbnailCaches(usedBytes: Long, maximumBytes: Long): Boolean =
        maximumBytes > 0 && ((usedBytes.toDouble() / maximumBytes.toDouble()) >= 0.85 || maximumBytes - usedBytes < 48 * 1024 * 1024L)
}
