package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp

/** Transport row. The controls stay together and centred, separated by [spacing]. */
@Composable
internal fun ViewerTransportLayout(
    modifier: Modifier = Modifier,
    spacing: Dp = 0.dp,
    controls: @Composable () -> Unit,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(spacing, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
        content = { controls() },
    )
}

/**
 * Options. The playback mode selector sits at the start, while the loop actions and Mute form a
 * fixed end-aligned pair. They are independent measurables in a custom Layout.
 */
@Composable
internal fun ViewerPlaybackOptionsLayout(
    modifier: Modifier = Modifier,
    playbackMode: @Composable () -> Unit,
    loopActions: @Composable () -> Unit,
    mute: @Composable () -> Unit,
) {
    // The policy captures no parameters, so building it once without keys stays correct.
    val measurePolicy = remember {
        MeasurePolicy { measurables, constraints ->
            val childConstraints = constraints.copy(minWidth = 0, minHeight = 0)

            // Mute is measured first; the other two share whatever width it leaves.
            val muteControl = measurables[2].measure(childConstraints)
            // Playback mode gets this cap and loop actions get what it leaves. For example, a 360 px
            // row with 48 px Mute gives playback mode up to 312 px.
            val optionMaxWidth = childConstraints.maxWidth - muteControl.width
            val playbackMode = measurables[0].measure(childConstraints.copy(maxWidth = optionMaxWidth))
            val loopActions = measurables[1].measure(
                childConstraints.copy(maxWidth = optionMaxWidth - playbackMode.width),
            )

            val width = constraints.constrainWidth(
                playbackMode.width + loopActions.width + muteControl.width,
            )
            val height = constraints.constrainHeight(
                maxOf(playbackMode.height, loopActions.height, muteControl.height),
            )

            // placeRelative mirrors x in right-to-left layouts, so the start and end sides swap.
            layout(width, height) {
                playbackMode.placeRelative(
                    x = 0,
                    y = (height - playbackMode.height) / 2,
                )
                // Loop actions end where Mute begins. For example, width 360, Mute 48 and loop
                // actions 96 give x = 216.
                loopActions.placeRelative(
                    x = width - muteControl.width - loopActions.width,
                    y = (height - loopActions.height) / 2,
                )
                muteControl.placeRelative(
                    x = width - muteControl.width,
                    y = (height - muteControl.height) / 2,
                )
            }
        }
    }

    // The order of these three Boxes fixes the measurable indices the policy reads: 0 is playback
    // mode, 1 is loop actions, 2 is Mute.
    Layout(
        modifier = modifier.fillMaxWidth(),
        measurePolicy = measurePolicy,
        content = {
            Box(contentAlignment = Alignment.TopStart) { playbackMode() }
            Box(contentAlignment = Alignment.TopStart) { loopActions() }
            Box(contentAlignment = Alignment.TopStart) { mute() }
        },
    )
}

/** Timeline. Times are compact fixed slots; only the seek track flexes across the full component width. */
@Composable
internal fun ViewerTimelineLayout(
    modifier: Modifier = Modifier,
    trackStartMargin: Dp = 0.dp,
    position: @Composable () -> Unit,
    track: @Composable () -> Unit,
    duration: @Composable () -> Unit,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        position()
        // The weight takes the width left after the two times are measured. The margin is padded
        // inside it, so it narrows the track.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(start = trackStartMargin),
            content = { track() },
        )
        duration()
    }
}
