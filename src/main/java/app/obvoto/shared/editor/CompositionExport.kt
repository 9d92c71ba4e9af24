/*
 * Builds the FFmpeg command-line arguments that render an adjustable picture-in-picture grid into
 * an MP4 video or a single PNG frame. from reads the grid's items and render layout once. It turns
 * each item into one input and one filter-graph chain that stacks the item onto a black canvas,
 * and stores the result in an immutable instance. arguments then appends output options and the
 * destination on each call, so one instance can render to several paths.
 */
package app.obvoto.shared.editor

class CompositionExport private constructor(
    val durationMs: Long,
    val video: Boolean,
    private val inputArguments: List<String>,
    private val filterGraph: String,
    private val audioInput: Int,
) {
    /**
     * Video output keeps at most one audio stream and is cut at the composition duration. When no
     * item is a video, the graph is written out as one still PNG frame instead.
     */
    fun arguments(destination: String): List<String> = buildList {
        addAll(inputArguments)
        addAll(listOf("-filter_complex_threads", "2", "-filter_complex", filterGraph, "-map", "[v]"))
        if (video) {
            // The trailing ? makes the audio map optional, so a chosen video without an audio
            // track does not make the mapping fail.
            if (audioInput >= 0) addAll(listOf("-map", "$audioInput:a?", "-c:a", "aac", "-b:a", "192k"))
            else add("-an")
            addAll(
                listOf(
                    "-t",
                    seconds(durationMs),
                    "-c:v",
                    "libx264",
                    "-preset",
                    "veryfast",
                    "-crf",
                    "12",
                    "-pix_fmt",
                    "yuv420p",
                    "-movflags",
                    "+faststart",
                    "-f",
                    "mp4",
                ),
            )
        } else addAll(listOf("-frames:v", "1", "-c:v", "png", "-f", "image2", "-update", "1"))
        // -y lets an existing file at the destination be overwritten.
        addAll(listOf("-y", destination))
    }

    companion object {
        fun from(
            grid: AdjustablePipGrid,
            audioId: Long?,
            inputArguments: (GridMedia) -> List<String> = ::defaultInputArguments,
        ): CompositionExport {
            val items = grid.items.toList()
            // An empty grid is rejected here, before maxOf could throw on an empty list or the
            // graph could be left with no inputs.
            require(items.isNotEmpty())
            val dimensions = grid.renderLayout()
            val geometry = dimensions.panes
            // Every input loops, so the longest item sets the length, with a floor of one second.
            // For example, items of 800 ms and 400 ms give 1000 ms, which is written as 1.000.
            val duration = items.maxOf { it.duration }.coerceAtLeast(1000L)
            val renderSeconds = seconds(duration)
            // The filter graph refers to inputs by list position, so each item's arguments must
            // add exactly one -i, in item order. The default function does this.
            val arguments = items.flatMap(inputArguments)
            val filter = buildString {
                // Canvas labels run c0, c1 and so on up to cN. Each item is overlaid on the
                // previous canvas and yields the next one, so later items draw on top.
                append("color=c=black:s=${dimensions.width}x${dimensions.height}:r=30:d=$renderSeconds[c0];")
                for ((index, item) in items.withIndex()) {
                    val next = index + 1
                    val placement = geometry.getValue(item.id)
                    val rectangle = placement.media
                    val containerRectangle = placement.container
                    // Rotation comes before scaling, so the scale targets the rotated size.
                    // transpose=2 turns counterclockwise and transpose=1 turns clockwise. A
                    // negative remainder falls to the else branch and applies no rotation.
                    val orientation = when (item.quarterTurns % 4) {
                        1 -> "transpose=2,"
                        2 -> "hflip,vflip,"
                        3 -> "transpose=1,"
                        else -> ""
                    }
                    append(
                        "[$index:v]setpts=PTS-STARTPTS,setsar=1,${orientation}scale=${rectangle.width}:${rectangle.height}[m$index];",
                    )
                    // shortest=1 ends each overlay with the finite black canvas, because the
                    // looped inputs never end.
                    if (grid.overlayMode) {
                        append(
                            "[c$index][m$index]overlay=${rectangle.x}:${rectangle.y}:shortest=1[c$next];",
                        )
                    } else {
                        // Place the media inside its own black container first, then the container on the canvas.
                        append(
                            "color=c=black:s=${containerRectangle.width}x${containerRectangle.height}:" +
                                "r=30:d=$renderSeconds[b$index];",
                        )
                        // Media offsets are made relative to the container. For example, media at
                        // x 120 in a container at x 100 lands at 20 inside the container.
                        append(
                            "[b$index][m$index]overlay=${rectangle.x - containerRectangle.x}:" +
                                "${rectangle.y - containerRectangle.y}:shortest=1[s$index];",
                        )
                        append(
                            "[c$index][s$index]overlay=${containerRectangle.x}:${containerRectangle.y}:" +
                                "shortest=1[c$next];",
                        )
                    }
                }
                // The trim enforces the exact duration, and yuv420p matches the pixel format used
                // for encoding.
                append("[c${items.size}]trim=duration=$renderSeconds,format=yuv420p[v]")
            }
            return CompositionExport(
                duration,
                items.any(GridMedia::video),
                arguments,
                filter,
                // Input index of the video whose audio is kept, or -1 for none.
                items.indexOfFirst { it.id == audioId && it.video },
            )
        }

        /**
         * Videos repeat without end, and stills become a 30 fps stream that matches the canvas
         * rate.
         */
        private fun defaultInputArguments(item: GridMedia): List<String> =
            (if (item.video) listOf("-stream_loop", "-1") else listOf("-loop", "1", "-framerate", "30")) +
                listOf("-i", item.path)

        /**
         * Formats milliseconds as seconds with three decimals. For example, 61005 becomes 61.005
         * and 999 becomes 0.999.
         */
        private fun seconds(milliseconds: Long) =
            "${milliseconds / 1000L}.${(milliseconds % 1000L).toString().padStart(3, '0')}"
    }
}
