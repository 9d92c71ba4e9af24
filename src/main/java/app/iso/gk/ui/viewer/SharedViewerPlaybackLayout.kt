/*
 * Moves the playback controls inflated as children of this frame layout into one shared Compose
 * layout: transport, playback options or timeline. Each install method first takes the current
 * children in order and removes them. It then adds a single ComposeView whose content hosts those
 * same view instances through AndroidView. The install methods depend on child order, so only one
 * should run, once, after inflation; a second call would take the ComposeView added by the first
 * as a control.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.obvoto.shared.screens.ViewerPlaybackOptionsLayout
import app.obvoto.shared.screens.ViewerTimelineLayout
import app.obvoto.shared.screens.ViewerTransportLayout

internal class SharedViewerPlaybackLayout(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs) {

    fun installTransport(fillWidth: Boolean) {
        // Visibility is read only once here, so a control that is GONE at install time stays
        // zero-sized in the composition even if it is shown later.
        val controls = takeControls().map { it to (it.visibility != GONE) }
        // With fillWidth, the host matches the parent's width and the transport layout fills it;
        // otherwise both wrap their content.
        installContent(width = if (fillWidth) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT) {
            ViewerTransportLayout(
                modifier = if (fillWidth) Modifier.fillMaxSize() else Modifier,
            ) {
                controls.forEach { (view, visible) ->
                    // Hidden controls stay attached but take up no space.
                    AndroidView(
                        factory = { view },
                        modifier = if (visible) Modifier else Modifier.size(0.dp),
                    )
                }
            }
        }
    }

    fun installOptions() {
        // Destructuring needs at least four children, in the order volume, speed, speed label,
        // loop; fewer throws, and any extras are detached and never re-added.
        val (volumeButton, speedButton, speedLabel, loopButton) = takeControls()
        installContent(width = LayoutParams.MATCH_PARENT) {
            ViewerPlaybackOptionsLayout(
                modifier = Modifier.fillMaxSize(),
                mute = {
                    AndroidView(factory = { volumeButton }, modifier = Modifier.size(width = 56.dp, height = 44.dp))
                },
                playbackMode = {
                    Box(contentAlignment = Alignment.CenterEnd) {
                        // The label is drawn after the button inside a Box aligned to the end, so
                        // it sits on top of the button's right side.
                        AndroidView(factory = { speedButton }, modifier = Modifier.size(width = 56.dp, height = 44.dp))
                        AndroidView(factory = { speedLabel }, modifier = Modifier.height(30.dp))
                    }
                },
                loopActions = {
                    AndroidView(factory = { loopButton }, modifier = Modifier.size(44.dp))
                },
            )
        }
    }

    fun installTimeline() {
        // Expects at least three children, in the order current time, seek bar, total duration.
        val (currentTime, seekBar, totalDuration) = takeControls()
        installContent(width = LayoutParams.MATCH_PARENT) {
            ViewerTimelineLayout(
                modifier = Modifier.fillMaxSize(),
                trackStartMargin = 4.dp,
                position = { AndroidView(factory = { currentTime }) },
                track = { AndroidView(factory = { seekBar }, modifier = Modifier.fillMaxSize()) },
                duration = { AndroidView(factory = { totalDuration }) },
            )
        }
    }

    // Detaches the inflated child views so they can be re-hosted inside Compose.
    private fun takeControls(): List<View> = List(childCount) { getChildAt(it) }.also { removeAllViews() }

    private fun installContent(width: Int, content: @Composable () -> Unit) {
        addView(
            ComposeView(context).apply {
                // The composition survives detach and reattach and is disposed only when the view
                // tree's lifecycle is destroyed.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent(content)
            },
            LayoutParams(width, LayoutParams.MATCH_PARENT),
        )
    }
}
