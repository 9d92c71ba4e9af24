/*
 * Wraps the shared OperationProgressBar in a FrameLayout for view-based layouts. update writes a
 * nullable fraction into state that the composed bar reads, which makes the bar recompose. Both
 * colors are resolved once from theme attributes at construction.
 */
package app.iso.gk.ui

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import app.iso.gk.R
import app.obvoto.shared.controls.OperationProgressBar
import com.google.android.material.color.MaterialColors

class SharedOperationProgressBar(context: Context) : FrameLayout(context) {

    /**
     * Starts at 0f, and update passes null through unchanged.
     */
    private val fraction = mutableStateOf<Float?>(0f)
    private val fill = Color(MaterialColors.getColor(this, R.attr.colorPrimary))
    private val track = Color(MaterialColors.getColor(this, R.attr.colorSurfaceVariant))

    fun update(value: Float?) {
        fraction.value = value
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The ComposeView child is added on the first attach only; later reattaches keep that
        // child instead of adding a second bar.
        if (childCount != 0) return
        val view = ComposeView(context).apply {
            // The composition is disposed on detach, but the child view stays and composes again
            // when it is attached again.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                OperationProgressBar(
                    fraction = fraction.value,
                    modifier = Modifier
                        .fillMaxSize()
                        .semantics { contentDescription = "Operation progress" },
                    color = fill,
                    trackColor = track,
                )
            }
        }
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Every touch is intercepted, so the ComposeView child never receives touch events.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = true
}
