/*
 * Embeds a Compose slider in a classic LinearLayout and keeps its integer value within 0..maximum.
 * The ComposeView is built first, with track colors taken from a platform SeekBar or the theme,
 * and the init block then checks maximum and appends the view to the parent. User drags are
 * rounded and clamped, and `changed` fires only when the integer really moves. Writes through
 * `progress` update the shared state without calling `changed`.
 */
package app.iso.gk.ui.offcanvas

import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import app.iso.gk.R
import app.obvoto.shared.controls.SettingsSlider
import com.google.android.material.color.MaterialColors
import kotlin.math.roundToInt

class SharedSliderControl(
    parent: LinearLayout,
    label: String,
    private val maximum: Int,
    start: Int,
    changed: (Int) -> Unit,
) {
    /**
     * Clamps the starting value, so start 12 with maximum 10 begins at 10 and start -3 begins at
     * 0.
     */
    private val state = mutableIntStateOf(start.coerceIn(0, maximum))
    val view = ComposeView(parent.context).apply {
        id = View.generateViewId()
        // Disposes the composition when the view leaves the window, so it does not outlive the
        // host layout.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        // A platform SeekBar supplies the track tints, falling back to the theme's primary color.
        val legacyBar = SeekBar(context)
        // Uses the default color of the SeekBar's progress tint and falls back to colorPrimary
        // when no tint list is set.
        val activeTrack = Color(
            legacyBar.progressTintList?.defaultColor
                ?: MaterialColors.getColor(parent, R.attr.colorPrimary),
        )
        // The background tint falls back to the same primary color, and 24% alpha keeps the
        // unfilled track visually distinct from the filled part.
        val inactiveTrack = Color(
            legacyBar.progressBackgroundTintList?.defaultColor
                ?: MaterialColors.getColor(parent, R.attr.colorPrimary),
        ).copy(alpha = 0.24f)
        setContent {
            SettingsSlider(
                label = label,
                value = state.intValue.toFloat(),
                onValueChange = remember(this@SharedSliderControl, changed) {
                    { newValue: Float ->
                        val next = newValue.roundToInt().coerceIn(0, maximum)
                        // Drag events at 3.2 and then 3.4 both round to 3, so this guard fires
                        // `changed` once instead of on every event.
                        if (next != state.intValue) {
                            state.intValue = next
                            changed(next)
                        }
                    }
                },
                valueRange = 0f..maximum.toFloat(),
                steps = (maximum - 1).coerceAtLeast(0),
                activeTrackColor = activeTrack,
                inactiveTrackColor = inactiveTrack,
            )
        }
    }

    /**
     * Setting progress recomposes the slider but never calls `changed`, so callers can sync the
     * value without echoing it back.
     */
    var progress: Int
        get() = state.intValue
        set(value) {
            state.intValue = value.coerceIn(0, maximum)
        }

    init {
        // Runs after `view` is built, so a non-positive maximum throws IllegalArgumentException
        // before anything is added to the parent.
        require(maximum > 0)
        parent.addView(view, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }
}
