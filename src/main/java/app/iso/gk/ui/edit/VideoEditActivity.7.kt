package app.iso.gk.ui.edit

import android.view.View
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.duration
import app.obvoto.shared.controls.ConnectedChoiceTabs
import app.obvoto.shared.editor.EditorCutoutBoundaries
import app.obvoto.shared.editor.EditorTrimBoundarySummary
import app.obvoto.shared.editor.EditorVideoPanelToolbar

class VideoEditActivity : ThemedActivity() {

    companion object

    private var closeTrimTimeSheet: (() -> Unit)? = null

    /**
     * Declaration order matters: ordinals are used as tab indices in the mode toggle.
     */
    private enum class TrimPanelMode {

        TRIM,

        CUTOUT

    }

    /**
     * Keeps the millisecond values and their formatted copies in step; call it after trimStartMs
     * or trimEndMs changes.
     */
    private fun updateTrimViewModelTimes() {

        editVideoViewModel.startTimeMs = trimStartMs

        editVideoViewModel.endTimeMs = trimEndMs

        // The duration assumes trimEndMs is not below trimStartMs; for example, start 1500 and end
        // 4000 give 2500 ms.
        editVideoViewModel.trimDurationMs = trimEndMs - trimStartMs

        editVideoViewModel.startTime = trimStartMs.duration

        editVideoViewModel.endTime = trimEndMs.duration

        editVideoViewModel.trimDuration = (trimEndMs - trimStartMs).duration

    }

    private fun setupTrimControls() {

        binding.apply {

            with(layoutTrimVideo) {

                // The composition is disposed when the view tree's lifecycle is destroyed, not
                // when the view detaches, so it survives temporary detaches.
                trimToolbar.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)

                trimToolbar.setContent {

                    SharedAndroidTheme(trimToolbar) {

                        EditorVideoPanelToolbar(
                            closeDescription = stringResource(R.string.close),
                            saveDescription = stringResource(R.string.done),
                            closeIcon = painterResource(R.drawable.ic_close),
                            onClose = ::trimCloseAction,
                            onSave = ::trimDoneAction,
                            saveEnabled = trimDonePulse,
                            modifier = Modifier.fillMaxSize()
                        ) {
                            // In CUTOUT mode the start and end labels become null, so only the
                            // duration is shown.
                            val showBoundaries = trimPanelMode == TrimPanelMode.TRIM

                            EditorTrimBoundarySummary(
                                startLabel = trimLabelRange.first.takeIf { showBoundaries },
                                endLabel = trimLabelRange.second.takeIf { showBoundaries },
                                durationLabel = trimLabelDuration,
                                durationDescription = stringResource(R.string.duration),
                                startDescription = stringResource(R.string.trim_start_time),
                                endDescription = stringResource(R.string.trim_end_time),
                                onStartClick = { showTrimTimePicker(true) },
                                onEndClick = { showTrimTimePicker(false) },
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
                            labelTimesMs = cutoutLabelTimes,
                            onBoundaryClick = { index -> showTrimTimePicker(index % 2 == 0, index) }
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

                        ConnectedChoiceTabs(
                            tabs = trimModeTabs,
                            selectedIndex = trimPanelMode.ordinal,
                            onSelected = { index -> applyTrimPanelMode(TrimPanelMode.entries[index]) },
                            modifier = Modifier.fillMaxSize(),
                            boxColor = Color.White,
                            boxContentColor = Color.White,
                            boxSelectedColor = Color.White.copy(alpha = 0.18f),
                            boxContentSelectedColor = Color.White.copy(alpha = 0.48f),
                            cornerRadius = 42.dp,
                            spacing = 3.dp
                        )

                    }

                }

            }

        }

    }

    private fun applyTrimPanelMode(mode: TrimPanelMode) {

        // Any open time sheet is dismissed first, since it was opened against the previous mode's
        // boundaries.
        closeTrimTimeSheet?.invoke()

        trimPanelMode = mode

        binding.layoutTrimVideo.cutoutTimes.visibility =
            if (mode == TrimPanelMode.CUTOUT) View.VISIBLE else View.GONE

        // The preview is stopped before seeking and restarted after play, so it runs from the new
        // mode's start position.
        stopTrimPreview()

        when (mode) {

            TrimPanelMode.TRIM -> {

                updateTrimLabels()

                exoPlayer.seekTo(trimStartMs)

                updateTrimProgress(trimStartMs)

            }

            TrimPanelMode.CUTOUT -> {

                // This runs before the labels and the seek, which both read the cutout range,
                // including cutoutStartOneMs.
                resetCutoutPreviewRangeIfNeeded()

                updateCutoutLabels()

                exoPlayer.seekTo(cutoutStartOneMs)

                updateTrimProgress(cutoutStartOneMs)

            }

        }

        exoPlayer.play()

        startTrimPreview()

    }

}
