/*
 * Wraps a Compose play/pause button in a FrameLayout so that view code can drive it. bindPlayback
 * builds a Playback holding the playing flag and the label, stores it in Compose state to
 * recompose the button, and copies the label to contentDescription. A click on the Compose button
 * calls performClick on this outer view, so click listeners set on the frame still fire.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import app.iso.gk.R
import app.obvoto.shared.controls.ViewerPlayPauseButton

internal class SharedViewerPlaybackButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /**
     * Both values live in one state object, so the flag and the label always change together in a
     * single write.
     */
    private data class Playback(
        val playing: Boolean,
        val label: String,
    )

    /**
     * The initial state matches what bindPlayback(false) would produce.
     */
    private val playback = mutableStateOf(Playback(playing = false, label = "Play"))

    init {
        /**
         * The frame is kept out of the accessibility tree, while contentDescription still tracks
         * the current label.
         */
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        contentDescription = playback.value.label
        addView(
            ComposeView(context).apply {
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent {
                    val currentPlayback = playback.value
                    ViewerPlayPauseButton(
                        playing = currentPlayback.playing,
                        playIcon = painterResource(R.drawable.ic_play),
                        pauseIcon = painterResource(R.drawable.ic_pause),
                        onClick = { this@SharedViewerPlaybackButton.performClick() },
                        label = currentPlayback.label,
                        hoverColor = Color(context.getColor(R.color.media_hover)),
                        rippleColor = Color(context.getColor(R.color.media_ripple)),
                    )
                }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
    }

    /**
     * Label example: playing=true with linked=true gives "Pause linked videos". playing=false with
     * linked=false gives "Play".
     */
    fun bindPlayback(playing: Boolean, linked: Boolean = false) {
        val baseLabel = if (playing) "Pause" else "Play"
        val next = Playback(
            playing = playing,
            label = if (linked) "$baseLabel linked videos" else baseLabel,
        )
        // Data-class equality skips the state write and the contentDescription update when nothing
        // has changed.
        if (next == playback.value) return
        playback.value = next
        contentDescription = next.label
    }
}
