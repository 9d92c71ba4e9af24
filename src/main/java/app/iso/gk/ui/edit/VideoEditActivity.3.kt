package app.iso.gk.ui.edit

import android.content.res.Configuration
import android.graphics.Bitmap
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.view.isVisible
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.FFmpegTypeAction
import app.iso.gk.utils.getDuration
import app.obvoto.shared.screens.MediaEditorHeader
import app.obvoto.shared.screens.MediaEditorSpeedControls

// This file shows part 3 of 8 of the VideoEditActivity class. This part handles the
// viewport layout, the player and control listeners, and the editor header.
// Members used here and declared in other parts:
//   private val exoPlayer: ExoPlayer
//   val binding: ActivityVideoEditBinding
//   private val editVideoViewModel: EditVideoViewModel
//   private var videoDuration: Long
//   private val speedDoneHeartbeat: DoneHeartbeat
//   private fun setCropDonePulse(pulse: Boolean)
//   private val trimEndMs: Long
//   private val cutoutEndTwoMs: Long
//   @Composable private fun editorHeaderSlot(needsPortraitTools: Boolean, enabled: Boolean, activity: VideoEditActivity, compact: Boolean)
//   private fun resetLayoutBackgroundMusic()
//   private fun setupCropToolbar()
//   private fun setupCropRatios()
//   private fun adjustMotionSpeed(direction: Int)
//   private fun updateMotionSpeedControls()
//   private fun formatMotionSpeed(speed: Float): String
//   private fun applyInitialTrim()
//   private fun resetTrimPreviewRange()
//   private fun resetCutoutPreviewRanges()
class VideoEditActivity : ThemedActivity() {
    private val viewportListener = ViewTreeObserver.OnGlobalLayoutListener { updateVideoViewport() }
    private val headerSpeed: MutableState<Float> = mutableStateOf(1f)
    private val toolsEnabled: MutableState<Boolean> = mutableStateOf(true)
    private lateinit var pickAudioLauncher: ActivityResultLauncher<Array<String>>

    private fun onCropBitmapReady(bitmap: Bitmap) {
        // Playback is paused before the crop overlay is shown so the frame being cropped does not
        // change under it.
        exoPlayer.pause()
        binding.layoutCropVideo.cropFrame.setImageBitmap(bitmap)
        binding.layoutCropVideo.root.visibility = View.VISIBLE
    }

    /**
     * Dims both bars to 0.55 alpha while disabled; toolsEnabled is Compose state, so the header
     * recomposes with its buttons enabled or disabled to match.
     */
    private fun setEditControlsEnabled(enabled: Boolean) {
        binding.layoutTop.alpha = if (enabled) 1f else 0.55f
        binding.layoutBottom.root.alpha = if (enabled) 1f else 0.55f
        toolsEnabled.value = enabled
    }

    private fun setupPlayerView() {
        binding.playerView.player = exoPlayer
        binding.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT

        binding.root.viewTreeObserver.addOnGlobalLayoutListener(viewportListener)
    }

    private fun updateVideoViewport() {
        // The visible tool panel nearest the top of the screen becomes the player's lower bound,
        // so the video is never drawn behind an open panel.
        val visibleTool = listOf(binding.speedEditPanel, binding.layoutTrimVideo.root, binding.layoutBackgroundMusic.root)
            .filter { it.isVisible }
            .minByOrNull { it.top }
        val barrier = when {
            visibleTool != null -> visibleTool.id
            // In landscape with no tool open, the player is not anchored above anything and may
            // fill the height.
            resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT -> R.id.layoutBottom
            else -> 0
        }
        val lp = binding.playerView.layoutParams as RelativeLayout.LayoutParams
        // getRule returns 0 when no ABOVE rule is set, so this also matches the landscape case
        // with nothing anchored. Setting layoutParams requests a new layout, which fires this
        // global-layout listener again, so this early return is what stops a layout loop.
        if (lp.getRule(RelativeLayout.ABOVE) == barrier) return
        if (barrier == 0) lp.removeRule(RelativeLayout.ABOVE) else lp.addRule(RelativeLayout.ABOVE, barrier)
        binding.playerView.layoutParams = lp
    }

    private fun setListeners() {

        binding.playerView.rootView?.findViewById<ImageButton>(R.id.btnVolumeControl).setOnClickListener {
            // Any volume other than exactly 1 is treated as muted and restored to full; the icon
            // is chosen after the assignment so it reflects the new state.
            exoPlayer.volume = if (exoPlayer.volume == 1f) 0f else 1f
            (it as ImageButton).setImageResource(if (exoPlayer.volume == 1f) R.drawable.ic_volume_on else R.drawable.ic_volume_off)
        }
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                super.onPlaybackStateChanged(playbackState)
                // STATE_READY can be reported more than once, for example after buffering, so the
                // trim and cutout ranges are reset only when their end is unset (0 or less) or
                // past the real duration.
                if (playbackState == Player.STATE_READY) {
                    videoDuration = exoPlayer.duration
                    editVideoViewModel.videoDurationMs = videoDuration
                    if (trimEndMs <= 0L || trimEndMs > videoDuration) resetTrimPreviewRange()
                    if (cutoutEndTwoMs <= 0L || cutoutEndTwoMs > videoDuration) resetCutoutPreviewRanges()
                    editVideoViewModel.videoDuration = getDuration(videoDuration)
                    applyInitialTrim()
                }
            }
        })
        setupCropRatios()
        binding.btnCancelSpeed.setOnClickListener {
            editVideoViewModel.previewSpeed = 1f
            updateMotionSpeedControls()
        }
        binding.btnApplySpeed.setOnClickListener {
            val speed = editVideoViewModel.previewSpeed
            // A speed of exactly 1 is a no-op, so the panel stays open and nothing is queued.
            if (speed == 1.0f) return@setOnClickListener
            // The magnitude is always 1 or more and the action picks the direction; for example a
            // preview speed of 0.5 gives magnitude 2.0 with SLOW_MOTION.
            editVideoViewModel.motionSpeedMagnitude = if (speed < 1.0f) 1.0f / speed else speed
            speedDoneHeartbeat.stop()
            binding.speedEditPanel.visibility = View.GONE
            editVideoViewModel.execute(if (speed < 1.0f) FFmpegTypeAction.SLOW_MOTION else FFmpegTypeAction.FAST_MOTION)
        }
        binding.layoutCropVideo.cropFrame.setOnCropWindowChangedListener { setCropDonePulse(true) }
        setupCropToolbar()
        binding.layoutBackgroundMusic.btnProcessAddBackgroundMusic.setOnClickListener {
            editVideoViewModel.addBackgroundMusic()
            resetLayoutBackgroundMusic()
        }
        binding.layoutBackgroundMusic.btnAddBackgroundAudio.setOnClickListener {
            pickAudioLauncher.launch(arrayOf("audio/*"))
        }
        binding.layoutBackgroundMusic.musicBtnFinish.setOnClickListener {
            resetLayoutBackgroundMusic()
        }
        binding.layoutBackgroundMusic.seekVideoVolume.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags are handled; programmatic progress changes leave the label and
                // the stored volume as they are.
                if (!fromUser) return

                binding.layoutBackgroundMusic.txtVideoVolume.text =
                    "${getString(R.string.video_volume)}: $progress%"

                // Progress becomes a gain fraction, so 75 gives 0.75.
                editVideoViewModel.videoVolume = progress / 100f
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        binding.layoutBackgroundMusic.seekBackgroundMusicVolume.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!fromUser) return

                binding.layoutBackgroundMusic.txtBackgroundMusicVolume.text =
                    "${getString(R.string.background_music_volume)}: $progress%"

                editVideoViewModel.musicVolume = progress / 100f
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    private fun setupEditorHeader() {
        // This is true in landscape, where the header is built shorter (52dp rather than 60dp).
        val needsPortraitTools = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val mergeMode = intent.getBooleanExtra(MERGE_CLIP_EDITOR_EXTRA, false)
        // In merge mode the primary action is labelled Done instead of Save.
        val primaryLabelRes = if (mergeMode) R.string.done else R.string.save
        // The header composition is disposed with the view tree's lifecycle, not when the view is
        // detached.
        binding.layoutTop.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        binding.layoutTop.setContent {
            SharedAndroidTheme(binding.layoutTop) {
                val enabled by toolsEnabled
                val speed by headerSpeed
                val formattedSpeed = formatMotionSpeed(speed)
                val closeLabel = stringResource(R.string.close)
                val undoLabel = stringResource(R.string.editor_undo)
                val redoLabel = stringResource(R.string.editor_redo)
                val primaryLabel = stringResource(primaryLabelRes)
                val closeIcon = painterResource(R.drawable.ic_close)
                val undoIcon = painterResource(R.drawable.ic_undo)
                val redoIcon = painterResource(R.drawable.ic_redo)
                // Reset is offered only while the header speed is back at 1.
                val canReset = enabled && speed == 1f
                MediaEditorHeader(
                    closeLabel = closeLabel,
                    undoLabel = undoLabel,
                    redoLabel = redoLabel,
                    primaryLabel = primaryLabel,
                    closeIcon = closeIcon,
                    undoIcon = undoIcon,
                    redoIcon = redoIcon,
                    canUndo = enabled,
                    canRedo = enabled,
                    canReset = canReset,
                    onClose = ::closeEditor,
                    onUndo = editVideoViewModel::undo,
                    onRedo = editVideoViewModel::redo,
                    onPrimary = ::saveEdits,
                    allowPrimary = enabled,
                    headerHeight = if (needsPortraitTools) 52.dp else 60.dp,
                    undoRedoContent = { compact -> editorHeaderSlot(needsPortraitTools, enabled, this@VideoEditActivity, compact) },
                    speedKnob = { compact ->
                        val speedA11y = "Preview speed $formattedSpeed. Press Done to apply."
                        val decreaseSpeedLabel = stringResource(R.string.decrease_speed)
                        val increaseSpeedLabel = stringResource(R.string.increase_speed)
                        val minusIcon = painterResource(R.drawable.ic_minus)
                        val plusIcon = painterResource(R.drawable.ic_plus)
                        val canDecrease = enabled && speed > MOTION_SPEEDS.first()
                        val canIncrease = enabled && speed < MOTION_SPEEDS.last()
                        MediaEditorSpeedControls(
                            speedText = formattedSpeed,
                            speedA11y = speedA11y,
                            decreaseSpeedLabel = decreaseSpeedLabel,
                            increaseSpeedLabel = increaseSpeedLabel,
                            minusIcon = minusIcon,
                            plusIcon = plusIcon,
                            canDecrease = canDecrease,
                            canIncrease = canIncrease,
                            compact = compact,
                            onDecreaseSpeed = { adjustMotionSpeed(-1) },
                            onIncreaseSpeed = { adjustMotionSpeed(1) },
                        )
                    },
                )
            }
        }
    }

    companion object {
        /**
         * This must be set before the header composes; reading it earlier throws
         * UninitializedPropertyAccessException. The speed buttons treat its first and last entries
         * as the lowest and highest speeds, so it must be sorted ascending.
         */
        private lateinit var MOTION_SPEEDS: FloatArray
        private const val MERGE_CLIP_EDITOR_EXTRA = "merge_clip_editor"
    }

}
