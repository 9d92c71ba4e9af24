package app.iso.gk.ui.edit

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import app.iso.gk.R
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.viewer.AdPlacement
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.EditProgress
import app.iso.gk.utils.EditorBackgroundWork
import app.iso.gk.utils.FFmpegProcessState
import app.iso.gk.utils.getDuration
import app.iso.gk.utils.showMessage
import app.iso.gk.utils.showProgress
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoEditActivity : ThemedActivity() {
	companion object {
		private const val EXTRA_CREATED_PHOTO_VIDEO = "created_photo_video"
		private const val EXTRA_CREATED_PHOTO_VIDEO_PATH = "created_photo_video_path"
		const val RESULT_MERGE_CLIP_PATH = "merge_clip_result"
	}

	private lateinit var backgroundWork: EditorBackgroundWork
	private lateinit var progressAd: EditorProgressAd

	private var videoRaw: MediaItemObj? = null

	private fun returnMergeClip(outputPath: String) {
		showProgress(binding.layoutProcessing, EditProgress("Returning edited clip…"))
		lifecycleScope.launch {
			try {
				val output = withContext(Dispatchers.IO) {
					exportEditedClip(this@VideoEditActivity, outputPath)
				}
				setResult(RESULT_OK, Intent().putExtra(RESULT_MERGE_CLIP_PATH, output.path))
				backgroundWork.whenVisible { finish() }
			} catch (e: Exception) {
				backgroundWork.failure()
				// Failure is reported even on cancellation, but cancellation is then rethrown so
				// the coroutine still ends as cancelled; the finally block hides the overlay in
				// every case.
				if (e is CancellationException) throw e
				showMessage("Could not return the edited clip. Please try again.")
			} finally {
				binding.layoutProcessing.root.visibility = View.GONE
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(binding.root)
		backgroundWork = EditorBackgroundWork(
			this,
			{ binding.layoutProcessing.root.visibility == View.VISIBLE },
			{ binding.layoutProcessing.txtStage.text.toString() },
			{ binding.layoutProcessing.progressExport.let { if (it.isIndeterminate) null else it.progress } }
		)
		binding.playerView.findViewById<View>(R.id.playerControlsBackground)?.setBackgroundColor(Color.TRANSPARENT)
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

		videoRaw?.uri?.let { videoUri ->
			editVideoViewModel.sourceFilePath = videoRaw?.let { item ->
				val createdPath = intent.getStringExtra(EXTRA_CREATED_PHOTO_VIDEO_PATH)
				when {
					createdPath != null &&
						intent.getBooleanExtra(EXTRA_CREATED_PHOTO_VIDEO, false) &&
						File(createdPath).canonicalPath.startsWith(cacheDir.canonicalPath + File.separator) -> createdPath
					else -> item.folderPath?.let { folder -> File(folder, item.nameRaw ?: "").absolutePath }
				}
			}
			editVideoViewModel.videoUri = videoUri
			setFilmstripUri(videoUri)
			// A missing duration gives empty labels rather than a placeholder.
			val duration = videoRaw?.duration?.getDuration().orEmpty()
			binding.layoutTrimVideo.run {
				setTrimLabelDuration(duration)
				txtEndTime.text = duration
			}
			playVideo(MediaItem.fromUri(videoUri))
		}
	}

	private fun setObservers() {
		editVideoViewModel.progress.observe(backgroundWork) { progressValue ->
			if (editVideoViewModel.processState.value == FFmpegProcessState.ON_START) {
				showProgress(binding.layoutProcessing, progressValue)
			}
		}
		editVideoViewModel.rawVideoReady.observe(backgroundWork) { ready ->
			setEditControlsEnabled(ready)
			if (ready) applyInitialTrim()
			binding.layoutProcessing.root.visibility = if (ready) View.GONE else View.VISIBLE
			if (!ready) {
				showProgress(binding.layoutProcessing, EditProgress("Preparing video…"))
				binding.layoutTrimVideo.root.visibility = View.GONE
				binding.layoutCropVideo.root.visibility = View.GONE
			}
		}
		editVideoViewModel.processState.observe(backgroundWork) { state ->
			when (state) {
				FFmpegProcessState.ON_START -> {
					// If no progress has been emitted yet, a generic message fills the overlay.
					showProgress(binding.layoutProcessing, editVideoViewModel.progress.value ?: EditProgress("Preparing video edit…"))
					stopCropPreview()
					setCropDonePulse(false)
					stopTrimPreview()
					exoPlayer.pause()
					binding.layoutProcessing.root.visibility = View.VISIBLE
					binding.layoutTrimVideo.root.visibility = View.GONE
				}
				FFmpegProcessState.PROCESSED -> {
					openInitialTool()
					hideCropLayout()
					// Save progress uses the same overlay, so it stays visible while a save is
					// running.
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
				// No state has been posted yet.
				null -> Unit
			}
		}
		editVideoViewModel.pathEdited.observe(backgroundWork) { processedPath ->
			editVideoViewModel.previewSpeed = 1f
			updateMotionSpeedControls()
			resetTrimPreviewRange()
			resetCutoutPreviewRanges()
			binding.layoutProcessing.root.visibility = View.GONE
			setFilmstripPath(processedPath)
			playVideo(MediaItem.fromUri(processedPath))
			// Saving runs only when consumeAutoSave returns true. The name falls back from nameRaw
			// to name.
			if (backgroundWork.consumeAutoSave()) saveVideoViewModel.saveVideo(
				processedPath,
				videoRaw?.nameRaw ?: videoRaw?.name
			)
		}
		saveVideoViewModel.progress.observe(backgroundWork) { value ->
			showProgress(binding.layoutProcessing, value)
		}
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
		// Unlike the other observers, this one uses the activity as its lifecycle owner.
		editVideoViewModel.thumbnail.observe(this) { bitmap ->
			handleThumbnail(this, bitmap)
		}
	}

}
