/*
 * Mirrors a list of ImageButtons into a Compose action strip added at the end of a FrameLayout.
 * Nothing is shown until update runs: it copies each visible button's label, icon, tint and
 * enabled flag into the shown state, which Content reads. With attach false, no view is added.
 */
package app.iso.gk.adapter

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.obvoto.shared.controls.CompactActionStrip

class SharedFilesActions(
    root: FrameLayout,
    private val buttons: List<ImageButton>,
    grid: Boolean,
    attach: Boolean = true
) {
    data class Action(val source: ImageButton, val label: String, val icon: Int, val tint: Int, val enabled: Boolean)

    /**
     * This is snapshot state, so assigning it in update recomposes Content.
     */
    private var shown by mutableStateOf<List<Action>>(emptyList())
    init { if (attach) attach(root, grid) }

    private fun attach(root: FrameLayout, grid: Boolean) {
        root.addView(
            ComposeView(root.context).apply {
                tag = "shared.files.actions"
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
                setContent { Content() }
            },
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                (48 * root.resources.displayMetrics.density).toInt(),
                (if (grid) Gravity.BOTTOM else Gravity.CENTER_VERTICAL) or Gravity.END
            )
        )
    }

    @Composable
    fun Content() {
        // Actions are keyed by the identity of their source button
        val key = remember { { action: Action -> System.identityHashCode(action.source) } }
        CompactActionStrip(shown, key, targetSize = 44.dp) { action, modifier ->
            SharedFilesActionItem(action, modifier)
        }
    }

    fun update() {
        // The index counts hidden buttons too, so only the button at position 0 gets the plus
        // icon; if it is hidden, no plus icon appears.
        shown = buttons.mapIndexedNotNull { index, button ->
            if (button.visibility != View.VISIBLE) return@mapIndexedNotNull null
            // The tint comes from the tint list for the button's current drawable state, or -1 if
            // it has no tint list.
            Action(button, button.contentDescription.toString(), if (index == 0) R.drawable.ic_plus else R.drawable.ic_more, button.imageTintList?.getColorForState(button.drawableState, button.imageTintList!!.defaultColor) ?: -1, button.isEnabled)
        }
    }
}
