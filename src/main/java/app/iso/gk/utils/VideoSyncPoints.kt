/*
 * Finds video sync frames near a time in milliseconds, using MediaExtractor on the file's first
 * video track. read opens the file, selects that track, runs a block and always releases the
 * extractor. aligned and step both go through read, converting milliseconds to the extractor's
 * microseconds and back.
 */
package app.iso.gk.utils

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.IOException

object VideoSyncPoints {
    @Throws(IOException::class)
    private inline fun <T> read(path: String, block: (MediaExtractor) -> T): T {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(path)
            // first throws NoSuchElementException when no track has a video/ MIME type; aligned
            // turns that into false, while step lets it propagate.
            val video = (0 until extractor.trackCount).first {
                val mime = extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)
                mime?.startsWith("video/") == true
            }
            extractor.selectTrack(video)
            return block(extractor)
        } finally {
            extractor.release()
        }
    }

    fun aligned(path: String, time: Long): Boolean = runCatching {
        read(path) {
            it.seekTo(time * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            TrimExportPolicy.canCopy(time, it.sampleTime / 1000) && it.sampleTime >= 0
        }
    }.getOrDefault(false)

    @Throws(IOException::class)
    fun step(
        path: String,
        current: Long,
        increase: Boolean,
        minimum: Long,
        maximum: Long,
        duration: Long,
    ): Long? = read(path) {
        // The 2 ms offset moves the seek target off current itself; e.g. current 5000 seeks
        // forward from 5002 ms, and a sync at 6000 inside minimum..maximum is returned.
        it.seekTo(
            (if (increase) current + 2
            else (current - 2).coerceAtLeast(0L)) * 1000,
            if (increase) MediaExtractor.SEEK_TO_NEXT_SYNC
            else MediaExtractor.SEEK_TO_PREVIOUS_SYNC
        )
        val ms = if (it.sampleTime >= 0) it.sampleTime / 1000 else -1L
        when {
            ms in minimum..maximum &&
                    if (increase) ms > current
                    else ms < current -> ms

            // Fallbacks when no usable sync point exists: the file's end if the range reaches the
            // duration, or time 0 if it is aligned.
            increase && maximum == duration &&
                    duration > current -> duration

            !increase && minimum == 0L &&
                    current > 0 &&
                    aligned(path, 0L) -> 0L

            else -> null
        }
    }
}
