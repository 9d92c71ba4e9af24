/*
 * Turns the children inflated into this FrameLayout into the cells of a Compose ViewerActionBar.
 * install must run once, after inflation has added the children. It records them in order as
 * cells, detaches them, and hands each one back by index through an AndroidView factory. Both
 * cells and composeView are set only by install. Until then, findActionView returns null,
 * contentTranslationY reads 0f, and setting it does nothing.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.obvoto.shared.screens.ViewerActionBar

internal class SharedViewerActionBar(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {
    /**
     * Callers can read or drive the scroll position here, but it reaches the Compose bar only when
     * install gets scrollable = true.
     */
    internal val scrollState = ScrollState(0)
    private var cells: List<SharedViewerActionCell> = emptyList()
    private var composeView: ComposeView? = null

    var contentTranslationY: Float
        get() = composeView?.translationY ?: 0f
        set(value) {
            composeView?.translationY = value
        }

    /**
     * Searches the cells in order and returns the first match, so a duplicate id in a later cell
     * is never found.
     */
    internal fun findActionView(id: Int): View? =
        cells.firstNotNullOfOrNull { cell -> cell.findViewById<View>(id) }

    fun install(minimumCellWidthDp: Int, scrollable: Boolean) {
        // A second call throws IllegalStateException.
        check(composeView == null)
        // The inflated children become the cells hosted by the Compose bar.
        cells = List(childCount) { index -> getChildAt(index) as SharedViewerActionCell }
        // The cell views must lose this parent here, because each one is attached again under its
        // own AndroidView.
        removeAllViews()
        val view = ComposeView(context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                ViewerActionBar(
                    itemCount = cells.size,
                    modifier = Modifier.fillMaxSize(),
                    scrollState = if (scrollable) scrollState else null,
                    minimumCellWidth = minimumCellWidthDp.dp,
                    participatesInLayout = remember(this@SharedViewerActionBar) {
                        { index: Int -> cells[index].occupiesSpace }
                    },
                    item = { index ->
                        val factory = remember(this@SharedViewerActionBar, index) {
                            { _: Context -> cells[index] }
                        }
                        AndroidView(
                            factory = factory,
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                )
            }
        }
        // Only the ComposeView is left as a direct child; the cells now live inside its
        // composition.
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        composeView = view
    }
}
