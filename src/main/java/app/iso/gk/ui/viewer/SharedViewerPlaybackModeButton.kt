/*
 * Draws a playback-mode button inside the shared text control, with the current mode kept in
 * Compose state. Assigning `mode` updates that state and sets both the contentDescription and the
 * tooltip to the mode's accessibility label. Clicks go through performClick on this view.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.TooltipCompat
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import app.iso.gk.ui.SharedAndroidTheme
import app.obvoto.shared.controls.ViewerPlaybackModeButton
import app.obvoto.shared.controls.ViewerPlaybackOption

class SharedViewerPlaybackModeButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : SharedViewerTextControl(context, attrs) {

    private val playbackMode = mutableStateOf(ViewerPlaybackOption.LoopOne)

    /**
     * The backing state is set directly to LoopOne, so contentDescription and the tooltip stay
     * unset until `mode` is first assigned.
     */
    var mode: ViewerPlaybackOption
        get() = playbackMode.value
        set(value) {
            playbackMode.value = value
            contentDescription = value.accessibilityLabel
            TooltipCompat.setTooltipText(this, value.accessibilityLabel)
        }

    @Composable
    override fun Content() {
        SharedAndroidTheme(this) {
            ViewerPlaybackModeButton(
                mode = mode,
                onClick = { performClick() },
                modifier = Modifier.fillMaxSize(),
                enabled = controlEnabled,
            )
        }
    }
}
