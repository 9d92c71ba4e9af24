package app.iso.gk.utils

import java.util.Locale
import kotlin.math.abs

/** Rules for cutting a video at a time: stream copy is exact only on a sync frame. */
object TrimExportPolicy {
    /** A cut at [timeMs] may copy streams when the sync sample found for it lies on the same millisecond. */
    fun canCopy(timeMs: Long, syncSampleMs: Long): Boolean = abs(timeMs - syncSampleMs) <= 1L

    /** Milliseconds as FFmpeg seconds with a dot: 1500 gives "1.500". */
    fun seconds(ms: Long): String = String.format(Locale.US, "%.3f", ms / 1000.0)
}
