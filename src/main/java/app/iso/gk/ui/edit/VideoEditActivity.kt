package app.iso.gk.ui.edit

import android.net.Uri
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.ExoPlayer

import app.iso.gk.databinding.ActivityVideoEditBinding
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.edit.video.DoneHeartbeat
import app.iso.gk.utils.DecoderResources
import app.iso.gk.utils.EditProgress
import app.iso.gk.utils.EditorBackgroundWork
import app.iso.gk.utils.showMessage
import app.iso.gk.utils.showProgress
import app.iso.gk.viewmodel.EditVideoViewModel
import app.iso.gk.viewmodel.SaveVideoViewModel
import app.obvoto.shared.editor.CropRatio

import kotlinx.coroutines.launch

class VideoEditActivity : ThemedActivity() {

    private enum class TrimPanelMode {
        TRIM,
        CUTOUT,
    }

    private var videoRaw: MediaItemObj? = null

    private val exoPlayer by lazy {
        DecoderResources.createPlayer(this@VideoEditActivity).apply {
            // Loops the single item so that preview playback never ends.
            repeatMode = ExoPlayer.REPEAT_MODE_ONE
        }
    }

    /**
     * Recomputes the video viewport on every layout pass of the tree it is attached to.
     */
    private val viewportListener = ViewTreeObserver.OnGlobalLayoutListener { updateVideoViewport() }

    private var resumeFilmstripPlayback: Boolean = false
    private var initialTrimApplied: Boolean = false

    private var progressAd: EditorProgressAd? = null

    private val editVideoViewModel: EditVideoViewModel by viewModels()
    private val saveVideoViewModel: SaveVideoViewModel by viewModels()
    /**
     * Lazy because layoutInflater needs the activity to be attached to its context first.
     */
    internal val binding by lazy { ActivityVideoEditBinding.inflate(layoutInflater) }

    /**
     * Starts at -1, which no real duration in milliseconds can be.
     */
    private var videoDuration by mutableLongStateOf(-1L)

    private var trimDonePulse by mutableStateOf(false)

    private val speedDoneHeartbeat by lazy { DoneHeartbeat(binding.btnApplySpeed) }

    private var initialToolOpened: Boolean = false

    private var cropDonePulse by mutableStateOf(false)
    private var cropPlaying by mutableStateOf(false)
    private var closeTrimTimeSheet: (() -> Unit)? = null

    private var filmstripUri by mutableStateOf<Uri?>(null)
    private var filmstripPath by mutableStateOf<String?>(null)
    private var filmstripProgress by mutableFloatStateOf(0f)

    private var trimStartMs by mutableLongStateOf(0L)
    private var trimEndMs by mutableLongStateOf(-1L)
    private var trimPanelMode by mutableStateOf(TrimPanelMode.TRIM)
    private var trimLabelDuration by mutableStateOf("")
    private var trimLabelRange by mutableStateOf(0L to 0L)
    /**
     * Four entries, one per bound of the two cutout start and end pairs below.
     */
    private var cutoutLabelTimes by mutableStateOf(List(4) { 0L })
    private var cutoutStartOneMs by mutableLongStateOf(0L)
    private var cutoutEndOneMs by mutableLongStateOf(-1L)
    private var cutoutStartTwoMs by mutableLongStateOf(-1L)
    private var cutoutEndTwoMs by mutableLongStateOf(-1L)
    /**
     * Bound to the main looper so the runnable touches the player and the Compose state on the
     * main thread.
     */
    private val trimPreviewHandler = Handler(Looper.getMainLooper())
    private val trimPreviewRunnable = object : Runnable {
        override fun run() {
            // Clamps the playhead to the trim range or the cutouts only while playing, but the
            // progress below is updated even while paused.
            if (!isTrimPreviewActive()) return
            if (exoPlayer.isPlaying) {
                when (trimPanelMode) {
                    TrimPanelMode.TRIM -> updateTrimPreviewPosition()
                    TrimPanelMode.CUTOUT -> updateCutoutPreviewPosition()
                }
            }
            updateTrimProgress(exoPlayer.currentPosition)
            // Reposts itself every 80 ms. The loop stops only when the check above returns early,
            // so it must be started again once preview becomes active.
            trimPreviewHandler.postDelayed(this, TRIM_PREVIEW_CHECK_INTERVAL_MS)
        }
    }

    private val saveLocation = EditorSaveLocation(this)

    internal val overwriteController = EditorOverwriteController(
        this,
        { updating ->
            binding.layoutProcessing.apply {
                if (updating) {
                    showProgress(this, EditProgress("Updating original…"))
                } else {
                    root.visibility = View.GONE
                }
            }
        },
        {
            (application as App).libraryViewModel.refreshMediaUris(listOf(videoRaw?.uri))
        },
    )

    private fun saveVideoChoice(path: String) {
        // Merge clip mode hands the path back before any save options are shown.
        if (intent.getBooleanExtra(EXTRA_MERGE_CLIP, false)) {
            returnMergeClip(path)
            return
        }

        EditorSaveOptions.show(
            this,
            {
                val videoUri = videoRaw?.uri
                // A video made in the editor has no original to overwrite, so only a copy may be
                // saved.
                if (videoUri == null || intent.getBooleanExtra(EXTRA_CREATED_VIDEO, false)) {
                    showMessage("This is a new video. Use Save a copy.")
                    return@show
                }
                val type = contentResolver.getType(videoUri)
                // A null type still proceeds; only a known type other than MP4 is refused.
                if (type != null && type != "video/mp4") {
                    showMessage("This video format cannot be overwritten. Save an MP4 copy instead.")
                    return@show
                }
                lifecycleScope.launch {
                    // Runs in lifecycleScope, so the overwrite is cancelled if the activity is
                    // destroyed.
                    with(overwriteController) { saveVideoChoiceCoroutine(path, videoUri) }
                }
            },
            {
                // Falls back to name when nameRaw is null; if both are null, the save gets a null
                // name.
                val originalName = videoRaw?.nameRaw ?: videoRaw?.name
                saveVideoViewModel.saveVideo(path, originalName, saveLocation.getPath())
            },
            saveLocation,
        )
    }

    private val headerSpeed = mutableStateOf(1f)
    private val toolsEnabled = mutableStateOf(true)

    companion object {
        private const val TRIM_PREVIEW_CHECK_INTERVAL_MS = 80L
        private val MOTION_SPEEDS = floatArrayOf(0.25f, 0.5f, 0.75f, 1f, 1.5f, 2f, 3f)
        const val EXTRA_TRIM_START_MS = "trim_start_ms"
        const val EXTRA_TRIM_END_MS = "trim_end_ms"
        const val EXTRA_CREATED_VIDEO = "created_photo_video"
        const val EXTRA_CREATED_PATH = "created_photo_video_path"
        const val EXTRA_INITIAL_TOOL = "initial_editor_tool"
        // Merge clip mode: the editor returns the clip's path instead of saving.
        const val EXTRA_MERGE_CLIP = "merge_clip_editor"
        const val EXTRA_CLIP_CAN_DELETE = "merge_clip_can_delete"
        const val RESULT_CLIP_PATH = "merge_clip_result"
        const val RESULT_CLIP_DELETE = "merge_clip_delete"
    }

    /**
     * Lazy because the activity has no intent while it is being constructed.
     */
    private val mergeClipEditor by lazy { intent.getBooleanExtra(EXTRA_MERGE_CLIP, false) }
    private val canDeleteClip by lazy { intent.getBooleanExtra(EXTRA_CLIP_CAN_DELETE, false) }
    private var backgroundWork: EditorBackgroundWork? = null

    /**
     * registerForActivityResult must run before the activity is STARTED; initialising these as
     * properties meets that.
     */
    private val compositionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleCompositionResult(result)
        }

    private val pickAudioLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> uri?.let(::handlePickedAudio) }

    private val selectedCropRatio = mutableStateOf(CropRatio.Wide)
}
