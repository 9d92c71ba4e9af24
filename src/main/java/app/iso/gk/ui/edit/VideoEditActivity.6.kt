package app.iso.gk.ui.edit

import android.view.View
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.media3.exoplayer.SeekParameters
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.edit.video.videoFilmstripPlayheadColor
import app.obvoto.shared.editor.EditorSelectionRail
import app.obvoto.shared.editor.FilmstripLiveControls

class VideoEditActivity : ThemedActivity() {

    companion object

    // Trim / cutout preview state
    private enum class TrimPanelMode { TRIM, CUTOUT }
    private var closeTrimTimeSheet: (() -> Unit)? = null

    private var resumeFilmstripPlayback = false
    // ── Trim UI ──────────────────────────────────────────────────────────────
    private fun updateCutoutPreviewPosition() {
        // Playback is held inside the two kept segments. A position before the first segment jumps
        // to its start.
        if (exoPlayer.currentPosition < cutoutStartOneMs) {
            exoPlayer.seekTo(cutoutStartOneMs)
            return
        }
        
        // A position in the gap between the segments skips ahead to the second segment.
        if (exoPlayer.currentPosition >= cutoutEndOneMs && exoPlayer.currentPosition < cutoutStartTwoMs) {
            exoPlayer.seekTo(cutoutStartTwoMs)
            return
        }
        
        // A position past the second segment loops back to the first, so the preview repeats.
        if (exoPlayer.currentPosition >= cutoutEndTwoMs) {
            exoPlayer.seekTo(cutoutStartOneMs)
        }
    }

    private fun resetCutoutPreviewRangeIfNeeded() {
        // The second end is recomputed when it is unset (-1 or 0) or beyond the current duration.
        if (cutoutEndTwoMs <= 0L || cutoutEndTwoMs > videoDuration) {
            resetCutoutPreviewRanges()
        }
    }

    private fun resetCutoutPreviewRanges() {
        if (videoDuration <= 0L) {
            cutoutStartOneMs = 0L
            // An end of -1 leaves hasBoundaries false in the filmstrip, which then shows the
            // default handle fractions.
            cutoutEndOneMs = -1L
            cutoutStartTwoMs = -1L
            cutoutEndTwoMs = -1L
            return
        }

        // Initialize first segment at ~40%
        cutoutStartOneMs = 0L
        // For 10000 ms this gives 0–4000 and 6000–10000.
        cutoutEndOneMs = (videoDuration * 0.4f).toLong()
        
        // Initialize second segment starting at ~60%
        cutoutStartTwoMs = (videoDuration * 0.6f).toLong()
        cutoutEndTwoMs = videoDuration
        
        updateCutoutViewModelTimes()
    }

    fun closeTrimPanel() {
        closeTrimTimeSheet?.invoke()
        setTrimDonePulse(false)
        // The preview stops before the ranges are reset, so it cannot seek using the old bounds.
        stopTrimPreview()
        resetTrimPreviewRange()
        resetCutoutPreviewRanges()
        filmstripProgress = 0f
        binding.layoutTrimVideo.root.visibility = View.GONE
    }

    fun applyTrimPanelSelection() {
        closeTrimTimeSheet?.invoke()
        setTrimDonePulse(false)
        when (trimPanelMode) {
            TrimPanelMode.TRIM -> editVideoViewModel.trimVideo()
            TrimPanelMode.CUTOUT -> editVideoViewModel.cutoutVideo()
        }
    }

    private fun setupTrimFilmstrip() {
        binding.layoutTrimVideo.trimFilmstrip.apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            val color = Color(videoFilmstripPlayheadColor(context))
            setContent {
                SharedAndroidTheme(this) {
                    var filmstripSize by remember { mutableStateOf(IntSize.Zero) }
                    val imageUri = filmstripUri
                    val filmstripPath = filmstripPath
                    // The frame list is recreated, and so emptied, whenever the image source
                    // changes.
                    val frames = remember(imageUri, filmstripPath) { mutableStateOf<List<androidx.compose.ui.graphics.ImageBitmap>>(emptyList()) }
                    // This also reruns on resize, because the filmstrip starts at IntSize.Zero
                    // before layout.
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
                        listOf(cutoutStartOneMs, cutoutEndOneMs, cutoutStartTwoMs, cutoutEndTwoMs)
                    } else {
                        listOf(trimStartMs, trimEndMs)
                    }
                    
                    // When the last boundary is not positive, the ranges are treated as unset.
                    val hasBoundaries = videoDuration > 0 && boundaryMillis.last() > 0
                    val handles = if (hasBoundaries) {
                        // Handles are fractions of the duration, clamped to 0..1.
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
                                stopTrimPreview()
                                exoPlayer.pause()
                            },
                            ::moveFilmstripHandle,
                            // Handle released
                            {
                                if (isTrimPreviewActive()) {
                                    // The preview restarts from the start of the first kept range,
                                    // not from the released handle.
                                    exoPlayer.seekTo(if (isCutout) cutoutStartOneMs else trimStartMs)
                                    exoPlayer.play()
                                    startTrimPreview()
                                }
                            },
                            // Seek drag started
                            {
                                // The playing state is recorded before pausing so that seek-drag
                                // end can resume playback.
                                resumeFilmstripPlayback = exoPlayer.isPlaying
                                stopTrimPreview()
                                exoPlayer.pause()
                                // Seek to exact frames while scrubbing.
                                exoPlayer.setSeekParameters(SeekParameters.EXACT)
                            },
                            // Seek drag ended
                            {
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


    fun seekFilmstrip(fraction: Float) {
        if (videoDuration <= 0) return
        // The seek is kept one millisecond short of the end. For 10000 ms, a fraction of 1.0 seeks
        // to 9999.
        val ms = (fraction * videoDuration).toLong().coerceIn(0, videoDuration - 1)
        exoPlayer.seekTo(ms)
        updateTrimProgress(ms)
    }

    fun moveFilmstripHandle(handle: Int, fraction: Float) {
        if (videoDuration <= 0) return
        val targetMs = (fraction * videoDuration).toLong().coerceIn(0, videoDuration)
        
        when (trimPanelMode) {
            TrimPanelMode.TRIM -> {
        val nextStart = if (handle == 0) targetMs else trimStartMs
        val nextEnd = if (handle == 1) targetMs else trimEndMs
                // The minimum span is 300 ms, or the whole video if it is shorter. For 200 ms,
                // only 0–200 is accepted. A rejected move does not update labels, pulse or seek.
                if (nextEnd - nextStart < minOf(videoDuration, 300)) return // Minimum 300ms duration
                
        trimStartMs = nextStart
        trimEndMs = nextEnd
        updateTrimViewModelTimes()
        updateTrimLabels()
            }
            TrimPanelMode.CUTOUT -> {
                when (handle) {
                    // Cutout handles are stored as given, with no minimum gap between them.
                    0 -> cutoutStartOneMs = targetMs
                    1 -> cutoutEndOneMs = targetMs
                    2 -> cutoutStartTwoMs = targetMs
                    3 -> cutoutEndTwoMs = targetMs
                }
                
        updateCutoutViewModelTimes()
        updateCutoutLabels()
            }
        }
        
        // The done button pulses only after a move has been accepted.
        setTrimDonePulse(true)
        updateTrimProgress(targetMs)
        exoPlayer.seekTo(targetMs)
    }

}
