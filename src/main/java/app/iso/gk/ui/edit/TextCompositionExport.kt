/*
 * Overlays text onto a video or still image by rendering the text as PNG frames, listing them with
 * their durations in an ffconcat file and running an ffmpeg command through EditCommandExport.
 * Both entry points make a temporary directory beside the output, write the PNGs and the list
 * there, build an overlay filter graph and return whatever EditCommandExport.run reports. The
 * directory is deleted afterwards, even when the coroutine is cancelled. runSections hands a lone
 * still section to run. Otherwise it renders one composite frame per time interval and reuses
 * frames whose content repeats.
 */
package app.iso.gk.ui.edit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import app.iso.gk.utils.EditCommandExport
import java.io.File
import java.nio.file.Files
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object TextCompositionExport {

    /**
     * One text layer. x and y are fractions of the free space left after the artwork is placed, so
     * 0.5 centres it. motion and motionSpeed choose the animation windows and poses.
     */
    data class Section(
        val timeline: TextTimeline,
        val artwork: TextArtwork,
        val x: Float,
        val y: Float,
        val motion: TextMotion = TextMotion.STILL,
        val motionSpeed: Float = 1f,
    )

    /**
     * Composites several layers over the source and returns the export result. duration is in
     * milliseconds, and progress is passed through to the export.
     */
    suspend fun runSections(
        source: File,
        video: Boolean,
        output: File,
        duration: Long,
        width: Int,
        height: Int,
        sections: List<Section>,
        progress: (Int) -> Unit,
    ): Boolean {
        /**
         * An empty list fails here with IllegalArgumentException, before any directory is created.
         */
        require(sections.isNotEmpty())

        // A single still section is rendered through the simpler single-overlay export.
        if (sections.size == 1 && sections.single().motion == TextMotion.STILL) {
            val s = sections.single()
            return run(
                source, video, output, duration, s.timeline, s.artwork,
                s.x, s.y, progress,
            )
        }

        val workDir = withContext(Dispatchers.IO) {
            // output must have a parent directory, and the temporary files are written into that
            // directory.
            Files.createTempDirectory(output.parentFile!!.toPath(), "text-sections-").toFile()
        }
        try {
            // Bounding box of all sections in canvas pixels, clamped to the canvas. Example: width
            // 1080, artwork 400, x 0.5 gives left 340 and right 740. With any animated section the
            // box is the whole canvas, since pose offsets and scale can move text past its rest.
            val animated = sections.any { it.motion != TextMotion.STILL }
            val originX = if (animated) 0 else sections.minOf { s -> ((width - s.artwork.width) * s.x).toInt() }
                .coerceAtLeast(0)
            val originY = if (animated) 0 else sections.minOf { s -> ((height - s.artwork.height) * s.y).toInt() }
                .coerceAtLeast(0)
            // When artwork is wider than the canvas, the left edge computes negative and is
            // clamped to 0. The right and bottom edges are left plus the artwork size, clamped to
            // the canvas.
            val originR = if (animated) width else sections.maxOf { s ->
                ((width - s.artwork.width) * s.x).toInt() + s.artwork.width
            }.coerceAtMost(width)
            val originB = if (animated) height else sections.maxOf { s ->
                ((height - s.artwork.height) * s.y).toInt() + s.artwork.height
            }.coerceAtMost(height)

            val concat = withContext(Dispatchers.IO) {
                val cueSets = sections.map { section -> section.timeline.cues() }
                // Frames change at cue boundaries and at the end of each motion window;
                // animated motion is also sampled every 33 ms inside the window.
                val motionTimes = buildList {
                    // Example: a 100 ms window starting at 1000 adds 1000, 1033, 1066, 1099 and
                    // then 1100. A window of zero or less adds only its end.
                    sections.forEachIndexed { index, section ->
                        if (section.motion == TextMotion.STILL) return@forEachIndexed
                        for (cue in cueSets[index]) {
                            val windowEnd = cue.startMs +
                                section.motion.window(cue, section.motionSpeed)
                            if (windowEnd > cue.startMs) {
                                val step = 33L
                                var t = cue.startMs
                                while (t < windowEnd) {
                                    add(t)
                                    t += step
                                }
                            }
                            add(windowEnd)
                        }
                    }
                }
                // Times past duration collapse onto duration, and sorting with distinct leaves
                // strictly increasing points. Each adjacent pair is therefore an interval with
                // positive length whose frame is sampled at its start.
                val boundaries = (listOf(0L, duration) +
                    cueSets.flatten().flatMap { listOf(it.startMs, it.endMs) } +
                    motionTimes)
                    .map { it.coerceIn(0L, duration) }
                    .distinct().sorted()

                val list = StringBuilder("ffconcat version 1.0\n")
                // Identical sets of text and pose per section share one PNG. Whether they share
                // depends on how TextPose compares equal.
                val frames = mutableMapOf<List<Pair<String?, TextPose>>, File>()
                for ((start, end) in boundaries.zipWithNext()) {
                    // Throws CancellationException between frames. The finally block still removes
                    // the work directory.
                    ensureActive()
                    val frame = frame(
                        cueSets, frames, sections, workDir, originR, originX,
                        originB, originY, width, height, start,
                    )
                    // seconds keeps three decimals, so interval lengths are written at millisecond
                    // resolution.
                    list.append("file '${frame.name}'\noption framerate 1000\n")
                    list.append("duration ${seconds(end - start)}\n")
                }
                // The last frame is listed again without a duration.
                val terminal = frame(
                    cueSets, frames, sections, workDir, originR, originX,
                    originB, originY, width, height, duration,
                )
                // The terminal frame is sampled at duration. Because cues are half-open, a cue
                // ending exactly at duration is not drawn in it.
                list.append("file '${terminal.name}'\noption framerate 1000\n")
                File(workDir, "sections.ffconcat").apply { writeText(list.toString()) }
            }

            // The frames cover the bounding box of all sections and are placed at its corner.
            val overlay = buildString {
                // Both inputs are rebased to time zero. eof_action=pass keeps the base running if
                // the text stream ends first. The pad rounds odd sizes up to even, which yuv420p
                // output needs.
                append("[0:v]setsar=1,setpts=PTS-STARTPTS[b];")
                append("[1:v]format=rgba,setpts=PTS-STARTPTS[t];")
                append("[b][t]overlay=x=$originX:y=$originY:eof_action=pass:format=auto,")
                append("pad=ceil(iw/2)*2:ceil(ih/2)*2,format=yuv420p[v]")
            }
            val command = buildString {
                // A still source is looped at 30 fps into an endless stream, and -t later cuts it
                // to duration.
                append(if (video) "" else "-loop 1 -framerate 30")
                append(" -i ${q(source.path)}")
                // -safe 0 lets the concat demuxer accept the list without its file-name safety
                // checks.
                append(" -safe 0 -f concat -i ${q(concat.path)}")
                append(" -filter_complex ${q(overlay)}")
                append(" -map \"[v]\" ")
                // The ? makes the audio map optional, so a video without audio still exports.
                // Still images get no audio track.
                append(if (video) "-map 0:a? -c:a copy" else "-an")
                append(" -t ${seconds(duration)} -r 30")
                append(" -c:v libx264 -crf 12 -preset veryfast -movflags +faststart")
                append(" -y ${q(output.path)}")
            }
            return EditCommandExport.run(command, duration, progress)
        } finally {
            // NonCancellable lets this suspending cleanup run even after cancellation.
            withContext(NonCancellable + Dispatchers.IO) { workDir.deleteRecursively() }
        }
    }

    /**
     * Overlays one timeline at a fixed position. Positioning is left to the ffmpeg expression
     * (W-w)*x, so each PNG is only the artwork's own bitmap.
     */
    suspend fun run(
        source: File,
        video: Boolean,
        output: File,
        duration: Long,
        timeline: TextTimeline,
        art: TextArtwork,
        x: Float,
        y: Float,
        progress: (Int) -> Unit,
    ): Boolean {
        val workDir = withContext(Dispatchers.IO) {
            Files.createTempDirectory(output.parentFile!!.toPath(), "text-frames-").toFile()
        }
        try {
            val concat = withContext(Dispatchers.IO) {
                val cues = timeline.cues()
                val images = mutableMapOf<String?, File>()
                val list = StringBuilder("ffconcat version 1.0\n")

                // Renders each distinct text once, with null standing for the no-cue image. The
                // name uses the map size before insertion, giving 0.png, 1.png and so on. The
                // bitmap is recycled even if writing fails.
                fun image(text: String?): File = images.getOrPut(text) {
                    File(workDir, "${images.size}.png").also { file ->
                        val bitmap = art.bitmap(text)
                        try {
                            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        } finally {
                            bitmap.recycle()
                        }
                    }
                }

                fun entry(text: String?, durationMs: Long) {
                    // Non-positive spans are skipped, so timeline.startMs of 0 produces no leading
                    // blank entry.
                    if (durationMs <= 0L) return
                    list.append("file '${image(text).name}'\noption framerate 1000\n")
                    list.append("duration ${seconds(durationMs)}\n")
                }

                // The blank image covers the time before the timeline starts.
                entry(null, timeline.startMs)
                for (cue in cues) {
                    ensureActive()
                    entry(cue.text, cue.endMs - cue.startMs)
                }
                // Example: with duration 5000 and the last cue ending at 4200, the tail lasts 800
                // ms. If the last cue ended at 5200, the result is raised to 1 ms.
                entry(null, (duration - (cues.lastOrNull()?.endMs ?: timeline.startMs)).coerceAtLeast(1L))
                // The last image is listed again without a duration.
                list.append("file '${image(null).name}'\noption framerate 1000\n")
                File(workDir, "frames.ffconcat").apply { writeText(list.toString()) }
            }

            val overlay = buildString {
                append("[0:v]setsar=1,setpts=PTS-STARTPTS[b];")
                append("[1:v]format=rgba,setpts=PTS-STARTPTS[t];")
                append("[b][t]overlay=x=(W-w)*$x:y=(H-h)*$y:eof_action=pass:format=auto,")
                append("pad=ceil(iw/2)*2:ceil(ih/2)*2,format=yuv420p[v]")
            }
            val command = buildString {
                append(if (video) "" else "-loop 1 -framerate 30")
                append(" -i ${q(source.path)}")
                append(" -safe 0 -f concat -i ${q(concat.path)}")
                append(" -filter_complex ${q(overlay)}")
                append(" -map \"[v]\" ")
                append(if (video) "-map 0:a? -c:a copy" else "-an")
                append(" -t ${seconds(duration)} -r 30")
                append(" -c:v libx264 -crf 12 -preset veryfast -movflags +faststart")
                append(" -y ${q(output.path)}")
            }
            return EditCommandExport.run(command, duration, progress)
        } finally {
            withContext(NonCancellable + Dispatchers.IO) { workDir.deleteRecursively() }
        }
    }

    /**
     * Returns the cached or newly rendered PNG showing every section as it appears at atMs, drawn
     * into a bitmap the size of the bounding box.
     */
    @Suppress("LongMethod")
    private fun frame(
        cueSets: List<List<TextCue>>,
        cache: MutableMap<List<Pair<String?, TextPose>>, File>,
        sections: List<Section>,
        workDir: File,
        originR: Int,
        originX: Int,
        originB: Int,
        originY: Int,
        canvasW: Int,
        canvasH: Int,
        atMs: Long,
    ): File {
        // Cue lifetimes are half-open.
        val active = cueSets.map { set -> set.firstOrNull { atMs in it.startMs until it.endMs } }
        // Sections with no active cue get a default TextPose. That pose goes into the cache key,
        // but nothing is drawn for it.
        val poses = active.mapIndexed { idx, cue ->
            cue?.let { sections[idx].motion.pose(it, atMs, sections[idx].motionSpeed) } ?: TextPose()
        }
        val key = active.mapIndexed { idx, cue -> cue?.text to poses[idx] }
        return cache.getOrPut(key) {
            // File names follow the cache size before insertion, so each new frame gets the next
            // number.
            File(workDir, "${cache.size}.png").also { file ->
                val cropW = (originR - originX).coerceAtLeast(1)
                val cropH = (originB - originY).coerceAtLeast(1)
                val bitmap = Bitmap.createBitmap(cropW, cropH, Bitmap.Config.ARGB_8888)
                try {
                    val canvas = Canvas(bitmap)
                    active.forEachIndexed { idx, cue ->
                        if (cue == null) return@forEachIndexed
                        val section = sections[idx]
                        // The artwork is drawn to the pose's reveal amount, and the result is
                        // recycled after drawing.
                        val bm = section.artwork.bitmap(cue.text, poses[idx].reveal)
                        try {
                            val sx = ((canvasW - section.artwork.width) * section.x)
                            val sy = ((canvasH - section.artwork.height) * section.y)
                            canvas.save()
                            // The offset is the section's canvas position relative to the box
                            // corner plus pose offsets in bitmap-size units. For example, pose x
                            // 0.1 on a 400 px bitmap moves it 40 px right.
                            canvas.translate(
                                sx - originX + poses[idx].x * bm.width,
                                sy - originY + poses[idx].y * bm.height,
                            )
                            // Scaling pivots on the bitmap centre in the already translated
                            // coordinates, so the text grows or shrinks in place.
                            canvas.scale(
                                poses[idx].scale, poses[idx].scale,
                                bm.width / 2f, bm.height / 2f,
                            )
                            canvas.drawBitmap(
                                bm, 0f, 0f,
                                Paint().apply {
                                    // Maps a 0 to 1 fraction onto Paint's 0 to 255 range, so 0.5
                                    // gives 127.
                                    alpha = (poses[idx].alpha * 255).toInt()
                                    isFilterBitmap = true
                                },
                            )
                            canvas.restore()
                        } finally {
                            bm.recycle()
                        }
                    }
                    // check throws IllegalStateException if PNG compression reports failure.
                    file.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
                } finally {
                    bitmap.recycle()
                }
            }
        }
    }

    /**
     * Formats milliseconds as seconds, for example 1500 as 1.500. Locale.US keeps the decimal
     * point a dot.
     */
    private fun seconds(ms: Long): String = String.format(Locale.US, "%.3f", ms / 1000.0)

    /**
     * Wraps a value in double quotes for the ffmpeg command line. Backslashes are escaped first so
     * the escapes added for quotes are not doubled, for example a"b becomes "a\"b".
     */
    fun q(path: String): String =
        "\"" + path.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
