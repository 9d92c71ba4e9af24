package app.iso.gk.ui.edit

import android.content.Intent
import android.os.Build
import android.view.ViewTreeObserver
import androidx.media3.common.MediaItem
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.edit.video.TrimTimeSheet
import app.iso.gk.ui.viewer.ExternalDocumentMetadata
import app.iso.gk.utils.EditorBackgroundWork
import app.iso.gk.utils.PlaybackControlsPrefs
import app.iso.gk.utils.getDuration
import app.obvoto.shared.editor.CutoutTimeBounds

class VideoEditActivity : ThemedActivity() {

    private val viewportListener = ViewTreeObserver.OnGlobalLayoutListener {
        onViewportChanged()
    }

    private lateinit var backgroundWork: EditorBackgroundWork
    private var closeTrimTimeSheet: (() -> Unit)? = null
    private var progressAd: EditorProgressAd? = null

    private fun showTrimTimePicker(isStart: Boolean, cutoutIndex: Int? = null) {
        // Does nothing until the duration is known. A trim handle opens only in trim mode, while a
        // cutout handle opens in either mode.
        if (videoDuration <= 0L || cutoutIndex == null && trimPanelMode != TrimPanelMode.TRIM) return
        closeTrimTimeSheet?.invoke()
        stopTrimPreview()
        // Read before pausing so that dismissing the sheet can resume playback.
        val wasPlaying = exoPlayer.isPlaying
        exoPlayer.pause()
        // Smallest gap kept between the two handles of a range
        val maximumStartDuration = minOf(videoDuration, 300L)
        closeTrimTimeSheet = TrimTimeSheet.show(
            activity = this,
            anchor = binding.layoutTrimVideo.trimFilmstripFrame,
            theme = if (cutoutIndex == null) {
                getString(if (isStart) R.string.trim_start_time else R.string.trim_end_time)
            } else {
                "Section ${cutoutIndex / 2 + 1} ${if (isStart) "start" else "end"}"
            },
            tag = if (cutoutIndex == null) "trimTimeSheet" else "cutoutTimeSheet",
            currentMs = { currentTrimHandleValue(cutoutIndex, isStart) },
            boundsProvider = { trimHandleBounds(cutoutIndex, isStart, maximumStartDuration) },
            onValueChanged = { timeMs ->
                if (cutoutIndex == null) {
                    if (isStart) trimStartMs = timeMs else trimEndMs = timeMs
                    updateTrimViewModelTimes()
                    updateTrimLabels()
                } else {
                    // An index outside 0..3 changes nothing here, but currentTrimHandleValue
                    // throws for it, so callers pass 0..3.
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
            onDismiss = {
                closeTrimTimeSheet = null
                exoPlayer.seekTo(if (cutoutIndex == null) trimStartMs else cutoutStartOneMs)
                if (wasPlaying) exoPlayer.play()
                startTrimPreview()
            },
            previousKeyFrameLabel = "Previous keyframe",
            nextKeyFrameLabel = "Next keyframe",
            keyFrameProvider = { currentMs, forward, minimumTimeMs, maximumTimeMs ->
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

    private fun updateTrimLabels() {
        trimLabelRange = trimStartMs to trimEndMs
        // Clamped so that crossed handles show zero rather than a negative length, e.g. start 5000
        // and end 3000 show 0.
        trimLabelDuration = getDuration((trimEndMs - trimStartMs).coerceAtLeast(0L))
        binding.layoutTrimVideo.txtStartTime.text = getDuration(trimStartMs)
        binding.layoutTrimVideo.txtEndTime.text = getDuration(trimEndMs)
    }

    private fun updateCutoutLabels() {
        cutoutLabelTimes = listOf(cutoutStartOneMs, cutoutEndOneMs, cutoutStartTwoMs, cutoutEndTwoMs)
        // Total kept time is the sum of both sections, each clamped at zero, e.g. 1000–4000 plus
        // 6000–8000 gives 5000.
        trimLabelDuration =
            getDuration(
                ((cutoutEndOneMs - cutoutStartOneMs).coerceAtLeast(0L) +
                        (cutoutEndTwoMs - cutoutStartTwoMs).coerceAtLeast(0L)),
            )
        // The start label shows the first section's start and the end label shows the second
        // section's end.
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
        // API 33 added the typed getParcelable overload. Older releases only have the untyped
        // call.
        videoRaw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.extras?.getParcelable("MediaKey", MediaItemObj::class.java) else intent.extras?.getParcelable("MediaKey")
        // Without the extra, an ACTION_EDIT intent supplies the video as its data URI.
        if (videoRaw == null && intent.action == Intent.ACTION_EDIT) {
            val uri = intent.data
            if (uri != null) {
                val stableId = ExternalDocumentMetadata.stableId(uri.toString())
                val name = ExternalDocumentMetadata.safeName(null, uri.lastPathSegment)
                videoRaw = MediaItemObj(stableId, uri, name, mediaType = 3)
            }
        }
    }

    override fun onStop() {
        super.onStop()

        stopTrimPreview()
        exoPlayer.pause()
    }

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

        // Only on a real finish, so a recreate such as rotation keeps the controller open.
        if (isFinishing) overwriteController.close()
        speedDoneHeartbeat.stop()
        // The listener holds the activity, so it is removed before the view tree outlives it.
        binding.root.viewTreeObserver.removeOnGlobalLayoutListener(viewportListener)
        trimDonePulse = false
        super.onDestroy()
        stopTrimPreview()
        exoPlayer.release()
    }

    private fun playVideo(mediaItem: MediaItem) {
        exoPlayer.apply {
            setMediaItem(mediaItem)
            // Playback starts on prepare only when the background work does not report the app as
            // away.
            playWhenReady = !backgroundWork.isAway()
            seekTo(0, 0L)
            prepare()
        }
    }

    private enum class TrimPanelMode { TRIM, CUTOUT }

    private var videoRaw: MediaItemObj? = null

    internal val overwriteController: EditorOverwriteController

    private fun currentTrimHandleValue(cutoutIndex: Int?, isStart: Boolean): Long =
        when {
            cutoutIndex != null -> listOf(cutoutStartOneMs, cutoutEndOneMs, cutoutStartTwoMs, cutoutEndTwoMs)[cutoutIndex]
            isStart -> trimStartMs
            else -> trimEndMs
        }

    /**
     * Start stays in [0, end − gap] and end in [start + gap, duration]. With a duration of 10000,
     * gap 300, start 2000 and end 8000, start may range over 0..7700 and end over 2300..10000.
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

    companion object
}
