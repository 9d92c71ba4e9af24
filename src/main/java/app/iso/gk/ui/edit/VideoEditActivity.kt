/*
 * Runs a video editor screen. An ExoPlayer previews the source, or the latest processed file,
 * while the tool buttons pass FFmpegTypeAction steps, trims, cutouts, crops, speed changes and
 * background music to EditVideoViewModel. Saving goes through SaveVideoViewModel or the overwrite
 * controller. onCreate reads the media item from the intent, wires the views and Compose panels,
 * registers observers and starts playback. Each processed result arrives through pathEdited, which
 * clears the speed, duration and range state and reloads the player, whose next ready state
 * restores the duration. Trim and cutout ranges live here as Compose state and are copied into the
 * view model on every change. In merge clip mode the screen hands back a file path or a delete
 * flag instead of saving.
 */
package app.iso.gk.ui.edit

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.ui.AspectRatioFrameLayout

import app.iso.gk.R
import app.iso.gk.databinding.ActivityVideoEditBinding
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.edit.video.DoneHeartbeat
import app.iso.gk.ui.edit.video.TrimTimeSheet
import app.iso.gk.ui.edit.video.VideoFilterSheet
import app.iso.gk.ui.edit.video.loadVideoFilmstrip
import app.iso.gk.ui.edit.video.videoFilmstripPlayheadColor
import app.iso.gk.ui.viewer.AdPlacement
import app.iso.gk.ui.viewer.ExternalDocumentMetadata
import app.iso.gk.utils.DecoderResources
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.EditProgress
import app.iso.gk.utils.EditorBackgroundWork
import app.iso.gk.utils.FFmpegProcessState
import app.iso.gk.utils.FFmpegTypeAction
import app.iso.gk.utils.FileUtil
import app.iso.gk.utils.PlaybackControlsPrefs
import app.iso.gk.utils.getDuration
import app.iso.gk.utils.showMessage
import app.iso.gk.utils.showProgress
import app.iso.gk.viewmodel.EditVideoViewModel
import app.iso.gk.viewmodel.SaveVideoViewModel
import app.obvoto.shared.controls.ConnectedChoiceTabs
import app.obvoto.shared.editor.CropRatio
import app.obvoto.shared.editor.CutoutTimeBounds
import app.obvoto.shared.editor.EditorCropPlaybackButton
import app.obvoto.shared.editor.EditorCropRatios
import app.obvoto.shared.editor.EditorCutoutBoundaries
import app.obvoto.shared.editor.EditorSelectionRail
import app.obvoto.shared.editor.EditorTrimBoundarySummary
import app.obvoto.shared.editor.EditorVideoPanelToolbar
import app.obvoto.shared.editor.FilmstripLiveControls
import app.obvoto.shared.screens.MediaEditorHeader
import app.obvoto.shared.screens.MediaEditorHeaderTextAction
import app.obvoto.shared.screens.MediaEditorSpeedControls

import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the player and all panel state, so each panel's code reads and writes the activity fields
 * directly. Every player call and every runnable tick happens on the main thread.
 */
@UnstableApi
class VideoEditActivity : ThemedActivity() {

    /**
     * Modes of the trim panel: a single trim range or two cutout ranges.
     * Declaration order matters: ordinals are used as tab indices in the mode toggle.
     */
    private enum class TrimPanelMode {
        TRIM,
        CUTOUT,
    }

    /**
     * Source item taken from the intent. It stays null when neither the MediaKey parcelable nor an
     * ACTION_EDIT data uri is present, and in that case onCreate starts no playback and sets no
     * view-model source.
     */
    private var videoRaw: MediaItemObj? = null

    /**
     * Built on first access. REPEAT_MODE_ONE loops the current item, so playback that reaches the
     * end restarts at zero, and the trim preview runnable then moves it back into the selected
     * range. It is released in onDestroy.
     */
    private val exoPlayer by lazy {
        DecoderResources.createPlayer(this@VideoEditActivity).apply {
            repeatMode = ExoPlayer.REPEAT_MODE_ONE
        }
    }

    /**
     * Kept as a field so onDestroy can remove this same listener instance. Each global layout pass
     * re-runs updateVideoViewport.
     */
    private val viewportListener = ViewTreeObserver.OnGlobalLayoutListener { updateVideoViewport() }

    /**
     * Records whether the player was running when a filmstrip scrub began. The scrub-end callback
     * reads it to decide whether to resume.
     */
    private var resumeFilmstripPlayback: Boolean = false
    /**
     * Makes applyInitialTrim act at most once. Both the rawVideoReady observer and the player's
     * STATE_READY call it, because either may come first.
     */
    private var initialTrimApplied: Boolean = false

    /**
     * Progress overlay ad bound to the processing layout. It is closed and cleared in onDestroy.
     */
    private var progressAd: EditorProgressAd? = null

    private val editVideoViewModel: EditVideoViewModel by viewModels()
    private val saveVideoViewModel: SaveVideoViewModel by viewModels()
    internal val binding by lazy { ActivityVideoEditBinding.inflate(layoutInflater) }

    /**
     * Player duration in ms, or -1 while unknown. It is set on every STATE_READY and set back to
     * -1 when a processed file loads. Guards across the class treat values at or below zero as not
     * ready. It is Compose state, so the selection rail redraws when it changes.
     */
    private var videoDuration by mutableLongStateOf(-1L)

    /**
     * Drives the pulsing Done button of the trim toolbar. Any range change sets it; applying the
     * panel, closing it, pausing or destroying the screen clears it.
     */
    private var trimDonePulse by mutableStateOf(false)

    /**
     * Lazy because it wraps binding.btnApplySpeed, and the binding is only inflated on first
     * access. updateMotionSpeedControls starts it whenever the speed differs from 1x.
     */
    private val speedDoneHeartbeat by lazy { DoneHeartbeat(binding.btnApplySpeed) }

    /**
     * Set once the initial tool extra has been dispatched, so openInitialTool never runs it twice.
     */
    private var initialToolOpened: Boolean = false

    /**
     * Pulses the crop Done button once the crop window has been moved. It is cleared when the crop
     * is applied, hidden or paused.
     */
    private var cropDonePulse by mutableStateOf(false)
    /**
     * True while the player renders into the crop preview texture instead of the PlayerView.
     */
    private var cropPlaying by mutableStateOf(false)
    /**
     * Dismisses the open trim time sheet, if any. Callers invoke it before changing mode, panel or
     * lifecycle state; the sheet's onClose sets it back to null.
     */
    private var closeTrimTimeSheet: (() -> Unit)? = null

    /**
     * The filmstrip effect is keyed on this uri and on filmstripPath. A change to either discards
     * the old frames and reloads them.
     */
    private var filmstripUri by mutableStateOf<Uri?>(null)
    /**
     * Path of the latest processed file; it replaces the source uri as the filmstrip source.
     */
    private var filmstripPath by mutableStateOf<String?>(null)
    /**
     * Playhead as a fraction from 0 to 1 of videoDuration, drawn by the selection rail.
     */
    private var filmstripProgress by mutableFloatStateOf(0f)

    /**
     * Trim range in ms. An end of -1 means the duration was unknown at the last reset.
     */
    private var trimStartMs by mutableLongStateOf(0L)
    private var trimEndMs by mutableLongStateOf(-1L)
    /**
     * The filmstrip, labels, preview loop and Done action all switch on this mode.
     */
    private var trimPanelMode by mutableStateOf(TrimPanelMode.TRIM)
    private var trimLabelDuration by mutableStateOf("")
    /**
     * Start and end shown by the boundary summary; updateTrimLabels refreshes it.
     */
    private var trimLabelRange by mutableStateOf(0L to 0L)
    /**
     * Four cutout boundaries in handle order for the boundary picker: start one, end one, start
     * two, end two.
     */
    private var cutoutLabelTimes by mutableStateOf(List(4) { 0L })
    /**
     * Two cutout ranges in ms. isTrimPreviewActive requires start one < end one <= start two < end
     * two; -1 marks values unset while the duration is unknown.
     */
    private var cutoutStartOneMs by mutableLongStateOf(0L)
    private var cutoutEndOneMs by mutableLongStateOf(-1L)
    private var cutoutStartTwoMs by mutableLongStateOf(-1L)
    private var cutoutEndTwoMs by mutableLongStateOf(-1L)
    /**
     * Bound to the main looper, so the runnable reads player state and writes Compose state on the
     * thread those objects are used from.
     */
    private val trimPreviewHandler = Handler(Looper.getMainLooper())
    /**
     * Self-rescheduling loop that runs while the trim panel previews a range: it keeps playback
     * inside the range and moves the playhead on the filmstrip.
     */
    private val trimPreviewRunnable = object : Runnable {
        override fun run() {
            // Ending the loop: when the panel is hidden, the duration is unknown or the ranges are
            // invalid, it returns without reposting. Only startTrimPreview restarts it.
            if (!isTrimPreviewActive()) return
            // Range checks run only during playback, so a paused position chosen by scrubbing
            // stays where it is; the progress update below runs either way.
            if (exoPlayer.isPlaying) {
                when (trimPanelMode) {
                    TrimPanelMode.TRIM -> updateTrimPreviewPosition()
                    TrimPanelMode.CUTOUT -> updateCutoutPreviewPosition()
                }
            }
            updateTrimProgress(exoPlayer.currentPosition)
            trimPreviewHandler.postDelayed(this, TRIM_PREVIEW_CHECK_INTERVAL_MS)
        }
    }

    /**
     * Holds the destination folder offered by the save options dialog; saving a copy passes its
     * path on.
     */
    private val saveLocation = EditorSaveLocation(this)

    /**
     * The first callback shows an "Updating original…" overlay while the controller writes to the
     * source and hides the overlay when it stops. The second asks the library to refresh the
     * source uri.
     */
    internal val overwriteController = EditorOverwriteController(
        this,
        { updating ->
            binding.layoutProcessing.apply {
                if (updating) {
                    showProgress(EditProgress("Updating original…"))
                } else {
                    root.visibility = View.GONE
                }
            }
        },
        {
            (application as App).libraryViewModel.refreshMediaUris(listOf(videoRaw?.uri))
        },
    )

    /**
     * Routes a finished output path. Merge clip mode returns it to the caller; otherwise a dialog
     * offers overwrite or save a copy.
     */
    private fun saveVideoChoice(path: String) {
        // Both this check and mergeClipEditor read the same key, so merge mode skips the save
        // dialog altogether.
        if (intent.getBooleanExtra(EXTRA_MERGE_CLIP, false)) {
            returnMergeClip(path)
            return
        }

        // The first callback overwrites the source and the second saves a copy; each runs only
        // when the user picks it.
        EditorSaveOptions.show(
            this,
            {
                val videoUri = videoRaw?.uri
                // A missing source uri, or a video created in the app, has no original to
                // overwrite.
                if (videoUri == null || intent.getBooleanExtra(EXTRA_CREATED_VIDEO, false)) {
                    showMessage("This is a new video. Use Save a copy.")
                    return@show
                }
                val type = contentResolver.getType(videoUri)
                // A null type passes, so only a known type other than video/mp4 is refused.
                if (type != null && type != "video/mp4") {
                    showMessage("This video format cannot be overwritten. Save an MP4 copy instead.")
                    return@show
                }
                // Overwriting suspends, so it runs in the lifecycle scope and is cancelled with
                // the activity.
                lifecycleScope.launch {
                    with(overwriteController) { saveVideoChoice(path, videoUri) }
                }
            },
            {
                // Takes nameRaw first, then name; the copy is written to the folder in
                // saveLocation.
                val originalName = videoRaw?.nameRaw ?: videoRaw?.name
                saveVideoViewModel.saveVideo(path, originalName, saveLocation.path)
            },
            saveLocation,
        )
    }

    /**
     * Speed shown in the Compose header. Only updateMotionSpeedControls writes it.
     */
    private val headerSpeed = mutableStateOf(1f)
    /**
     * Gate read by the header, the tool bar and performVideoTool. It is false while the raw video
     * is still being prepared.
     */
    private val toolsEnabled = mutableStateOf(true)

    companion object {
        // Period of the trim preview runnable. Playback can run up to about this long past a range
        // end before it is moved back.
        private const val TRIM_PREVIEW_CHECK_INTERVAL_MS = 80L
        /**
         * Must stay sorted ascending, because adjustMotionSpeed steps by index. 1f sits at index
         * 3. The speed buttons treat its first and last entries as the lowest and highest speeds.
         */
        private val MOTION_SPEEDS = floatArrayOf(0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
        // Holds the same key string as EXTRA_CREATED_VIDEO, and the _PATH constant matches
        // EXTRA_CREATED_PATH, so each pair reads one extra.
        private const val EXTRA_CREATED_PHOTO_VIDEO = "created_photo_video"
        private const val EXTRA_CREATED_PHOTO_VIDEO_PATH = "created_photo_video_path"
        // Holds the same key as RESULT_CLIP_PATH; returnMergeClip puts the output path under it.
        const val RESULT_MERGE_CLIP_PATH = "merge_clip_result"
        // Holds the same key as EXTRA_MERGE_CLIP. performVideoSave and applyInitialTrim use the
        // same string as a literal, so renaming the key must cover those reads too.
        private const val MERGE_CLIP_EDITOR_EXTRA = "merge_clip_editor"
        // A negative id, outside the positive range of generated resource ids, so it cannot
        // collide with a real tool button.
        private const val MERGE_DELETE_TOOL_ID = -1
        // Initial trim range in ms, read by applyInitialTrim under the same literal keys. A
        // missing or invalid pair falls through to the initial tool.
        const val EXTRA_TRIM_START_MS = "trim_start_ms"
        const val EXTRA_TRIM_END_MS = "trim_end_ms"
        const val EXTRA_CREATED_VIDEO = "created_photo_video"
        const val EXTRA_CREATED_PATH = "created_photo_video_path"
        // Tool id to open on first readiness; 0, the default, means none.
        const val EXTRA_INITIAL_TOOL = "initial_editor_tool"
        // Merge clip mode: the editor returns the clip's path instead of saving.
        const val EXTRA_MERGE_CLIP = "merge_clip_editor"
        const val EXTRA_CLIP_CAN_DELETE = "merge_clip_can_delete"
        // performVideoTool writes the delete flag with the literal "merge_clip_delete", which
        // matches RESULT_CLIP_DELETE.
        const val RESULT_CLIP_PATH = "merge_clip_result"
        const val RESULT_CLIP_DELETE = "merge_clip_delete"
    }

    /**
     * Lazy because the intent is only available once the activity exists.
     */
    private val mergeClipEditor by lazy { intent.getBooleanExtra(EXTRA_MERGE_CLIP, false) }
    /**
     * Enables the delete tool only when the caller allows removing this clip.
     */
    private val canDeleteClip by lazy { intent.getBooleanExtra(EXTRA_CLIP_CAN_DELETE, false) }
    /**
     * Set at the start of onCreate. All view-model observers use it as their lifecycle owner, so
     * it must exist before setObservers runs.
     */
    private lateinit var backgroundWork: EditorBackgroundWork

    /**
     * Registered at construction, as the activity result API requires before the STARTED state.
     * Its result goes to handleCompositionResult.
     */
    private val compositionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleCompositionResult(result)
        }

    /**
     * A cancelled picker yields null, and the let skips it.
     */
    private val pickAudioLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> uri?.let(::handlePickedAudio) }

    /**
     * Selection shown by the crop ratio bar; applyVideoCropRatio keeps it in step with the crop
     * frame.
     */
    private val selectedCropRatio = mutableStateOf(CropRatio.Wide)

    /**
     * Shows progress, builds the clip result off the main thread, then sets RESULT_OK with the
     * path and finishes through backgroundWork.
     */
    private fun returnMergeClip(outputPath: String) {
        binding.layoutProcessing.showProgress(EditProgress("Returning edited clip…"))
        lifecycleScope.launch {
            try {
                // mergeClipResult runs on the IO dispatcher; only the path of the file it returns
                // is handed back.
                val output = withContext(Dispatchers.IO) {
                    mergeClipResult(outputPath)
                }
                setResult(RESULT_OK, Intent().putExtra(RESULT_MERGE_CLIP_PATH, output.path))
                // finish is deferred through backgroundWork.whenVisible rather than called
                // directly.
                backgroundWork.whenVisible { finish() }
            } catch (e: Exception) {
                backgroundWork.failure()
                // Failure is reported first, then coroutine cancellation is rethrown so the scope
                // still sees it. Any other error only shows a message.
                if (e is CancellationException) throw e
                showMessage("Could not return the edited clip. Please try again.")
            } finally {
                // Hides the overlay on every outcome, including cancellation.
                binding.layoutProcessing.root.visibility = View.GONE
            }
        }
    }

    /**
     * The order matters. The binding content goes first. backgroundWork is next, because observers
     * and playVideo use it. getExtras must precede anything that reads videoRaw. The player view
     * is attached before playVideo prepares the source.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The three lambdas report whether the processing overlay is visible, its stage text, and
        // its progress value, which is null while the bar is indeterminate.
        backgroundWork = EditorBackgroundWork(
            this,
            { binding.layoutProcessing.root.visibility == View.VISIBLE },
            { binding.layoutProcessing.txtStage.text.toString() },
            { binding.layoutProcessing.progressExport.let { if (it.isIndeterminate) null else it.progress } }
        )
        // Makes the custom controls background transparent when the player layout contains it.
        binding.playerView.findViewById<View>(R.id.playerControlsBackground)?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        progressAd = EditorProgressAd(this, binding.layoutProcessing.root, AdPlacement.VIDEO_EDITOR)
        backgroundWork.addButton(binding.layoutProcessing.root)
        getExtras()
        setupPlayerView()
        setListeners()
        setupEditorTools()
        setupEditorHeader()
        setupTrimControls()
        setupTrimFilmstrip()
        setObservers()
        updateMotionSpeedControls()

        // Nothing past here runs without a source uri, so the view model gets no source path and
        // the player stays idle.
        videoRaw?.uri?.let { videoUri ->
            editVideoViewModel.sourceFilePath = videoRaw?.let { item ->
                val createdPath = intent.getStringExtra(EXTRA_CREATED_PHOTO_VIDEO_PATH)
                // A created path is used only when flagged and when its canonical form lies under
                // cacheDir. The separator suffix rejects a sibling folder whose name merely begins
                // with the cache folder's name.
                when {
                    createdPath != null &&
                        intent.getBooleanExtra(EXTRA_CREATED_PHOTO_VIDEO, false) &&
                        File(createdPath).canonicalPath.startsWith(cacheDir.canonicalPath + File.separator) -> createdPath
                    else -> item.folderPath?.let { folder -> File(folder, item.nameRaw ?: "").absolutePath }
                }
            }
            editVideoViewModel.videoUri = videoUri
            filmstripUri = videoUri
            // Labels start from the item's stored duration until the player reports the real one.
            val duration = videoRaw?.duration?.getDuration().orEmpty()
            binding.layoutTrimVideo.run {
                trimLabelDuration = duration
                txtEndTime.text = duration
            }
            playVideo(MediaItem.fromUri(videoUri))
        }
    }

    private fun setObservers() {
        // Progress updates only reach the overlay while processing is at ON_START; values arriving
        // in other states are ignored.
        editVideoViewModel.progress.observe(backgroundWork) { progressValue ->
            if (editVideoViewModel.processState.value == FFmpegProcessState.ON_START) {
                binding.layoutProcessing.showProgress(progressValue)
            }
        }
        // Enables or dims the controls. Once ready it also tries the initial trim; while not ready
        // it shows a preparing overlay and hides the trim and crop panels.
        editVideoViewModel.rawVideoReady.observe(backgroundWork) { ready ->
            setEditControlsEnabled(ready)
            if (ready) applyInitialTrim()
            binding.layoutProcessing.root.visibility = if (ready) View.GONE else View.VISIBLE
            if (!ready) {
                binding.layoutProcessing.showProgress(EditProgress("Preparing video…"))
                binding.layoutTrimVideo.root.visibility = View.GONE
                binding.layoutCropVideo.root.visibility = View.GONE
            }
        }
        // ON_START stops every preview and pauses before showing the overlay. It also hides the
        // trim panel, which is how applying a trim closes it.
        editVideoViewModel.processState.observe(backgroundWork) { state ->
            when (state) {
                FFmpegProcessState.ON_START -> {
                    binding.layoutProcessing.showProgress(editVideoViewModel.progress.value ?: EditProgress("Preparing video edit…"))
                    stopCropPreview()
                    cropDonePulse = false
                    stopTrimPreview()
                    exoPlayer.pause()
                    binding.layoutProcessing.root.visibility = View.VISIBLE
                    binding.layoutTrimVideo.root.visibility = View.GONE
                }
                FFmpegProcessState.PROCESSED -> {
                    // PROCESSED is where a pending initial tool opens, because only now is the
                    // view model no longer at ON_START.
                    openInitialTool()
                    hideCropLayout()
                    // Keeps the overlay up while a save triggered by this result is still running.
                    if (!saveVideoViewModel.isSaving) {
                        binding.layoutProcessing.root.visibility = View.GONE
                    }
                }
                FFmpegProcessState.ERROR -> {
                    backgroundWork.failure()
                    stopCropPreview()
                    binding.layoutProcessing.root.visibility = View.GONE
                    Toast.makeText(this, getString(R.string.video_edit_failed), Toast.LENGTH_SHORT).show()
                }
                null -> Unit
            }
        }
        // Each processed file resets the preview speed to 1x and the duration to -1. With the
        // duration at -1 both range resets store unknown ends, so the next STATE_READY sees
        // trimEndMs <= 0 and resets them again with the new duration.
        editVideoViewModel.pathEdited.observe(backgroundWork) { processedPath ->
            editVideoViewModel.previewSpeed = 1f
            updateMotionSpeedControls()
            videoDuration = -1L
            resetTrimPreviewRange()
            resetCutoutPreviewRanges()
            binding.layoutProcessing.root.visibility = View.GONE
            filmstripPath = processedPath
            playVideo(MediaItem.fromUri(processedPath))
            // consumeAutoSave decides whether this result is saved as a copy straight away.
            if (backgroundWork.consumeAutoSave()) saveVideoViewModel.saveVideo(
                processedPath,
                videoRaw?.nameRaw ?: videoRaw?.name
            )
        }
        saveVideoViewModel.progress.observe(backgroundWork) { value ->
            binding.layoutProcessing.showProgress(value)
        }
        // Success refreshes the saved uri in the library and finishes through
        // DuplicateScanCompletion; failure shows an error toast.
        saveVideoViewModel.saveVideo.observe(backgroundWork) { isSaved ->
            binding.layoutProcessing.root.visibility = View.GONE
            if (isSaved) {
                backgroundWork.saved()
                (application as App).libraryViewModel.refreshMediaUris(listOf(saveVideoViewModel.savedUri))
                DuplicateScanCompletion.saved(this, saveVideoViewModel.savedUri, "Video saved as a copy")
            } else {
                val error = getString(R.string.error_saving_video)
                backgroundWork.failure()
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
            }
        }
        // Observed with the activity as owner, unlike the other observers. A new frame opens the
        // crop panel.
        editVideoViewModel.thumbnail.observe(this) { bitmap ->
            onCropBitmapReady(bitmap)
        }
    }

    /**
     * Playback pauses so the still frame in the crop view matches what the user sees.
     */
    private fun onCropBitmapReady(bitmap: Bitmap) {
        exoPlayer.pause()
        binding.layoutCropVideo.cropFrame.setImageBitmap(bitmap)
        binding.layoutCropVideo.root.visibility = View.VISIBLE
    }

    /**
     * 0.55 alpha dims the header and tool bar; toolsEnabled disables their actions.
     */
    private fun setEditControlsEnabled(enabled: Boolean) {
        binding.layoutTop.alpha = if (enabled) 1f else 0.55f
        binding.layoutBottom.root.alpha = if (enabled) 1f else 0.55f
        toolsEnabled.value = enabled
    }

    private fun setupPlayerView() {
        binding.playerView.player = exoPlayer
        // RESIZE_MODE_FIT keeps the whole frame visible inside the player area.
        binding.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT

        binding.root.viewTreeObserver.addOnGlobalLayoutListener(viewportListener)
    }

    /**
     * Anchors the player above the highest visible tool panel, the one with the smallest top. With
     * no panel open it anchors above the bottom bar in portrait and drops the anchor in landscape.
     */
    private fun updateVideoViewport() {
        val visibleTool = listOf(binding.speedEditPanel, binding.layoutTrimVideo.root, binding.layoutBackgroundMusic.root)
            .filter { it.isVisible }
            .minByOrNull { it.top }
        val barrier = when {
            visibleTool != null -> visibleTool.id
            resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT -> R.id.layoutBottom
            else -> 0
        }
        val lp = binding.playerView.layoutParams as RelativeLayout.LayoutParams
        // Setting layout params requests another layout, which fires this listener again.
        // Returning when the rule already matches ends that cycle.
        if (lp.getRule(RelativeLayout.ABOVE) == barrier) return
        if (barrier == 0) lp.removeRule(RelativeLayout.ABOVE) else lp.addRule(RelativeLayout.ABOVE, barrier)
        binding.playerView.layoutParams = lp
    }

    private fun setListeners() {

        // Toggles between full volume and mute and swaps the icon to match.
        binding.playerView.rootView?.findViewById<ImageButton>(R.id.btnVolumeControl)?.setOnClickListener {
            exoPlayer.volume = if (exoPlayer.volume == 1f) 0f else 1f
            (it as ImageButton).setImageResource(if (exoPlayer.volume == 1f) R.drawable.ic_volume_on else R.drawable.ic_volume_off)
        }
        // STATE_READY also repeats after seeks and rebuffering. Ranges are only reset when they
        // are unset or past the new duration, so a user's selection survives.
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                super.onPlaybackStateChanged(playbackState)
                if (playbackState == Player.STATE_READY) {
                    videoDuration = exoPlayer.duration
                    editVideoViewModel.videoDurationMs = videoDuration
                    // Example: with a 10000 ms duration, a trimEndMs of -1 or 12000 resets to
                    // 0..10000, while 1000..5000 is kept.
                    if (trimEndMs <= 0L || trimEndMs > videoDuration) resetTrimPreviewRange()
                    if (cutoutEndTwoMs <= 0L || cutoutEndTwoMs > videoDuration) resetCutoutPreviewRanges()
                    editVideoViewModel.videoDuration = getDuration(videoDuration)
                    applyInitialTrim()
                }
            }
        })
        // Built here, since the ratio bar lives in the crop layout set up alongside the crop
        // listeners.
        setupCropRatios()
        binding.btnCancelSpeed.setOnClickListener {
            editVideoViewModel.previewSpeed = 1f
            updateMotionSpeedControls()
        }
        // At 1x there is nothing to render, so the click does nothing.
        binding.btnApplySpeed.setOnClickListener {
            val speed = editVideoViewModel.previewSpeed
            if (speed == 1.0f) return@setOnClickListener
            // The view model gets a factor of at least 1 and a direction. For example 0.5 becomes
            // magnitude 2 with SLOW_MOTION, and 1.5 stays 1.5 with FAST_MOTION.
            editVideoViewModel.motionSpeedMagnitude = if (speed < 1.0f) 1.0f / speed else speed
            speedDoneHeartbeat.stop()
            binding.speedEditPanel.visibility = View.GONE
            editVideoViewModel.execute(if (speed < 1.0f) FFmpegTypeAction.SLOW_MOTION else FFmpegTypeAction.FAST_MOTION)
        }
        // Any move of the crop window makes the Done button pulse.
        binding.layoutCropVideo.cropFrame.setOnCropWindowChangedListener { cropDonePulse = true }
        setupCropToolbar()
        // Starts mixing, then closes and resets the music panel right away; progress comes through
        // the processState observer.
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
        // Only drags by the user update the label and the view model. A progress of 80 becomes a
        // volume of 0.8.
        binding.layoutBackgroundMusic.seekVideoVolume.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!fromUser) return

                binding.layoutBackgroundMusic.txtVideoVolume.text =
                    "${getString(R.string.video_volume)}: $progress%"

                editVideoViewModel.videoVolume = progress / 100f
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // Same mapping for the music track: a progress of 10 gives 0.1.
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
        // True in landscape. It selects the 52 dp header and is passed as showResetLabel, which
        // picks the text label for the reset action.
        val needsPortraitTools = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Reads the same key as EXTRA_MERGE_CLIP; in merge mode the primary button reads Done
        // rather than Save.
        val mergeMode = intent.getBooleanExtra(MERGE_CLIP_EDITOR_EXTRA, false)
        val primaryLabelRes = if (mergeMode) R.string.done else R.string.save
        // The composition lives until the view tree's lifecycle is destroyed, not just until the
        // view detaches.
        binding.layoutTop.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        binding.layoutTop.setContent {
            SharedAndroidTheme(binding.layoutTop) {
                // Reading these states inside the content makes the header recompose when tools
                // are enabled or the speed changes.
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
                // Reset is offered only when no speed preview is pending, that is at exactly 1x.
                val canReset = enabled && speed == 1f
                MediaEditorHeader(
                    closeLabel = closeLabel,
                    undoLabel = undoLabel,
                    redoLabel = redoLabel,
                    saveLabel = primaryLabel,
                    closeIcon = closeIcon,
                    undoIcon = undoIcon,
                    redoIcon = redoIcon,
                    canUndo = enabled,
                    canRedo = enabled,
                    onClose = ::closeEditor,
                    onUndo = editVideoViewModel::undo,
                    onRedo = editVideoViewModel::redo,
                    onSave = ::performVideoSave,
                    canSave = enabled,
                    height = if (needsPortraitTools) 52.dp else 60.dp,
                    afterHistory = { compact -> setupEditorHeaderInner(needsPortraitTools, canReset, compact) },
                    beforeSave = { compact ->
                        val speedA11y = "Preview speed $formattedSpeed. Press Done to apply."
                        val decreaseSpeedLabel = stringResource(R.string.decrease_speed)
                        val increaseSpeedLabel = stringResource(R.string.increase_speed)
                        val minusIcon = painterResource(R.drawable.ic_minus)
                        val plusIcon = painterResource(R.drawable.ic_plus)
                        val canDecrease = enabled && speed > MOTION_SPEEDS.first()
                        val canIncrease = enabled && speed < MOTION_SPEEDS.last()
                        MediaEditorSpeedControls(
                            value = formattedSpeed,
                            description = speedA11y,
                            decreaseLabel = decreaseSpeedLabel,
                            increaseLabel = increaseSpeedLabel,
                            minusIcon = minusIcon,
                            plusIcon = plusIcon,
                            canDecrease = canDecrease,
                            canIncrease = canIncrease,
                            compact = compact,
                            onDecrease = { adjustMotionSpeed(-1) },
                            onIncrease = { adjustMotionSpeed(1) },
                        )
                    },
                )
            }
        }
    }

    /**
     * Only a RESULT_OK carrying "pip_result" is accepted; any other result leaves the edit
     * unchanged.
     */
    private fun handleCompositionResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            result.data?.getStringExtra("pip_result")?.let {
                editVideoViewModel.acceptComposition(it)
            }
        }
    }

    private fun closeEditor() = finish()

    @Composable
    private fun setupEditorHeaderInner(showResetLabel: Boolean, enabled: Boolean, compact: Boolean) {
        val resetLabel = stringResource(R.string.reset)
        // A fixed glyph replaces the text label when showResetLabel is false.
        val actionText = if (showResetLabel) resetLabel else "\u00d7"
        val size = (if (compact) 38 else 48).dp
        val viewModel = editVideoViewModel
        // Remembering the bound reference keeps one lambda instance across recompositions.
        val onReset = remember(viewModel) { viewModel::resetEdits }
        MediaEditorHeaderTextAction(resetLabel, actionText, size, enabled, onReset)
    }

    /**
     * Chooses which path to save. Merge mode passes inputPath on, and does nothing when it is
     * null. Otherwise an unedited created video is saved as is, an unedited source is refused with
     * a message, and an edited result is saved from pathEdited.
     */
    fun performVideoSave() {
        if (intent.getBooleanExtra("merge_clip_editor", false)) {
            val inputPath = editVideoViewModel.inputPath
            if (inputPath != null) {
                saveVideoChoice(inputPath)
                return
            }
        } else {
            var createdPath = intent.getStringExtra("created_photo_video_path")
            if (createdPath != null && intent.getBooleanExtra("created_photo_video", false)) {
                // Only accept a created video that lives inside the app's cache directory.
                val canonicalPath = File(createdPath).canonicalPath
                if (!canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
                    createdPath = null
                }
            } else {
                createdPath = null
            }
            // canSave false means no edit exists, so only the created cache file can be saved. For
            // an ordinary source the next check shows the hint instead.
            if (!editVideoViewModel.canSave() && createdPath != null) {
                saveVideoChoice(createdPath)
                return
            }
            if (!editVideoViewModel.canSave()) {
                showMessage(getString(R.string.edit_the_video_before_saving))
                return
            }
            // If canSave is true but no processed path has been posted yet, nothing happens.
            val pathEdited = editVideoViewModel.pathEdited.value
            if (pathEdited != null) {
                saveVideoChoice(pathEdited)
            }
        }
    }

    private fun setupEditorTools() {
        // Merge mode removes the merge tool and adds the delete tool after the music tool, so a
        // clip cannot start a nested merge.
        val tools = if (mergeClipEditor) {
            videoEditorTools
                .filter { it.id != R.id.btnMergeVideos }
                .withToolAfterMusic(
                    AndroidEditorTool(
                        MERGE_DELETE_TOOL_ID,
                        R.string.delete_video,
                        R.drawable.ic_delete
                    )
                )
        } else {
            videoEditorTools
        }

        // The strip is laid out vertically when its parent is a ScrollView. isEnabled disables the
        // delete tool unless the caller allowed deletion.
        binding.layoutBottom.videoEditorTools.mountEditorTools(
            tools = tools,
            vertical = binding.layoutBottom.videoEditorTools.parent is ScrollView,
            toolbarEnabled = { toolsEnabled.value },
            isEnabled = { id -> id != MERGE_DELETE_TOOL_ID || canDeleteClip },
            onClick = ::performVideoTool
        )
    }

    /**
     * Single dispatcher for tool ids, used by the tool bar and by openInitialTool. A tool with no
     * branch falls through to clicking the view with that id, if one exists.
     */
    fun performVideoTool(tool: Int) {
        if (!toolsEnabled.value) return
        when (tool) {
            // Finishing with RESULT_OK and the delete flag tells the merge caller to drop this
            // clip.
            MERGE_DELETE_TOOL_ID -> {
                if (mergeClipEditor && canDeleteClip) {
                    setResult(RESULT_OK, Intent().putExtra("merge_clip_delete", true))
                    finish()
                }
            }
            R.id.btnBackgroundMusic -> binding.layoutBackgroundMusic.root.visibility = View.VISIBLE
            // Cropping starts from the Wide ratio; the thumbnail request leads to
            // onCropBitmapReady, which shows the crop panel.
            R.id.btnCrop -> {
                applyVideoCropRatio(CropRatio.Wide)
                editVideoViewModel.getThumbnail()
            }
            R.id.btnFadeIn -> editVideoViewModel.execute(FFmpegTypeAction.FADE_IN)
            R.id.btnFadeInOut -> editVideoViewModel.execute(FFmpegTypeAction.FADE_IN_OUT)
            R.id.btnFadeOut -> editVideoViewModel.execute(FFmpegTypeAction.FADE_OUT)
            R.id.btnFlipHorizontal -> editVideoViewModel.execute(FFmpegTypeAction.FLIP_HORIZONTAL)
            R.id.btnFlipVertical -> editVideoViewModel.execute(FFmpegTypeAction.FLIP_VERTICAL)
            // The GIF export reuses MergeActivity with a one-item list and the export_gif flag.
            R.id.btnGif -> {
                val inputPath = editVideoViewModel.inputPath ?: return
                exoPlayer.pause()
                val gifIntent = Intent(this, MergeActivity::class.java)
                    .putStringArrayListExtra("MediaPathsKey", arrayListOf(inputPath))
                    .putExtra("export_gif", true)
                startActivity(gifIntent.putExtra("MediaNameKey", videoRaw?.nameRaw ?: "GIF"))
            }
            // Hands the current input to the merge screen and finishes, so the merge screen
            // replaces this editor.
            R.id.btnMergeVideos -> {
                if (mergeClipEditor) return
                val inputPath = editVideoViewModel.inputPath ?: return
                val merge = Intent(this, MergeActivity::class.java)
                merge.putExtra("MediaKey", inputPath)
                merge.putExtra("MediaNameKey", videoRaw?.nameRaw ?: videoRaw?.name)
                startActivity(merge)
                finish()
            }
            R.id.btnPip -> openComposition(videoOverlay = false)
            R.id.btnReverse -> editVideoViewModel.execute(FFmpegTypeAction.REVERSE)
            R.id.btnRotate -> editVideoViewModel.execute(FFmpegTypeAction.ROTATE)
            R.id.btnSilent -> editVideoViewModel.execute(FFmpegTypeAction.REMOVE_AUDIO)
            R.id.btnStopMotion -> editVideoViewModel.execute(FFmpegTypeAction.STOP_MOTION)
            // Text overlays go through compositionLauncher, so the result comes back through
            // handleCompositionResult.
            R.id.btnText -> {
                val inputPath = editVideoViewModel.inputPath ?: return
                exoPlayer.pause()
                compositionLauncher.launch(
                    Intent(this, TextCompositionActivity::class.java)
                        .putExtra("pip_base", inputPath)
                        .putExtra("pip_base_video", true)
                )
            }
            // Invalid ranges are reset before the panel opens; applyTrimPanelMode then seeks to
            // the range start, plays and starts the preview loop.
            R.id.btnTrim -> {
                resetTrimPreviewRangeIfNeeded()
                resetCutoutPreviewRangeIfNeeded()
                binding.layoutTrimVideo.root.visibility = View.VISIBLE
                applyTrimPanelMode(trimPanelMode)
                startTrimPreview()
            }
            R.id.btnVideoFilters -> {
                // Filters wait for the raw video; the sheet opens at the current playback
                // position.
                if (editVideoViewModel.rawVideoReady.value == true) {
                    val playing = exoPlayer.isPlaying
                    exoPlayer.pause()
                    VideoFilterSheet.show(this, editVideoViewModel, exoPlayer.currentPosition) {
                        // Resume only if playback was running before the sheet opened.
                        if (playing &&
                            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                            editVideoViewModel.processState.value != FFmpegProcessState.ON_START
                        ) {
                            exoPlayer.play()
                        }
                    }
                }
            }
            R.id.btnVideoPip -> openComposition(videoOverlay = true)
            else -> findViewById<View>(tool)?.performClick()
        }
    }

    /** Открыть [PipCompositionActivity] поверх текущего видео. */
    private fun openComposition(videoOverlay: Boolean) {
        // Without an input path no composition can start.
        val base = editVideoViewModel.inputPath ?: return
        exoPlayer.pause()
        val i = Intent(this, PipCompositionActivity::class.java)
            .putExtra("pip_base", base)
            .putExtra("pip_base_video", true)
            .putExtra("pip_overlay_video", videoOverlay)
            .putExtra("pip_overlay_mode", !videoOverlay)
        compositionLauncher.launch(i)
    }

    /**
     * Returns the music panel to its default state: hidden, no selection, 100 for the video and 10
     * for the music. These programmatic changes arrive with fromUser false, so the listeners leave
     * the volume labels and the view-model volumes unchanged.
     */
    private fun resetLayoutBackgroundMusic() {
        val layout = binding.layoutBackgroundMusic
        layout.root.visibility = View.GONE
        layout.btnProcessAddBackgroundMusic.visibility = View.GONE
        layout.txtAddBackgroundMusic.text =
            getString(R.string.add_background_music)
        layout.seekVideoVolume.progress = 100
        layout.seekBackgroundMusicVolume.progress = 10
    }

    private fun handlePickedAudio(uri: Uri) {
        // The picker yields null on cancel, which never gets here; otherwise the Uri is copied so
        // the view model receives a file path.
        val path = FileUtil.copyUriToTempFile(uri, baseContext)
        // The view model gets the temp copy's path; the label shows the document's display name.
        editVideoViewModel.setMusicPath(path)
        binding.layoutBackgroundMusic.txtAddBackgroundMusic.text = FileUtil.getFileName(uri, baseContext)
        binding.layoutBackgroundMusic.btnProcessAddBackgroundMusic.visibility = View.VISIBLE
    }

    private fun setupCropToolbar() {
        binding.layoutCropVideo.cropToolbar.apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                setupCropToolbarContent(this, this@VideoEditActivity)
            }
        }
    }

    /**
     * The actions are remembered per activity, so recomposition keeps the same lambdas.
     */
    @Composable
    private fun setupCropToolbarContent(
        composeView: ComposeView,
        activity: VideoEditActivity
    ) {
        SharedAndroidTheme(composeView) {
            EditorVideoPanelToolbar(
                closeLabel = stringResource(R.string.close),
                doneLabel = stringResource(R.string.done),
                closeIcon = painterResource(R.drawable.ic_close),
                onClose = remember(activity) {
                    {
                        // Closing discards the crop and resumes normal playback.
                        activity.hideCropLayout()
                        activity.exoPlayer.play()
                    }
                },
                onDone = remember(activity) {
                    {
                        // Done stops the texture preview before sending the crop rectangle from
                        // the frame to the view model.
                        activity.cropDonePulse = false
                        activity.stopCropPreview()
                        activity.editVideoViewModel.cropVideo(activity.binding.layoutCropVideo.cropFrame.cropRect)
                    }
                },
                pulseDone = activity.cropDonePulse,
                modifier = Modifier.fillMaxSize(),
            ) {
                EditorCropPlaybackButton(
                    playing = activity.cropPlaying,
                    onToggle = remember(activity) { { activity.toggleCropPreview() } },
                    playLabel = stringResource(R.string.play_crop),
                    adjustLabel = stringResource(R.string.adjust_crop),
                )
            }
        }
    }

    /**
     * Toggles a live crop preview: the player is moved from the PlayerView to the preview texture,
     * the crop frame and ratio bar are hidden, and playback starts.
     */
    private fun toggleCropPreview() {
        if (cropPlaying) {
            stopCropPreview()
            return
        }
        val lc = binding.layoutCropVideo
        // With no bounds for the current rectangle, the preview does not start.
        val bounds = editVideoViewModel.cropBounds(lc.cropFrame.cropRect) ?: return
        cropPlaying = true
        // The PlayerView is detached first, so the player renders only into the crop texture.
        binding.playerView.player = null
        lc.cropPreview.visibility = View.VISIBLE
        lc.cropFrame.visibility = View.INVISIBLE
        lc.cropPreview.showCrop(bounds, editVideoViewModel.cropVideoWidth, editVideoViewModel.cropVideoHeight)
        exoPlayer.setVideoTextureView(lc.cropPreview.texture)
        lc.cropLayoutBottom.visibility = View.INVISIBLE
        exoPlayer.play()
    }

    /**
     * Reverses toggleCropPreview: it pauses, clears the texture output and reattaches the
     * PlayerView. The early return lets ON_START, ERROR, onPause and hideCropLayout call it
     * freely.
     */
    private fun stopCropPreview() {
        if (!cropPlaying) return
        cropPlaying = false
        exoPlayer.pause()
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
        // Releases the frame bitmap; the next crop request loads a new one.
        binding.layoutCropVideo.cropFrame.setImageBitmap(null)
    }

    private fun setupCropRatios() {
        binding.layoutCropVideo.cropLayoutBottom.apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            setContent {
                SharedAndroidTheme(this) {
                    EditorCropRatios(
                        choices = CropRatio.video,
                        selected = selectedCropRatio.value,
                        onSelect = remember(this@VideoEditActivity) {
                            { ratio -> applyVideoCropRatio(ratio) }
                        },
                    )
                }
            }
        }
    }

    /**
     * Free clears the aspect lock; any other ratio locks the crop frame to width:height.
     */
    internal fun applyVideoCropRatio(ratio: CropRatio) {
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

    /**
     * Steps through MOTION_SPEEDS from the entry nearest the current speed. For example 1.1 is
     * nearest 1 at index 3, so +1 gives 1.25. The strict < keeps the lower index on a tie, and
     * coerceIn holds the step between 0.25 and 2.
     */
    private fun adjustMotionSpeed(direction: Int) {
        var nearestIndex = 0
        var nearestDiff = abs(MOTION_SPEEDS[0] - editVideoViewModel.previewSpeed)
        for (i in MOTION_SPEEDS.indices) {
            val diff = abs(MOTION_SPEEDS[i] - editVideoViewModel.previewSpeed)
            if (diff < nearestDiff) {
                nearestDiff = diff
                nearestIndex = i
            }
        }
        val nextIndex = (nearestIndex + direction).coerceIn(MOTION_SPEEDS.indices)
        editVideoViewModel.previewSpeed = MOTION_SPEEDS[nextIndex]
        updateMotionSpeedControls()
    }

    /**
     * The one place that pushes the preview speed to the player, panel, label, header and
     * heartbeat; every speed change goes through it.
     */
    private fun updateMotionSpeedControls() {
        val s = editVideoViewModel.previewSpeed
        exoPlayer.setPlaybackSpeed(s)
        // The apply panel shows only while the preview speed differs from 1x.
        binding.speedEditPanel.visibility = if (s == 1f) View.GONE else View.VISIBLE
        binding.txtSpeedPreview.text = "Speed preview · ${formatMotionSpeed(s)}"
        headerSpeed.value = s
        if (s == 1f) speedDoneHeartbeat.stop() else speedDoneHeartbeat.start()
    }

    /**
     * Two decimals, then trailing zeros and a bare point are removed: 0.5 becomes "0.50", then
     * "0.5x"; 1 becomes "1.00", then "1x"; 0.25 stays "0.25x".
     */
    private fun formatMotionSpeed(speed: Float): String {
        return String.format(Locale.US, "%.2f", speed).trimEnd('0').trimEnd('.') + "x"
    }

    private fun startTrimPreview() {
        // Removing the callback first keeps at most one runnable chain queued.
        trimPreviewHandler.removeCallbacks(trimPreviewRunnable)
        if (isTrimPreviewActive()) {
            trimPreviewHandler.post(trimPreviewRunnable)
        }
    }

    private fun stopTrimPreview() {
        trimPreviewHandler.removeCallbacks(trimPreviewRunnable)
    }

    /**
     * The panel must be visible and the duration known. In cutout mode both ranges must be
     * non-empty and ordered. For example 0..4000 with 6000..10000 is active, but dragging the
     * first end to 7000 makes it inactive.
     */
    private fun isTrimPreviewActive(): Boolean {
        if (binding.layoutTrimVideo.root.visibility != View.VISIBLE || videoDuration <= 0) {
            return false
        }
        return when (trimPanelMode) {
            TrimPanelMode.TRIM -> trimEndMs > trimStartMs
            TrimPanelMode.CUTOUT -> {
                cutoutEndOneMs > cutoutStartOneMs &&
                    cutoutEndTwoMs > cutoutStartTwoMs &&
                    cutoutEndOneMs <= cutoutStartTwoMs
            }
        }
    }

    /**
     * Runs the tool from the intent once. It waits until the raw video is ready and no processing
     * is under way, and is retried from PROCESSED and applyInitialTrim.
     */
    private fun openInitialTool() {
        val tool = intent.getIntExtra("initial_editor_tool", 0)
        if (initialToolOpened ||
            tool == 0 ||
            editVideoViewModel.rawVideoReady.value != true ||
            editVideoViewModel.processState.value == FFmpegProcessState.ON_START
        ) {
            return
        }
        initialToolOpened = true
        // Posting lets the current observer callback finish before the tool changes views.
        binding.root.post { performVideoTool(tool) }
    }

    /**
     * Needs both a known duration and a ready raw video, whichever arrives last triggers it. The
     * flag is set before the extras are checked, so a bad pair is not retried.
     */
    private fun applyInitialTrim() {
        if (initialTrimApplied ||
            videoDuration <= 0 ||
            editVideoViewModel.rawVideoReady.value != true
        ) {
            return
        }
        initialTrimApplied = true
        val startMs = intent.getLongExtra("trim_start_ms", -1L)
        val endMs = intent.getLongExtra("trim_end_ms", -1L)
        // Example with a 10000 ms duration: 1000..5000 is applied. -1..5000, 5000..5000 or
        // 1000..12000 is rejected, and the initial tool opens instead.
        if (startMs < 0 || endMs <= startMs || endMs > videoDuration) {
            openInitialTool()
            return
        }
        trimStartMs = startMs
        trimEndMs = endMs
        editVideoViewModel.startTimeMs = startMs
        editVideoViewModel.endTimeMs = endMs
        editVideoViewModel.trimDurationMs = endMs - startMs
        editVideoViewModel.startTime = startMs.getDuration()
        editVideoViewModel.endTime = endMs.getDuration()
        editVideoViewModel.trimDuration = (endMs - startMs).getDuration()
        // In merge mode the trim is applied at once without opening the panel.
        if (intent.getBooleanExtra("merge_clip_editor", false)) {
            editVideoViewModel.trimVideo()
            return
        }
        // Otherwise the panel opens in trim mode with Done pulsing, so the user confirms the
        // preset range.
        binding.layoutTrimVideo.root.visibility = View.VISIBLE
        applyTrimPanelMode(TrimPanelMode.TRIM)
        trimDonePulse = true
        startTrimPreview()
    }

    private fun resetTrimPreviewRangeIfNeeded() {
        // Reset when the range is empty or inverted, or when it extends past the current duration.
        if (trimEndMs <= trimStartMs || trimEndMs > videoDuration) {
            resetTrimPreviewRange()
        }
    }

    private fun resetTrimPreviewRange() {
        trimStartMs = 0L
        // With the duration unknown, the end becomes -1 and the stored trim duration clamps to 0.
        trimEndMs = videoDuration.takeIf { it > 0L } ?: -1L
        editVideoViewModel.startTimeMs = trimStartMs
        editVideoViewModel.endTimeMs = trimEndMs
        editVideoViewModel.trimDurationMs = (trimEndMs - trimStartMs).coerceAtLeast(0L)
    }

    /**
     * Example: 2500 ms of a 10000 ms video gives 0.25. Positions past the end clamp to 1.
     */
    private fun updateTrimProgress(positionMs: Long) {
        if (videoDuration <= 0) return
        filmstripProgress = (positionMs.toFloat() / videoDuration.toFloat())
            .coerceIn(0f, 1f)
    }

    /**
     * Any position before the start or at or after the end jumps back to the start, which loops
     * the range.
     */
    private fun updateTrimPreviewPosition() {
        val player = exoPlayer
        if (player.currentPosition < trimStartMs) {
            player.seekTo(trimStartMs)
        } else if (player.currentPosition >= trimEndMs) {
            player.seekTo(trimStartMs)
        }
    }

    /**
     * Keeps playback within the two cutout ranges. With 0..4000 and 6000..10000, a position of
     * 4100 jumps to 6000 and 10000 jumps back to 0; positions inside either range are left alone.
     */
    private fun updateCutoutPreviewPosition() {
        if (exoPlayer.currentPosition < cutoutStartOneMs) {
            exoPlayer.seekTo(cutoutStartOneMs)
            return
        }
        
        if (exoPlayer.currentPosition >= cutoutEndOneMs && exoPlayer.currentPosition < cutoutStartTwoMs) {
            exoPlayer.seekTo(cutoutStartTwoMs)
            return
        }
        
        if (exoPlayer.currentPosition >= cutoutEndTwoMs) {
            exoPlayer.seekTo(cutoutStartOneMs)
        }
    }

    /**
     * An end of zero or below means unset, and an end past the duration is stale; either case
     * reinitialises both ranges.
     */
    private fun resetCutoutPreviewRangeIfNeeded() {
        if (cutoutEndTwoMs <= 0L || cutoutEndTwoMs > videoDuration) {
            resetCutoutPreviewRanges()
        }
    }

    private fun resetCutoutPreviewRanges() {
        // While the duration is unknown every boundary but the first start is unset, and the view
        // model is not updated.
        if (videoDuration <= 0L) {
            cutoutStartOneMs = 0L
            cutoutEndOneMs = -1L
            cutoutStartTwoMs = -1L
            cutoutEndTwoMs = -1L
            return
        }

        // Initialize first segment at ~40%
        cutoutStartOneMs = 0L
        cutoutEndOneMs = (videoDuration * 0.4f).toLong()
        
        // Initialize second segment starting at ~60%
        cutoutStartTwoMs = (videoDuration * 0.6f).toLong()
        cutoutEndTwoMs = videoDuration
        
        // Example: 10000 ms gives 0..4000 and 6000..10000.
        updateCutoutViewModelTimes()
    }

    /**
     * Closing discards the selection: both range sets return to their defaults and the playhead
     * returns to zero.
     */
    fun closeTrimPanel() {
        closeTrimTimeSheet?.invoke()
        trimDonePulse = false
        stopTrimPreview()
        resetTrimPreviewRange()
        resetCutoutPreviewRanges()
        filmstripProgress = 0f
        binding.layoutTrimVideo.root.visibility = View.GONE
    }

    /**
     * The panel stays on screen until the ON_START observer hides it when processing begins.
     */
    fun applyTrimPanelSelection() {
        closeTrimTimeSheet?.invoke()
        trimDonePulse = false
        when (trimPanelMode) {
            TrimPanelMode.TRIM -> editVideoViewModel.trimVideo()
            TrimPanelMode.CUTOUT -> editVideoViewModel.cutoutVideo()
        }
    }

    /**
     * Hosts the selection rail. It reloads frames whenever the source or the measured size
     * changes, and its callbacks pause and resume the preview loop around drags.
     */
    private fun setupTrimFilmstrip() {
        binding.layoutTrimVideo.trimFilmstrip.apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            val color = Color(videoFilmstripPlayheadColor(context))
            setContent {
                SharedAndroidTheme(this) {
                    // Starts at zero until onSizeChanged reports the measured size, which restarts
                    // the effect.
                    var filmstripSize by remember { mutableStateOf(IntSize.Zero) }
                    val imageUri = filmstripUri
                    val filmstripPath = filmstripPath
                    // Keyed on the source only: a new file clears the frames, while a resize keeps
                    // the old ones until the reload replaces them.
                    val frames = remember(imageUri, filmstripPath) { mutableStateOf<List<androidx.compose.ui.graphics.ImageBitmap>>(emptyList()) }
                    androidx.compose.runtime.LaunchedEffect(imageUri, filmstripPath, filmstripSize) {
                        trimFilmstripEffect(
                            activity = this@VideoEditActivity,
                            imageUri = imageUri,
                            filmstripPath = filmstripPath,
                            filmstripSize = filmstripSize,
                            frames = frames
                        )
                    }
                    
                    val isCutout = trimPanelMode == TrimPanelMode.CUTOUT
                    
                    // Map boundaries for drawing
                    val boundaryMillis = if (isCutout) {
                        // Handle order matches the indices moveFilmstripHandle and
                        // currentTrimHandleValue use.
                        listOf(cutoutStartOneMs, cutoutEndOneMs, cutoutStartTwoMs, cutoutEndTwoMs)
                    } else {
                        listOf(trimStartMs, trimEndMs)
                    }
                    
                    // False while the duration is unknown or the last end is still -1. The rail
                    // then draws fixed positions that match the defaults of the range resets.
                    val hasBoundaries = videoDuration > 0 && boundaryMillis.last() > 0
                    val handles = if (hasBoundaries) {
                        // Example: 1000..5000 of 10000 ms gives handles at 0.1 and 0.5.
                        boundaryMillis.map { (it.toFloat() / videoDuration).coerceIn(0f, 1f) }
                    } else {
                        if(isCutout) listOf(0f, 0.4f, 0.6f, 1f) else listOf(0f, 1f)
                    }

                    EditorSelectionRail(
                        handles,
                        filmstripProgress,
                        stringResource(R.string.editor_video_timeline),
                        // No custom range for any handle
                        { null },
                        { _, _ -> },
                        ::seekFilmstrip,
                        Modifier
                            .fillMaxSize()
                            .onSizeChanged { filmstripSize = it },
                        frames.value,
                        FilmstripLiveControls(
                            // Handle drag started
                            {
                                // Dragging a handle stops the loop and pauses, so the loop cannot
                                // seek away from the frame being chosen.
                                stopTrimPreview()
                                exoPlayer.pause()
                            },
                            ::moveFilmstripHandle,
                            // Handle released
                            {
                                // On release, playback restarts from the first range start, but
                                // only if the new ranges are valid.
                                if (isTrimPreviewActive()) {
                                    exoPlayer.seekTo(if (isCutout) cutoutStartOneMs else trimStartMs)
                                    exoPlayer.play()
                                    startTrimPreview()
                                }
                            },
                            // Seek drag started
                            {
                                // Remembers whether to resume, then pauses for scrubbing.
                                resumeFilmstripPlayback = exoPlayer.isPlaying
                                stopTrimPreview()
                                exoPlayer.pause()
                                // Seek to exact frames while scrubbing.
                                exoPlayer.setSeekParameters(SeekParameters.EXACT)
                            },
                            // Seek drag ended
                            {
                                // Resumes only if the ranges are valid and playback had been
                                // running when the scrub began.
                                if (isTrimPreviewActive()) {
                                    if (resumeFilmstripPlayback) {
                                        exoPlayer.play()
                                    }
                                    startTrimPreview()
                                }
                            }
                        ),
                        color,
                        hasBoundaries
                    )
                }
            }
        }
    }

    /**
     * Decodes the filmstrip frames of the current source at the strip's size; a frame that cannot
     * be decoded is left out.
     */
    private suspend fun trimFilmstripEffect(
        activity: VideoEditActivity,
        imageUri: Uri?,
        filmstripPath: String?,
        filmstripSize: IntSize,
        frames: MutableState<List<ImageBitmap>>,
    ) {
        // The view-model context is not needed; the application context keeps the loader from
        // holding the activity.
        frames.value = loadVideoFilmstrip(
            activity.applicationContext,
            imageUri,
            filmstripPath,
            filmstripSize.width,
            filmstripSize.height,
        ).mapNotNull { it?.asImageBitmap() }
    }

    /**
     * Example: a fraction of 1.0 on 10000 ms seeks to 9999, so the target always stays one ms
     * before the end.
     */
    fun seekFilmstrip(fraction: Float) {
        if (videoDuration <= 0) return
        val ms = (fraction * videoDuration).toLong().coerceIn(0, videoDuration - 1)
        exoPlayer.seekTo(ms)
        updateTrimProgress(ms)
    }

    /**
     * Moves one handle to a fraction of the duration. The target may equal the duration, unlike
     * seekFilmstrip's.
     */
    fun moveFilmstripHandle(handle: Int, fraction: Float) {
        if (videoDuration <= 0) return
        val targetMs = (fraction * videoDuration).toLong().coerceIn(0, videoDuration)
        
        when (trimPanelMode) {
            TrimPanelMode.TRIM -> {
        val nextStart = if (handle == 0) targetMs else trimStartMs
        val nextEnd = if (handle == 1) targetMs else trimEndMs
                // Example on 10000 ms with the range 0..10000: dragging the end to 200 leaves 200
                // < 300, so the move is ignored. A 200 ms video requires the full 200 ms.
                if (nextEnd - nextStart < minOf(videoDuration, 300)) return // Minimum 300ms duration
                
        trimStartMs = nextStart
        trimEndMs = nextEnd
        updateTrimViewModelTimes()
        updateTrimLabels()
            }
            TrimPanelMode.CUTOUT -> {
                // Cutout handles are stored as dragged. Their order is judged later by
                // isTrimPreviewActive, which stops the preview while ranges overlap or invert.
                when (handle) {
                    0 -> cutoutStartOneMs = targetMs
                    1 -> cutoutEndOneMs = targetMs
                    2 -> cutoutStartTwoMs = targetMs
                    3 -> cutoutEndTwoMs = targetMs
                }
                
        updateCutoutViewModelTimes()
        updateCutoutLabels()
            }
        }
        
        // The player seeks to the dragged boundary, so the frame under the handle is shown.
        trimDonePulse = true
        updateTrimProgress(targetMs)
        exoPlayer.seekTo(targetMs)
    }

    /**
     * Mirrors the trim range into the view model as ms values and as formatted duration strings.
     */
    private fun updateTrimViewModelTimes() {

        editVideoViewModel.startTimeMs = trimStartMs

        editVideoViewModel.endTimeMs = trimEndMs

        editVideoViewModel.trimDurationMs = trimEndMs - trimStartMs

        editVideoViewModel.startTime = trimStartMs.getDuration()

        editVideoViewModel.endTime = trimEndMs.getDuration()

        editVideoViewModel.trimDuration = (trimEndMs - trimStartMs).getDuration()

    }

    /**
     * Sets up three Compose hosts in the trim panel: the toolbar with the boundary summary, the
     * cutout boundary picker and the trim/cutout tabs.
     */
    private fun setupTrimControls() {

        binding.apply {

            with(layoutTrimVideo) {

                trimToolbar.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)

                trimToolbar.setContent {

                    SharedAndroidTheme(trimToolbar) {

                        EditorVideoPanelToolbar(
                            closeLabel = stringResource(R.string.close),
                            doneLabel = stringResource(R.string.done),
                            closeIcon = painterResource(R.drawable.ic_close),
                            onClose = ::closeTrimPanel,
                            onDone = ::applyTrimPanelSelection,
                            pulseDone = trimDonePulse,
                            modifier = Modifier.fillMaxSize()
                        ) {
                            // In cutout mode the summary hides start and end and shows only the
                            // total duration.
                            val showBoundaries = trimPanelMode == TrimPanelMode.TRIM

                            EditorTrimBoundarySummary(
                                start = trimLabelRange.first.takeIf { showBoundaries },
                                end = trimLabelRange.second.takeIf { showBoundaries },
                                duration = trimLabelDuration,
                                durationLabel = stringResource(R.string.duration),
                                startLabel = stringResource(R.string.trim_start_time),
                                endLabel = stringResource(R.string.trim_end_time),
                                onStart = { showTrimTimePicker(true) },
                                onEnd = { showTrimTimePicker(false) },
                                modifier = Modifier.fillMaxSize()
                            )

                        }

                    }

                }

                cutoutTimes.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)

                cutoutTimes.setContent {

                    SharedAndroidTheme(cutoutTimes) {

                        // Even boundary indices are cutout starts, odd ones cutout ends.
                        EditorCutoutBoundaries(
                            times = cutoutLabelTimes,
                            onSelect = { index -> showTrimTimePicker(index % 2 == 0, index) }
                        )

                    }

                }

                toggleTrimMode.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)

                toggleTrimMode.setContent {

                    SharedAndroidTheme(toggleTrimMode) {

                        val trimModeTabs = listOf(
                            stringResource(R.string.trim),
                            stringResource(R.string.cutout)
                        )

                        // The selected tab is the mode ordinal, and a tap maps its index back
                        // through entries, so tab order must match the enum.
                        ConnectedChoiceTabs(
                            labels = trimModeTabs,
                            selectedIndex = trimPanelMode.ordinal,
                            onSelect = { index -> applyTrimPanelMode(TrimPanelMode.entries[index]) },
                            modifier = Modifier.fillMaxSize(),
                            outline = Color.White,
                            active = Color.White,
                            selectedColor = Color.White.copy(alpha = 0.18f),
                            onSelected = Color.White.copy(alpha = 0.48f),
                        )

                    }

                }

            }

        }

    }

    /**
     * Switches the panel mode and restarts the preview from the range start of the new mode.
     */
    private fun applyTrimPanelMode(mode: TrimPanelMode) {

        // An open time sheet belongs to the old mode, so it is dismissed first.
        closeTrimTimeSheet?.invoke()

        trimPanelMode = mode

        binding.layoutTrimVideo.cutoutTimes.visibility =
            if (mode == TrimPanelMode.CUTOUT) View.VISIBLE else View.GONE

        stopTrimPreview()

        when (mode) {

            TrimPanelMode.TRIM -> {

                updateTrimLabels()

                exoPlayer.seekTo(trimStartMs)

                updateTrimProgress(trimStartMs)

            }

            TrimPanelMode.CUTOUT -> {

                // Cutout ranges may still be unset when the panel first switches to cutout.
                resetCutoutPreviewRangeIfNeeded()

                updateCutoutLabels()

                exoPlayer.seekTo(cutoutStartOneMs)

                updateTrimProgress(cutoutStartOneMs)

            }

        }

        // Playback resumes even if it was paused; startTrimPreview then keeps it inside the range.
        exoPlayer.play()

        startTrimPreview()

    }

    /**
     * Opens a time sheet for one boundary. The trim pickers pass no cutoutIndex; the cutout picker
     * passes 0 to 3.
     */
    private fun showTrimTimePicker(isStart: Boolean, cutoutIndex: Int? = null) {
        // && binds tighter than ||: it returns when the duration is unknown, or when a trim picker
        // is asked for outside TRIM mode.
        if (videoDuration <= 0L || cutoutIndex == null && trimPanelMode != TrimPanelMode.TRIM) return
        closeTrimTimeSheet?.invoke()
        stopTrimPreview()
        val wasPlaying = exoPlayer.isPlaying
        exoPlayer.pause()
        // Smallest gap kept between the two handles of a range
        val maximumStartDuration = minOf(videoDuration, 300L)
        // The returned closer is stored so later mode, panel and lifecycle changes can dismiss the
        // sheet. Cutout titles count sections from 1, so index 3 gives "Section 2 end".
        closeTrimTimeSheet = TrimTimeSheet.show(
            activity = this,
            host = binding.layoutTrimVideo.trimFilmstripFrame,
            title = if (cutoutIndex == null) {
                getString(if (isStart) R.string.trim_start_time else R.string.trim_end_time)
            } else {
                "Section ${cutoutIndex / 2 + 1} ${if (isStart) "start" else "end"}"
            },
            tag = if (cutoutIndex == null) "trimTimeSheet" else "cutoutTimeSheet",
            current = { currentTrimHandleValue(cutoutIndex, isStart) },
            bounds = { trimHandleBounds(cutoutIndex, isStart, maximumStartDuration) },
            change = { timeMs ->
                if (cutoutIndex == null) {
                    // Each change mirrors into the view model and labels, seeks the player to the
                    // new value and makes Done pulse.
                    if (isStart) trimStartMs = timeMs else trimEndMs = timeMs
                    updateTrimViewModelTimes()
                    updateTrimLabels()
                } else {
                    when (cutoutIndex) {
                        0 -> cutoutStartOneMs = timeMs
                        1 -> cutoutEndOneMs = timeMs
                        2 -> cutoutStartTwoMs = timeMs
                        3 -> cutoutEndTwoMs = timeMs
                    }
                    updateCutoutViewModelTimes()
                    updateCutoutLabels()
                }
                updateTrimProgress(timeMs)
                exoPlayer.seekTo(timeMs)
                trimDonePulse = true
            },
            onClose = {
                closeTrimTimeSheet = null
                exoPlayer.seekTo(if (cutoutIndex == null) trimStartMs else cutoutStartOneMs)
                if (wasPlaying) exoPlayer.play()
                startTrimPreview()
            },
            previousLabel = "Previous keyframe",
            nextLabel = "Next keyframe",
            step = { currentMs, forward, minimumTimeMs, maximumTimeMs ->
                editVideoViewModel.keyframeStep(
                    currentMs,
                    forward,
                    minimumTimeMs,
                    maximumTimeMs,
                    videoDuration,
                )
            },
        )
    }

    /**
     * Example: 1000..5000 gives the duration label 4000 ms. An inverted range is clamped to zero.
     */
    private fun updateTrimLabels() {
        trimLabelRange = trimStartMs to trimEndMs
        trimLabelDuration = getDuration((trimEndMs - trimStartMs).coerceAtLeast(0L))
        binding.layoutTrimVideo.txtStartTime.text = getDuration(trimStartMs)
        binding.layoutTrimVideo.txtEndTime.text = getDuration(trimEndMs)
    }

    /**
     * The total is the sum of both range lengths: 0..4000 and 6000..10000 give 8000 ms. The start
     * and end labels show the outer boundaries.
     */
    private fun updateCutoutLabels() {
        cutoutLabelTimes = listOf(cutoutStartOneMs, cutoutEndOneMs, cutoutStartTwoMs, cutoutEndTwoMs)
        trimLabelDuration =
            getDuration(
                ((cutoutEndOneMs - cutoutStartOneMs).coerceAtLeast(0L) +
                        (cutoutEndTwoMs - cutoutStartTwoMs).coerceAtLeast(0L)),
            )
        binding.layoutTrimVideo.txtStartTime.text = getDuration(cutoutStartOneMs)
        binding.layoutTrimVideo.txtEndTime.text = getDuration(cutoutEndTwoMs)
    }

    private fun updateCutoutViewModelTimes() {
        editVideoViewModel.cutoutStartOneMs = cutoutStartOneMs
        editVideoViewModel.cutoutEndOneMs = cutoutEndOneMs
        editVideoViewModel.cutoutStartTwoMs = cutoutStartTwoMs
        editVideoViewModel.cutoutEndTwoMs = cutoutEndTwoMs
    }

    private fun getExtras() {
        // API 33 and later use the typed getParcelable overload.
        videoRaw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.extras?.getParcelable("MediaKey", MediaItemObj::class.java) else intent.extras?.getParcelable("MediaKey")
        // Without a parcelable, an ACTION_EDIT uri builds a minimal item with the mediaType value
        // 3 and a name derived from the uri.
        if (videoRaw == null && intent.action == Intent.ACTION_EDIT) {
            val uri = intent.data
            if (uri != null) {
                val stableId = ExternalDocumentMetadata.stableId(uri.toString())
                val name = ExternalDocumentMetadata.safeName(null, uri.lastPathSegment)
                videoRaw = MediaItemObj(stableId, uri, name, mediaType = 3)
            }
        }
    }

    /**
     * Also pauses here, so the player stays idle while the screen is stopped.
     */
    override fun onStop() {
        super.onStop()

        stopTrimPreview()
        exoPlayer.pause()
    }

    /**
     * Transient UI is dismissed before super.onPause: the time sheet, pulses, heartbeat and crop
     * preview. Then the preview loop and playback stop.
     */
    override fun onPause() {
        closeTrimTimeSheet?.invoke()
        cropDonePulse = false
        speedDoneHeartbeat.stop()
        stopCropPreview()
        trimDonePulse = false
        super.onPause()
        stopTrimPreview()
        exoPlayer.pause()
    }

    override fun onResume() {
        super.onResume()
        PlaybackControlsPrefs.apply(binding.playerView)
    }

    override fun onDestroy() {
        progressAd?.close()
        progressAd = null

        // The controller is closed only when the activity is really finishing, not on a
        // configuration change.
        if (isFinishing) overwriteController.close()
        speedDoneHeartbeat.stop()
        // Removes the stored listener instance added in setupPlayerView.
        binding.root.viewTreeObserver.removeOnGlobalLayoutListener(viewportListener)
        trimDonePulse = false
        super.onDestroy()
        stopTrimPreview()
        // The player is released last, after the preview loop is stopped, so no callback reaches a
        // released player.
        exoPlayer.release()
    }

    /**
     * Replaces the player's item and starts from the beginning of the first window.
     */
    private fun playVideo(mediaItem: MediaItem) {
        exoPlayer.apply {
            setMediaItem(mediaItem)
            // Autoplay is skipped while backgroundWork reports the screen as away.
            playWhenReady = !backgroundWork.isAway
            seekTo(0, 0L)
            prepare()
        }
    }

    /**
     * The list order matches the cutout handle indices.
     */
    private fun currentTrimHandleValue(cutoutIndex: Int?, isStart: Boolean): Long =
        when {
            cutoutIndex != null -> listOf(cutoutStartOneMs, cutoutEndOneMs, cutoutStartTwoMs, cutoutEndTwoMs)[cutoutIndex]
            isStart -> trimStartMs
            else -> trimEndMs
        }

    /**
     * For the trim range, the start may go from 0 to end minus the gap, and the end from start
     * plus the gap to the duration. Example: 1000..5000 with a 300 ms gap allows a start in
     * 0..4700 and an end in 1300..duration. Cutout limits come from CutoutTimeBounds.
     */
    private fun trimHandleBounds(cutoutIndex: Int?, isStart: Boolean, minimumVisibleDuration: Long): Pair<Long, Long> =
        if (cutoutIndex == null) {
            (if (isStart) 0L else trimStartMs + minimumVisibleDuration) to
                (if (isStart) trimEndMs - minimumVisibleDuration else videoDuration)
        } else {
            CutoutTimeBounds.bounds(
                longArrayOf(cutoutStartOneMs, cutoutEndOneMs, cutoutStartTwoMs, cutoutEndTwoMs),
                cutoutIndex,
                videoDuration,
                minimumVisibleDuration,
            )
        }
}
