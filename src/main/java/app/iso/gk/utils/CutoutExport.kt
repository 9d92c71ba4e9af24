/*
 * Builds an FFmpeg filter graph that keeps two time ranges of the first video stream, and
 * optionally the first audio stream, then joins them so the gap between them is cut out.
 */
package app.iso.gk.utils

object CutoutExport {
    fun filter(
        startOne: Long,
        endOne: Long,
        startTwo: Long,
        endTwo: Long,
        audio: Boolean
    ): String {
        // Both ranges must be non-empty and in order; they may touch (endOne == startTwo) but not
        // overlap. Otherwise IllegalArgumentException is thrown.
        require(
            startOne >= 0 &&
                startOne < endOne &&
                endOne <= startTwo &&
                startTwo < endTwo
        )
        // setpts/asetpts restart each segment's timestamps at zero so concat can join them end to
        // end.
        return listOf(
            startOne to endOne,
            startTwo to endTwo
        ).mapIndexed { index, (start, end) ->
            val video = "[0:v:0]trim=start=${TrimExportPolicy.seconds(start)}:end=${TrimExportPolicy.seconds(end)}," +
                "setpts=PTS-STARTPTS[v$index];"
            // With audio, concat takes its inputs interleaved per segment as [v0][a0][v1][a1].
            val audioPart = if (audio) {
                "[0:a:0]atrim=start=${TrimExportPolicy.seconds(start)}:end=${TrimExportPolicy.seconds(end)}," +
                    "asetpts=PTS-STARTPTS[a$index];"
            } else ""
            video + audioPart
        }.joinToString("") + if (audio) {
            "[v0][a0][v1][a1]concat=n=2:v=1:a=1[v][a]"
        } else {
            "[v0][v1]concat=n=2:v=1:a=0[v]"
        }
    }
}
