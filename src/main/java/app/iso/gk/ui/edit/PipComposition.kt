/*
 * Builds an ffmpeg filter graph that overlays one video on another at offset (x, y), which may be
 * negative. Fields derive a padded canvas large enough for both: the base is scaled, padded onto
 * black and overlaid, trimmed to the given duration.
 */
package app.iso.gk.ui.edit

import java.util.Locale

import kotlin.math.max

data class PipComposition(
    val baseWidth: Int,
    val baseHeight: Int,
    val overlayWidth: Int,
    val overlayHeight: Int,
    val x: Int,
    val y: Int
) {
    /**
     * Only a negative offset contributes, growing the canvas leftward or upward; e.g. base 100
     * wide, overlay 40 at x=-10 gives left=-10, width ((100+10+1)/2)*2=110, baseX=10, overlayX=0.
     */
    val left = x.coerceAtMost(0)
    val top = y.coerceAtMost(0)
    // Canvas size rounded up to an even number, as yuv420p requires
    val width = ((max(baseWidth, overlayWidth + x) - left + 1) / 2) * 2
    val height = ((max(baseHeight, overlayHeight + y) - top + 1) / 2) * 2
    val baseX = -left
    val baseY = -top
    val overlayX = x - left
    val overlayY = y - top

    fun graph(durationMs: Long): String {
        // Seconds with three decimals, e.g. 1500 gives "1.500"; Locale.US keeps a dot as the
        // decimal separator for ffmpeg.
        val duration = String.format(Locale.US, "%.3f", durationMs.toDouble().div(1000))
        return buildString {
            append("[0:v]setsar=1,setpts=PTS-STARTPTS,scale=").append(baseWidth).append(':').append(baseHeight)
            append(",pad=").append(width).append(':').append(height).append(':').append(baseX).append(':')
            append(baseY).append(":black[b];[1:v]setsar=1,setpts=PTS-STARTPTS,scale=").append(overlayWidth)
            append(':').append(overlayHeight).append("[o];[b][o]overlay=").append(overlayX).append(':')
            append(overlayY).append(":shortest=1,trim=duration=").append(duration).append(",format=yuv420p[v]")
        }
    }
}
