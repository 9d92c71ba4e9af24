/*
 * Hosts the shared A-B loop controls composable inside a classic Android View. Callers register
 * click handlers once with configure and push the current loop state with display. display swaps
 * in a new snapshot-backed Display, which Content reads, so each call recomposes the controls.
 * Handlers live in plain vars and are reached through remembered lambdas, so a later configure
 * call takes effect on the next tap without recomposing.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.obvoto.shared.controls.ViewerAbControls
import app.obvoto.shared.controls.viewerAbTimestamp

internal class SharedViewerAbControls @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
) : AbstractComposeView(context, attrs) {

    private var onStart: () -> Unit = {}
    private var onEnd: () -> Unit = {}
    private var onClear: () -> Unit = {}
    private var onTrim: () -> Unit = {}
    private var onGif: () -> Unit = {}
    /**
     * Holds the state Content renders; replacing the value is what triggers recomposition.
     */
    private val display = mutableStateOf(Display())

    init {
        // Keeps the composition across detach and reattach, disposing it only once the view tree's
        // lifecycle is destroyed.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    }

    internal fun configure(start: () -> Unit, end: () -> Unit, clear: () -> Unit, trim: () -> Unit, gif: () -> Unit) {
        onStart = start; onEnd = end; onClear = clear; onTrim = trim; onGif = gif
    }

    internal fun display(start: Long?, end: Long?, trim: Boolean, gif: Boolean) {
        display.value = Display(start, end, trim, gif)
    }

    @Composable override fun Content() {
        val value = display.value
        SharedAndroidTheme(this) {
            // A null start or end is passed as null, not formatted; each remembered lambda keeps a
            // stable identity yet calls whichever handler configure set last.
            ViewerAbControls(value.start?.let(::viewerAbTimestamp), value.end?.let(::viewerAbTimestamp),
                remember(this) { { onStart() } }, remember(this) { { onEnd() } }, remember(this) { { onClear() } },
                compactBackground = Color(context.getColor(R.color.media_time_scrim)),
                onTrim = if (value.trim) remember(this) { { onTrim() } } else null,
                onGif = if (value.gif) remember(this) { { onGif() } } else null,
            )
        }
    }

    /**
     * The defaults describe the state before the first display call: no timestamps, and trim and
     * GIF handlers passed as null.
     */
    private data class Display(val start: Long? = null, val end: Long? = null, val trim: Boolean = false, val gif: Boolean = false)
}
