/*
 * Joins a list of video clips and photos into one MP4 in the app cache using FFmpegKit, and
 * reports progress, the result path and the process state through LiveData. mergeVideos runs on
 * the IO dispatcher and works in this order: it prunes old cached clips, then prepares the inputs
 * through prepareVideos, writes a concat list, and finally runs one FFmpeg join command.
 * prepareVideos either passes the originals through when their stream layouts match, or re-encodes
 * each one to a common canvas and caches it under a SHA-256 key. The settings fields are read
 * while the merge runs, so they must be set before mergeVideos is called. executeProgress turns
 * FFmpegKit's async callbacks into a suspending call and maps its statistics onto a band of the
 * progress bar.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.iso.gk.utils.EditorExecution
import app.iso.gk.utils.FFmpegProcessState
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File
import java.io.PrintWriter
import java.security.MessageDigest
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class MergeVideoViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * percent runs from 0 up to about 98 (preparation fills 0 to 90 and the join fills the rest),
     * and stage is the text shown for that step.
     */
    data class Progress(val percent: Int, val stage: String)
    /**
     * Plain value copy of every setting the merge reads; restoreEditorSettings writes each field
     * back into the view model.
     */
    data class EditorSettings(
        val audio: String?,
        val canvas: Boolean,
        val resolution: VideoResolution,
        val aspect: AspectRatio,
        val photoDuration: Long,
        val fadeIn: Boolean,
        val fadeOut: Boolean
    )

    private val _progress = MutableLiveData(Progress(0, "Preparing videos…"))
    val progress: LiveData<Progress> = _progress

    /**
     * Milliseconds each still image stays on screen; it is also part of the clip cache key, so
     * changing it re-encodes every clip, videos included.
     */
    var photoDurationMs = 3000L
    var fadeIn = false
    var fadeOut = false

    /**
     * Share of the progress bar given to preparation; the join gets 98 minus this value. It is
     * reset to 90 on every merge and set to 0 when clips are passed through, so the join then
     * spans 0 to 98.
     */
    private var prepareWeight = 90
    private var customAudioPath: String? = null
    /**
     * Becomes true once the user picks a resolution or aspect ratio, and from then on it forces
     * re-encoding to the selected resolution instead of the first video's own size.
     */
    private var customCanvas = false
    private var defaultVideoPath: String? = null
    private val videoInputs = mutableListOf<MergeVideoInput>()
    private val _mergedVideoPath = MutableLiveData<String>()
    val mergedVideoPath: LiveData<String> get() = _mergedVideoPath

    private val _state = MutableLiveData<FFmpegProcessState>()
    val state: LiveData<FFmpegProcessState> get() = _state

    private val _selectedResolution = MutableLiveData(VideoResolution.P_720_1280)
    val selectedResolution: LiveData<VideoResolution> get() = _selectedResolution

    private val _selectedAspectRatio = MutableLiveData(AspectRatio.RATIO_9_16)
    val selectedAspectRatio: LiveData<AspectRatio> get() = _selectedAspectRatio

    /**
     * Blocks a second merge while one is running; it is set on the calling thread and cleared in
     * the coroutine's finally block.
     */
    private var running = false

    fun editorSettings() = EditorSettings(
        customAudioPath,
        customCanvas,
        _selectedResolution.value ?: VideoResolution.P_720_1280,
        _selectedAspectRatio.value ?: AspectRatio.RATIO_9_16,
        photoDurationMs,
        fadeIn,
        fadeOut
    )

    fun restoreEditorSettings(value: EditorSettings) {
        customAudioPath = value.audio
        customCanvas = value.canvas
        _selectedResolution.value = value.resolution
        _selectedAspectRatio.value = value.aspect
        photoDurationMs = value.photoDuration
        fadeIn = value.fadeIn
        fadeOut = value.fadeOut
    }

    fun setCustomAudioPath(path: String?) {
        customAudioPath = path
    }

    fun setSelectedResolution(res: VideoResolution) {
        customCanvas = true
        _selectedResolution.value = res
    }

    fun setSelectedAspectRatio(ratio: AspectRatio) {
        customCanvas = true
        _selectedAspectRatio.value = ratio
    }

    fun addVideos(paths: List<String>) {
        addVideoInputs(paths.map { MergeVideoInput(it) })
    }

    /**
     * Replaces the whole list rather than appending, and the list order is the order of the merged
     * clips.
     */
    fun addVideoInputs(inputs: List<MergeVideoInput>) {
        videoInputs.clear()
        videoInputs.addAll(inputs)
    }

    fun setDefaultVideoPath(path: String) {
        defaultVideoPath = path
    }

    /**
     * It uses LiveData.setValue before launching, so it must be called on the main thread; calls
     * made while a merge is running are ignored.
     */
    fun mergeVideos() {
        if (!running) {
            running = true
            prepareWeight = 90
            _progress.value = Progress(0, "Checking videos…")
            _state.value = FFmpegProcessState.ON_START
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    val context = getApplication<Application>()
                    prunePreparedCache(context)
                    val videos = prepareVideos(context)
                    val concatFilePath = createConcatFile(context, videos)
                    val outputPath = generateOutputPath(context)
                    val totalDuration = getTotalDuration(videos)
                    // With custom audio, video comes from the concat list and audio from the
                    // second input, which -stream_loop -1 repeats forever; -t cuts the output to
                    // the total clip length, and the -map options drop the clips' own audio.
                    var mergeCommand = if (customAudioPath != null) {
                        "-y -f concat -safe 0 -i \"$concatFilePath\" " +
                                "-stream_loop -1 -i \"$customAudioPath\" " +
                                "-map 0:v:0 -map 1:a:0 -c:v copy -t $totalDuration " +
                                "-c:a aac -b:a 192k -movflags +faststart \"$outputPath\""
                    } else {
                        "-y -f concat -safe 0 -i \"$concatFilePath\" -c copy " +
                                "-movflags +faststart \"$outputPath\""
                    }
                    // Fades need decoded frames, so the copy options are swapped for libx264 with
                    // a -vf filter. The fade lasts at most 2 s and at most half the total, e.g. a
                    // 3 s total gives a 1.5 s fade in from 0 and a fade out starting at 1.5.
                    if (fadeIn || fadeOut) {
                        val duration = min(2.0, totalDuration / 2)
                        val effects = mutableListOf<String>()
                        if (fadeIn) effects += "fade=t=in:st=0:d=$duration"
                        if (fadeOut) effects += "fade=t=out:st=${totalDuration - duration}:d=$duration"
                        val filter = effects.joinToString(",")
                        // Only one replace can match, because each command holds either "-c:v
                        // copy" or "-c copy". The custom-audio command keeps its AAC encoding,
                        // while the other copies the original audio.
                        mergeCommand = mergeCommand
                            .replace("-c:v copy", "-c:v libx264 -preset veryfast -crf 12 -pix_fmt yuv420p -vf \"$filter\"")
                            .replace("-c copy", "-c:v libx264 -preset veryfast -crf 12 -pix_fmt yuv420p -c:a copy -vf \"$filter\"")
                    }

                    // totalDuration is in seconds but executeProgress expects milliseconds, so it
                    // is multiplied by 1000. The join fills progress from prepareWeight up to 98.
                    val session = executeProgress(
                        mergeCommand,
                        totalDuration * 1000,
                        prepareWeight,
                        98 - prepareWeight,
                        "Joining videos…"
                    )

                    // postValue is used because this runs on an IO thread.
                    if (ReturnCode.isSuccess(session.returnCode)) {
                        _mergedVideoPath.postValue(outputPath)
                        _state.postValue(FFmpegProcessState.PROCESSED)
                    } else {
                        _state.postValue(FFmpegProcessState.ERROR)
                    }
                } catch (e: Exception) {
                    // Any exception ends as ERROR, including the empty-list require in
                    // prepareVideos and a clip that failed to prepare.
                    _state.postValue(FFmpegProcessState.ERROR)
                } finally {
                    running = false
                }
            }
        }
    }

    /**
     * Deletes cached merge-*.mp4 clips oldest first while their total size exceeds 512 MiB, and
     * also any clip at least seven days old. A clip's .ready marker is deleted with it, so a
     * removed clip is never taken as complete.
     */
    private fun prunePreparedCache(context: Application) {
        val files = context.cacheDir.listFiles()
            ?.filter { it.name.startsWith("merge-") && it.extension == "mp4" }
            ?.sortedBy { it.lastModified() }
            .orEmpty()
        var size = files.sumOf { it.length() }
        files.forEach { file ->
            val expired = System.currentTimeMillis() - file.lastModified() >= 1000L * 60 * 60 * 24 * 7
            if (size > 1024L * 1024 * 512 || expired) {
                // The size is reduced even when delete fails, so the size limit is judged on the
                // running count.
                size -= file.length()
                if (file.delete()) {
                    File(context.cacheDir, "${file.nameWithoutExtension}.ready").delete()
                }
            }
        }
    }

    /**
     * Sums container durations in seconds, counting a file with no readable duration as 0; one
     * retriever is reused for all paths.
     */
    private fun getTotalDuration(videoPaths: List<String>): Double {
        val retriever = MediaMetadataRetriever()
        var totalDuration = 0.0
        try {
            for (path in videoPaths) {
                retriever.setDataSource(path)
                val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: 0L
                totalDuration += durationMs / 1000.0
            }
        } finally {
            retriever.release()
        }
        return totalDuration
    }

    /**
     * Returns one path per input, in input order: the original files when they can be joined as
     * they are, otherwise re-encoded copies in the cache.
     */
    private suspend fun prepareVideos(context: Application): List<String> {
        require(videoInputs.isNotEmpty()) { "No clips selected" }
        // Pass-through needs no custom canvas, no images and no trimming; a trimStartMs of 0 and a
        // negative trimEndMs mean untrimmed.
        val unchangedUntrimmedClips = !customCanvas && videoInputs.all {
            !isImagePath(it.path) && it.trimStartMs == 0L && it.trimEndMs < 0L
        }
        if (unchangedUntrimmedClips) {
            // Clips with identical stream layouts can be joined as they are, without re-encoding.
            val signatures = videoInputs.map { streamSignature(it.path) }
            // The first signature must be non-null and every other one must equal it, so a single
            // failed probe forces re-encoding.
            if (signatures.first()?.takeIf { expected -> signatures.all { it == expected } } != null) {
                prepareWeight = 0
                return videoInputs.map { it.path }
            }
        }
        // Display width, height and frame rate of the first real video; this becomes the canvas
        // unless a custom canvas was chosen.
        val natural = videoInputs.firstOrNull { !isImagePath(it.path) }
            ?.let { sourceCanvas(it.path) }
        val prepared = mutableListOf<String>()
        val targetResolution = _selectedResolution.value ?: VideoResolution.P_720_1280
        val selectedAspect = _selectedAspectRatio.value ?: AspectRatio.RATIO_9_16
        // Duration in ms of each item: the trim end if it lies after the trim start, else the full
        // length, minus the trim start, and at least 1. For a 10 s clip with trimStart 2000,
        // trimEnd 6000 gives 4000 and trimEnd -1 gives 8000.
        val itemDurations = videoInputs.map {
            if (isImagePath(it.path)) photoDurationMs.toDouble()
            else (getTotalDuration(listOf(it.path)) * 1000)
                .let { d -> if (it.trimEndMs > it.trimStartMs) it.trimEndMs.toDouble() else d }
                .let { d -> (d - it.trimStartMs).coerceAtLeast(1.0) }
        }
        // Kept at 1 or more so the progress shares below never divide by zero.
        val totalDuration = itemDurations.sum().coerceAtLeast(1.0)
        var completedDuration = 0.0
        for ((index, input) in videoInputs.toList().withIndex()) {
            val videoPath = input.path
            val width = if (customCanvas || natural == null) targetResolution.width else natural.first
            val height = if (customCanvas || natural == null) targetResolution.height else natural.second
            val (targetWidth, targetHeight) = width to height
            val frameRate = natural?.third ?: 30.0
            // Scales the side that overflows the target ratio to fit (-1 keeps the aspect), then
            // pads centred to the exact size. For a 720x1280 target (0.5625), a landscape source
            // gets width 720 and a tall one gets height 1280; both ratio choices build the same
            // filter.
            val filter = when (selectedAspect) {
                AspectRatio.RATIO_9_16, AspectRatio.RATIO_16_9 -> {
                    "scale='if(gt(a,${targetWidth.toFloat() / targetHeight})," +
                            "$targetWidth,-1)':'if(gt(a,${targetWidth.toFloat() / targetHeight})," +
                            "-1,$targetHeight)',pad=$targetWidth:$targetHeight:" +
                            "(ow-iw)/2:(oh-ih)/2,setsar=1"
                }
            }
            // Cache key for the prepared clip, built from the source file and the encoding settings.
            val signature = listOf(
                "merge-v4",
                photoDurationMs,
                videoPath,
                File(videoPath).length(),
                File(videoPath).lastModified(),
                input.trimStartMs,
                input.trimEndMs,
                targetWidth,
                targetHeight,
                frameRate
            ).joinToString("|")
            // The hex digest keeps the file name fixed-length and usable as a file name. Any
            // change to size, modification time, trim, canvas, frame rate or photo duration gives
            // a new name.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it) }
            val output = File(context.cacheDir, "merge-$digest.mp4")
            val marker = File(context.cacheDir, "merge-$digest.ready")
            // A cached clip is reused only when its marker exists and its output is non-empty; the
            // marker is written only after success, so a half-written output is encoded again.
            if (!marker.isFile || output.length() <= 0L) {
                // Images loop a single frame for the photo duration plus a silent 44.1 kHz stereo
                // track, so every prepared clip has the same audio layout as the encoded videos.
                val command = if (isImagePath(videoPath)) {
                    "-y -loop 1 -t ${photoDurationMs / 1000.0} -i \"$videoPath\" " +
                            "-f lavfi -t ${photoDurationMs / 1000.0} " +
                            "-i anullsrc=channel_layout=stereo:sample_rate=44100 " +
                            "-vf \"$filter\" -r $frameRate ${getEncodedVideoOnlyParams()} " +
                            "-c:a aac -ar 44100 -ac 2 -b:a 192k -shortest \"${output.absolutePath}\""
                } else {
                    // A video without audio gets a silent stereo track so its layout matches.
                    val silence = if (hasAudioTrack(videoPath)) "" else
                        "-f lavfi -i anullsrc=channel_layout=stereo:sample_rate=44100 " +
                                "-map 0:v:0 -map 1:a:0 -shortest "
                    "-y ${input.trimArguments()} -i \"$videoPath\" $silence-vf \"$filter\" " +
                            "-r $frameRate ${getEncodedVideoOnlyParams()} -c:a aac -ar 44100 " +
                            "-ac 2 -b:a 192k \"${output.absolutePath}\""
                }
                // This clip fills its own band of the 0 to 90 range. With items of 4000, 4000 and
                // 2000 ms, the second clip spans 36 to 72.
                val session = executeProgress(
                    command,
                    itemDurations[index],
                    (completedDuration * 90 / totalDuration).toInt(),
                    (itemDurations[index] * 90 / totalDuration).toInt(),
                    "Preparing clip ${index + 1} of ${videoInputs.size}…"
                )
                if (ReturnCode.isSuccess(session.returnCode)) {
                    marker.writeText("complete")
                    prepared += output.absolutePath
                    completedDuration += itemDurations[index]
                } else {
                    // Throwing aborts the merge, but clips already prepared stay cached with their
                    // markers for the next attempt.
                    throw IllegalStateException("Could not prepare clip ${index + 1}")
                }
            } else {
                prepared += output.absolutePath
                completedDuration += itemDurations[index]
                _progress.postValue(
                    Progress(
                        (completedDuration * 90 / totalDuration).toInt(),
                        "Reusing clip ${index + 1} of ${videoInputs.size}…"
                    )
                )
            }
        }
        return prepared
    }

    /**
     * Returns the displayed width, height and frame rate. Width and height swap for 90 or 270
     * degree rotation, so 1920x1080 at 90 becomes 1080x1920. The frame rate defaults to 30, and
     * the result is null when a dimension is missing or probing throws.
     */
    private fun sourceCanvas(path: String): Triple<Int, Int, Double>? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            val width = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
            )?.toIntOrNull() ?: return null
            val height = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
            )?.toIntOrNull() ?: return null
            val rotation = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
            )?.toIntOrNull() ?: 0
            val frameRate = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE
            )?.toDoubleOrNull()?.takeIf { it > 0.0 } ?: 30.0
            if (rotation % 180 == 0) Triple(width, height, frameRate)
            else Triple(height, width, frameRate)
        } catch (_: Exception) {
            null
        } finally {
            retriever.release()
        }
    }

    /**
     * Builds one string per track from the listed format keys and the codec data csd-0 to csd-2 in
     * Base64. Two files match only when every track agrees; the result is null for no tracks or on
     * any error.
     */
    private fun streamSignature(path: String): List<String>? {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(path)
            (0 until extractor.trackCount).map { index ->
                val format = extractor.getTrackFormat(index)
                val keys = listOf(
                    "mime", "width", "height", "frame-rate", "rotation-degrees",
                    "sample-rate", "channel-count", "profile", "level"
                )
                keys.joinToString("|") { key ->
                    if (!format.containsKey(key)) "$key=absent"
                    else "$key=${if (key == "mime") format.getString(key) else format.getInteger(key)}"
                } + (0..2).joinToString("|") { index ->
                    format.getByteBuffer("csd-$index")?.duplicate()?.let {
                        ByteArray(it.remaining()).also(it::get)
                            .let { bytes -> Base64.encodeToString(bytes, Base64.NO_WRAP) }
                    } ?: "absent"
                }
            }.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        } finally {
            extractor.release()
        }
    }

    /**
     * Writes the concat demuxer list to one fixed file that each merge overwrites; paths that no
     * longer exist are skipped without error.
     */
    private fun createConcatFile(context: Application, videoPaths: List<String>): String {
        val concatFile = File(context.cacheDir, "concat_list.txt")
        PrintWriter(concatFile.bufferedWriter()).use { writer ->
            videoPaths.forEach { path ->
                if (File(path).exists()) {
                    writer.println("file '${escapeConcatPath(path)}'")
                }
            }
        }
        return concatFile.absolutePath
    }

    private fun hasAudioTrack(path: String): Boolean {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes"
        } catch (_: Exception) {
            true
        } finally {
            retriever.release()
        }
    }

    private fun generateOutputPath(context: Application): String {
        // A millisecond timestamp gives each merge its own output file.
        return File(context.cacheDir, "merged_${System.currentTimeMillis()}.mp4").absolutePath
    }

    /**
     * Shared by every prepared clip, so all of them carry the same codec settings and the join can
     * copy streams.
     */
    private fun getEncodedVideoOnlyParams(): String {
        return "-c:v libx264 -preset veryfast -crf 12 -profile:v high -pix_fmt yuv420p"
    }

    /**
     * Images are detected by file extension only, ignoring case.
     */
    private fun isImagePath(path: String): Boolean {
        val extension = File(path).extension.lowercase()
        return extension in setOf("jpg", "jpeg", "png", "webp", "heic", "heif")
    }

    /**
     * Inside single quotes, each quote becomes '\'' (close the quote, an escaped quote, reopen),
     * and backslashes are doubled.
     */
    private fun escapeConcatPath(path: String): String {
        return path.replace("\\", "\\\\").replace("'", "'\\''")
    }

    /**
     * Suspends until FFmpegKit's completion callback delivers the session, and returns on failure
     * too, so callers check returnCode. Progress is base plus weight times the processed fraction
     * capped at 0.99; base 36, weight 36 and half done give 54.
     */
    private suspend fun executeProgress(
        command: String,
        durationMs: Double,
        base: Int,
        weight: Int,
        stage: String
    ): FFmpegSession = suspendCancellableCoroutine { continuation ->
        _progress.postValue(Progress(base, stage))
        // Every resume and cancel checks isActive first, so a late callback after the continuation
        // has finished does nothing.
        val session = FFmpegKit.executeAsync(
            command,
            { value -> if (continuation.isActive) continuation.resume(value) },
            { },
            { statistics ->
                val clipProgress = if (durationMs > 0)
                    (statistics.time / durationMs).coerceIn(0.0, 0.99) else 0.0
                _progress.postValue(
                    Progress(base + (weight * clipProgress).toInt(), stage)
                )
            },
            EditorExecution.decoderExecutor { continuation.isActive }
        )
        // Cancelling the coroutine, for instance when viewModelScope ends, cancels the FFmpeg
        // session by its id.
        continuation.invokeOnCancellation { FFmpegKit.cancel(session.sessionId) }
    }

}
