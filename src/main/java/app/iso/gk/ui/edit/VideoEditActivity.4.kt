package app.iso.gk.ui.edit

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ScrollView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.edit.video.VideoFilterSheet
import app.iso.gk.utils.FFmpegProcessState
import app.iso.gk.utils.FFmpegTypeAction
import app.iso.gk.utils.FileUtil
import app.iso.gk.utils.showMessage
import app.obvoto.shared.editor.CropRatio
import app.obvoto.shared.screens.MediaEditorHeaderTextAction
import java.io.File

class VideoEditActivity : ThemedActivity() {

    // ===== Edit state =====

    private var videoRaw: MediaItemObj? = null

    private val toolsEnabled: MutableState<Boolean> = mutableStateOf(true)

    private val mergeClipEditor by lazy {
        // Lazy, because the intent is not available while property initializers run at
        // construction.
        intent.getBooleanExtra("merge_clip_editor", false)
    }

    private val canDeleteClip by lazy {
        intent.getBooleanExtra("merge_clip_can_delete", false)
    }

    /**
     * Registered as a property so it happens before the activity is STARTED, which
     * registerForActivityResult requires.
     */
    private val compositionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            // A cancelled result or one without pip_result leaves the current edit unchanged.
            result.data?.getStringExtra("pip_result")?.let {
                editVideoViewModel.acceptComposition(it)
            }
        }
    }

    @Composable
    private fun setupEditorHeaderInner(showResetLabel: Boolean, enabled: Boolean, compact: Boolean) {
        val resetLabel = stringResource(R.string.reset)
        val actionText = if (showResetLabel) resetLabel else "\u00d7"
        val size = (if (compact) 38 else 48).dp
        val viewModel = editVideoViewModel
        // Keyed on viewModel so the same callback instance survives recomposition.
        val onReset = remember(viewModel) { viewModel::resetEdits }
        MediaEditorHeaderTextAction(resetLabel, actionText, size, enabled, onReset)
    }

    fun performVideoSave() {
        // In merge-clip mode the current input is saved even if unedited; a null inputPath falls
        // through and nothing is saved.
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
                // The separator is appended so a sibling such as a directory whose name merely
                // starts with the cache directory's name does not pass the prefix test, and
                // canonicalPath resolves ".." and symlinks before the check.
                if (!canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
                    createdPath = null
                }
            } else {
                createdPath = null
            }
            // With no pending edits, an accepted created video is saved as it stands instead of
            // showing the "edit before saving" message.
            if (!editVideoViewModel.canSave() && createdPath != null) {
                saveVideoChoice(createdPath)
                return
            }
            if (!editVideoViewModel.canSave()) {
                showMessage(getString(R.string.edit_the_video_before_saving))
                return
            }
            // A null edited path saves nothing and shows no message.
            val pathEdited = editVideoViewModel.pathEdited.value
            if (pathEdited != null) {
                saveVideoChoice(pathEdited)
            }
        }
    }

    private fun setupEditorTools() {
        val tools = if (mergeClipEditor) {
            // In merge-clip mode the merge button is removed, matching the early return in
            // btnMergeVideos, and a delete tool is added.
            getVideoEditorTools()
                .filter { it.id != R.id.btnMergeVideos }
                .withToolAfterMusic(
                    AndroidEditorTool(
                        MERGE_DELETE_TOOL_ID,
                        R.string.delete_video,
                        R.drawable.ic_delete
                    )
                )
        } else {
            getVideoEditorTools()
        }

        binding.layoutBottom.videoEditorTools.mountEditorTools(
            tools = tools,
            insideScrollView = binding.layoutBottom.videoEditorTools.parent is ScrollView,
            toolsEnabled = { toolsEnabled.value },
            isToolEnabled = { id -> id != MERGE_DELETE_TOOL_ID || canDeleteClip },
            onToolClick = ::performVideoTool
        )
    }

    fun performVideoTool(tool: Int) {
        if (!toolsEnabled.value) return
        when (tool) {
            MERGE_DELETE_TOOL_ID -> {
                // Re-checked because performVideoTool is public and can be called without the
                // enabled filter applied by the tool strip.
                if (mergeClipEditor && canDeleteClip) {
                    // The caller reads merge_clip_delete from this result to drop the clip; no
                    // save happens.
                    setResult(RESULT_OK, Intent().putExtra("merge_clip_delete", true))
                    finish()
                }
            }
            R.id.btnBackgroundMusic -> binding.layoutBackgroundMusic.root.visibility = View.VISIBLE
            R.id.btnCrop -> {
                applyVideoCropRatio(CropRatio.Wide)
                editVideoViewModel.getThumbnail()
            }
            R.id.btnFadeIn -> editVideoViewModel.execute(FFmpegTypeAction.FADE_IN)
            R.id.btnFadeInOut -> editVideoViewModel.execute(FFmpegTypeAction.FADE_IN_OUT)
            R.id.btnFadeOut -> editVideoViewModel.execute(FFmpegTypeAction.FADE_OUT)
            R.id.btnFlipHorizontal -> editVideoViewModel.execute(FFmpegTypeAction.FLIP_HORIZONTAL)
            R.id.btnFlipVertical -> editVideoViewModel.execute(FFmpegTypeAction.FLIP_VERTICAL)
            R.id.btnGif -> {
                val inputPath = editVideoViewModel.inputPath ?: return
                exoPlayer.pause()
                val gifIntent = Intent(this, MergeActivity::class.java)
                    .putStringArrayListExtra("MediaPathsKey", arrayListOf(inputPath))
                    .putExtra("export_gif", true)
                // Falls back to "GIF" when no raw name is known.
                startActivity(gifIntent.putExtra("MediaNameKey", videoRaw?.nameRaw ?: "GIF"))
            }
            R.id.btnMergeVideos -> {
                if (mergeClipEditor) return
                val inputPath = editVideoViewModel.inputPath ?: return
                val merge = Intent(this, MergeActivity::class.java)
                merge.putExtra("MediaKey", inputPath)
                merge.putExtra("MediaNameKey", videoRaw?.nameRaw ?: videoRaw?.name)
                startActivity(merge)
                // This editor closes, so going back from MergeActivity skips it.
                finish()
            }
            R.id.btnPip -> openComposition(videoOverlay = false)
            R.id.btnReverse -> editVideoViewModel.execute(FFmpegTypeAction.REVERSE)
            R.id.btnRotate -> editVideoViewModel.execute(FFmpegTypeAction.ROTATE)
            R.id.btnSilent -> editVideoViewModel.execute(FFmpegTypeAction.REMOVE_AUDIO)
            R.id.btnStopMotion -> editVideoViewModel.execute(FFmpegTypeAction.STOP_MOTION)
            R.id.btnText -> {
                val inputPath = editVideoViewModel.inputPath ?: return
                exoPlayer.pause()
                compositionLauncher.launch(
                    Intent(this, TextCompositionActivity::class.java)
                        .putExtra("pip_base", inputPath)
                        .putExtra("pip_base_video", true)
                )
            }
            R.id.btnTrim -> {
                resetTrimPreviewRangeIfNeeded()
                resetCutoutPreviewRangeIfNeeded()
                binding.layoutTrimVideo.root.visibility = View.VISIBLE
                applyTrimPanelMode(trimPanelMode)
                startTrimPreview()
            }
            R.id.btnVideoFilters -> {
                if (editVideoViewModel.rawVideoReady.value == true) {
                    val playing = exoPlayer.isPlaying
                    exoPlayer.pause()
                    // Playing state is captured before pausing; the sheet callback resumes only if
                    // it was playing, the activity is still resumed and no FFmpeg run has just
                    // started.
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
        val base = editVideoViewModel.inputPath ?: return
        exoPlayer.pause()
        val i = Intent(this, PipCompositionActivity::class.java)
            .putExtra("pip_base", base)
            .putExtra("pip_base_video", true)
            .putExtra("pip_overlay_video", videoOverlay)
            .putExtra("pip_overlay_mode", !videoOverlay)
        compositionLauncher.launch(i)
    }

    private fun resetLayoutBackgroundMusic() {
        val layout = binding.layoutBackgroundMusic
        layout.root.visibility = View.GONE
        layout.btnProcessAddBackgroundMusic.visibility = View.GONE
        layout.txtAddBackgroundMusic.text =
            getString(R.string.add_background_music)
        // Restores the default mix of video 100 and music 10 for the next track.
        layout.seekVideoVolume.progress = 100
        layout.seekBackgroundMusicVolume.progress = 10
    }

    private val pickAudioLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            // GetContent yields null on cancel; otherwise the Uri is copied so the view model
            // receives a file path.
            val path = FileUtil.copyUriToTempFile(it, baseContext)
            editVideoViewModel.setMusicPath(path)
            binding.layoutBackgroundMusic.txtAddBackgroundMusic.text = FileUtil.getFileName(it, baseContext)
            binding.layoutBackgroundMusic.btnProcessAddBackgroundMusic.visibility = View.VISIBLE
        }
    }

    private fun setupCropToolbar() {
        binding.layoutCropVideo.cropToolbar.apply {
            // Composition is released with the view tree's lifecycle rather than on window detach.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                setupCropToolbarLambda0(this, this@VideoEditActivity)
            }
        }
    }

    companion object {
        /**
         * Android resource ids are positive, so -1 cannot collide with any R.id tool handled
         * below.
         */
        private const val MERGE_DELETE_TOOL_ID = -1
    }
}
