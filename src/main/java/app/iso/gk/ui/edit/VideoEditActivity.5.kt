package app.iso.gk.ui.edit

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.media3.common.util.UnstableApi
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.FFmpegProcessState
import app.iso.gk.utils.duration
import app.obvoto.shared.editor.CropRatio
import app.obvoto.shared.editor.EditorCropPlaybackButton
import app.obvoto.shared.editor.EditorCropRatios
import app.obvoto.shared.editor.EditorVideoPanelToolbar
import java.util.Locale
import kotlin.math.abs

// This part of the VideoEditActivity class covers the crop toolbar and ratio
// controls, the motion speed controls, and the trim preview and initial trim handling.
// Members used here that are declared in other parts:
//   private val exoPlayer: ExoPlayer
//   val binding: ActivityVideoEditBinding
//   private val editVideoViewModel: EditVideoViewModel
//   private val videoDuration: Long
//   private var trimDonePulse: Boolean
//   private val speedDoneHeartbeat: DoneHeartbeat
//   private var cropDonePulse: Boolean
//   private var cropPlaying: Boolean
//   private var filmstripProgress: Float
//   private var trimStartMs: Long
//   private var trimEndMs: Long
//   private val trimPanelMode: TrimPanelMode
//   private val cutoutStartOneMs: Long
//   private val cutoutEndOneMs: Long
//   private val cutoutStartTwoMs: Long
//   private val cutoutEndTwoMs: Long
//   fun performVideoTool(tool: Int)
//   private fun applyTrimPanelMode(mode: TrimPanelMode)
@UnstableApi
class VideoEditActivity : ThemedActivity() {

    private var initialToolOpened = false
    private var initialTrimApplied = false

    private val trimPreviewHandler = Handler(Looper.getMainLooper())

    // Keeps the preview inside the selected range and moves the filmstrip progress while the trim panel is active
    private val trimPreviewRunnable = object : Runnable {
        override fun run() {
            // The loop stops rescheduling itself once the panel is hidden or the range is invalid.
            // The 50 ms delay gives about 20 updates a second.
            if (!isTrimPreviewActive()) return
            updateTrimPreviewPosition()
            updateTrimProgress(exoPlayer.currentPosition)
            trimPreviewHandler.postDelayed(this, 50L)
        }
    }

    private val headerSpeed = mutableStateOf(1f)
    private val selectedCropRatio = mutableStateOf(CropRatio.Free)

    @Composable
    private fun setupCropToolbarContent(
        composeView: ComposeView,
        activity: VideoEditActivity
    ) {
        SharedAndroidTheme(composeView) {
            EditorVideoPanelToolbar(
                closeContentDescription = stringResource(R.string.close),
                doneContentDescription = stringResource(R.string.done),
                closeIconPainter = painterResource(R.drawable.ic_close),
                onCloseClick = remember(activity) {
                    {
                        activity.hideCropLayout()
                        activity.exoPlayer.play()
                    }
                },
                onDoneClick = remember(activity) {
                    {
                        // The preview is stopped and the pulse cleared before the crop is
                        // submitted.
                        activity.cropDonePulse = false
                        activity.stopCropPreview()
                        activity.editVideoViewModel.cropVideo(activity.binding.layoutCropVideo.cropFrame.getCropRect())
                    }
                },
                donePulse = activity.cropDonePulse,
                modifier = Modifier.fillMaxSize(),
                doneEnabled = true,
            ) {
                EditorCropPlaybackButton(
                    isPlaying = activity.cropPlaying,
                    onClick = remember(activity) { { activity.toggleCropPreview() } },
                    playContentDescription = stringResource(R.string.play_crop),
                    pauseContentDescription = stringResource(R.string.adjust_crop),
                )
            }
        }
    }

    private fun toggleCropPreview() {
        if (cropPlaying) {
            stopCropPreview()
            return
        }
        val lc = binding.layoutCropVideo
        // No preview starts when the view model returns no bounds for the current crop rect.
        val bounds = editVideoViewModel.cropBounds(lc.cropFrame.getCropRect()) ?: return
        cropPlaying = true
        // The player is detached from playerView before its video is routed to the crop preview
        // texture.
        binding.playerView.player = null
        lc.cropPreview.visibility = View.VISIBLE
        lc.cropFrame.visibility = View.INVISIBLE
        lc.cropPreview.showCrop(bounds, editVideoViewModel.cropVideoWidth, editVideoViewModel.cropVideoHeight)
        exoPlayer.setVideoTextureView(lc.cropPreview.texture)
        lc.cropLayoutBottom.visibility = View.INVISIBLE
        exoPlayer.play()
    }

    private fun stopCropPreview() {
        // Returns early when no preview is running, so the close, done and hide paths can call
        // this without checking.
        if (!cropPlaying) return
        cropPlaying = false
        exoPlayer.pause()
        // Clears the crop texture before handing the player back to playerView.
        exoPlayer.clearVideoTextureView(binding.layoutCropVideo.cropPreview.texture)
        binding.playerView.player = exoPlayer
        binding.layoutCropVideo.cropPreview.visibility = View.GONE
        binding.layoutCropVideo.cropFrame.visibility = View.VISIBLE
        binding.layoutCropVideo.cropLayoutBottom.visibility = View.VISIBLE
    }

    private fun hideCropLayout() {
        cropDonePulse = false
        stopCropPreview()
        binding.layoutCropVideo.root.visibility = View.GONE
        binding.layoutCropVideo.cropFrame.setImageBitmap(null)
    }

    private fun setupCropRatios() {
        binding.layoutCropVideo.cropLayoutBottom.apply {
            // The composition is disposed when the view tree lifecycle is destroyed.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            setContent {
                SharedAndroidTheme(this) {
                    EditorCropRatios(
                        ratios = CropRatio.video,
                        selected = selectedCropRatio.value,
                        onRatioSelected = remember(this@VideoEditActivity) {
                            { ratio -> applyVideoCropRatio(ratio) }
                        },
                    )
                }
            }
        }
    }

    private fun applyVideoCropRatio(ratio: CropRatio) {
        selectedCropRatio.value = ratio
        val cropFrame = binding.layoutCropVideo.cropFrame
        if (ratio == CropRatio.Free) {
            cropFrame.clearAspectRatio()
            cropFrame.setFixedAspectRatio(false)
        } else {
            cropFrame.setFixedAspectRatio(true)
            cropFrame.setAspectRatio(ratio.width, ratio.height)
        }
    }

    private fun adjustMotionSpeed(direction: Int) {
        var nearestIndex = 0
        var nearestDiff = abs(MOTION_SPEEDS[0] - editVideoViewModel.previewSpeed)
        for (i in MOTION_SPEEDS.indices) {
            val diff = abs(MOTION_SPEEDS[i] - editVideoViewModel.previewSpeed)
            // Strict comparison, so a tie between two speeds picks the lower index.
            if (diff < nearestDiff) {
                nearestDiff = diff
                nearestIndex = i
            }
        }
        // Clamped to the ends of MOTION_SPEEDS, so stepping past the slowest or fastest speed
        // keeps it there. For example, 1.1 is nearest 1f (index 3), and direction +1 gives 1.25.
        val nextIndex = (nearestIndex + direction).coerceIn(MOTION_SPEEDS.indices)
        editVideoViewModel.previewSpeed = MOTION_SPEEDS[nextIndex]
        updateMotionSpeedControls()
    }

    private fun updateMotionSpeedControls() {
        val s = editVideoViewModel.previewSpeed
        exoPlayer.setPlaybackSpeed(s)
        // The panel and heartbeat are shown only when speed differs from normal.
        binding.speedEditPanel.visibility = if (s == 1f) View.GONE else View.VISIBLE
        binding.txtSpeedPreview.text = "Speed preview · ${formatMotionSpeed(s)}"
        headerSpeed.value = s
        if (s == 1f) speedDoneHeartbeat.stop() else speedDoneHeartbeat.start()
    }

    private fun formatMotionSpeed(speed: Float): String {
        // Locale.US keeps '.' as the decimal separator so the trims work. For example, 1.5 gives
        // "1.50", then "1.5x", and 2 gives "2.00", then "2x".
        return String.format(Locale.US, "%.2f", speed).trimEnd('0').trimEnd('.') + "x"
    }

    private fun startTrimPreview() {
        // Removes any pending run first, so repeated starts never stack several loops.
        trimPreviewHandler.removeCallbacks(trimPreviewRunnable)
        if (isTrimPreviewActive()) {
            trimPreviewHandler.post(trimPreviewRunnable)
        }
    }

    private fun stopTrimPreview() {
        trimPreviewHandler.removeCallbacks(trimPreviewRunnable)
    }

    private fun isTrimPreviewActive(): Boolean {
        if (binding.layoutTrimVideo.root.visibility != View.VISIBLE || videoDuration <= 0) {
            return false
        }
        return when (trimPanelMode) {
            TrimPanelMode.TRIM -> trimEndMs > trimStartMs
            TrimPanelMode.CUTOUT -> {
                // Both cutout ranges must be non-empty, and the first must end no later than the
                // second starts.
                cutoutEndOneMs > cutoutStartOneMs &&
                    cutoutEndTwoMs > cutoutStartTwoMs &&
                    cutoutEndOneMs <= cutoutStartTwoMs
            }
        }
    }

    private fun openInitialTool() {
        val tool = intent.getIntExtra("initial_editor_tool", 0)
        // The flag is set only after every check passes, so an early call can retry once the raw
        // video is ready and no process is starting.
        if (initialToolOpened ||
            tool == 0 ||
            editVideoViewModel.rawVideoReady.value != true ||
            editVideoViewModel.processState.value == FFmpegProcessState.ON_START
        ) {
            return
        }
        initialToolOpened = true
        // Posted, so the tool opens after the current call returns instead of inside it.
        binding.root.post { performVideoTool(tool) }
    }

    private fun applyInitialTrim() {
        if (initialTrimApplied ||
            videoDuration <= 0 ||
            editVideoViewModel.rawVideoReady.value != true
        ) {
            return
        }
        // Marked before the extras are validated, so bad or missing extras are never retried and
        // fall back to the initial tool.
        initialTrimApplied = true
        val startMs = intent.getLongExtra("trim_start_ms", -1L)
        val endMs = intent.getLongExtra("trim_end_ms", -1L)
        // Missing extras default to -1 and fail here. A valid range needs start ≥ 0, end > start
        // and end ≤ videoDuration.
        if (startMs < 0 || endMs <= startMs || endMs > videoDuration) {
            openInitialTool()
            return
        }
        trimStartMs = startMs
        trimEndMs = endMs
        editVideoViewModel.startTimeMs = startMs
        editVideoViewModel.endTimeMs = endMs
        editVideoViewModel.trimDurationMs = endMs - startMs
        editVideoViewModel.startTime = startMs.duration
        editVideoViewModel.endTime = endMs.duration
        editVideoViewModel.trimDuration = (endMs - startMs).duration
        // In the merge clip editor the trim is applied at once without showing the panel.
        if (intent.getBooleanExtra("merge_clip_editor", false)) {
            editVideoViewModel.trimVideo()
            return
        }
        binding.layoutTrimVideo.root.visibility = View.VISIBLE
        applyTrimPanelMode(TrimPanelMode.TRIM)
        trimDonePulse = true
        startTrimPreview()
    }

    private fun resetTrimPreviewRangeIfNeeded() {
        // Resets when the range is empty or ends past the video.
        if (trimEndMs <= trimStartMs || trimEndMs > videoDuration) {
            resetTrimPreviewRange()
        }
    }

    private fun resetTrimPreviewRange() {
        trimStartMs = 0L
        // A duration of 0 or less gives an end of -1, and trimDurationMs is then coerced to 0.
        trimEndMs = videoDuration.takeIf { it > 0L } ?: -1L
        editVideoViewModel.startTimeMs = trimStartMs
        editVideoViewModel.endTimeMs = trimEndMs
        editVideoViewModel.trimDurationMs = (trimEndMs - trimStartMs).coerceAtLeast(0L)
    }

    private fun updateTrimProgress(positionMs: Long) {
        if (videoDuration <= 0) return
        // For example, 1500 ms of a 6000 ms video gives 0.25. Values are clamped to [0, 1].
        filmstripProgress = (positionMs.toFloat() / videoDuration.toFloat())
            .coerceIn(0f, 1f)
    }

    private fun updateTrimPreviewPosition() {
        val player = exoPlayer
        // Any position outside [trimStartMs, trimEndMs) seeks back to the start, so the preview
        // loops inside the range.
        if (player.currentPosition < trimStartMs) {
            player.seekTo(trimStartMs)
        } else if (player.currentPosition >= trimEndMs) {
            player.seekTo(trimStartMs)
        }
    }

    /** Modes of the trim panel: a single trim range or two cutout ranges. */
    private enum class TrimPanelMode {
        TRIM,
        CUTOUT,
    }

    companion object {
        /**
         * Must stay sorted ascending, because adjustMotionSpeed steps by index. 1f sits at index
         * 3.
         */
        private val MOTION_SPEEDS = floatArrayOf(0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
    }
}
