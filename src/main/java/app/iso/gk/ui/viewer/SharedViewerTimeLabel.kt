/*
 * Wraps a Compose single-line label in a FrameLayout so view code can show a time string through a
 * plain text property. Setting text writes into Compose state, which recomposes the label.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import app.obvoto.shared.controls.ViewerSingleLineLabel

class SharedViewerTimeLabel(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs) {
    /**
     * Shown as the initial text until the host sets one.
     */
    private val time = mutableStateOf<CharSequence>("00:00")

    /**
     * Reads and writes go straight through to the Compose state.
     */
    var text: CharSequence
        get() = time.value
        set(value) { time.value = value }

    init {
        addView(
            ComposeView(context).apply {
                // Hides the label and all its descendants from accessibility services.
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent {
                    // The CharSequence is flattened with toString(), so any spans on it are
                    // dropped; the text is drawn in white 12sp monospace.
                    ViewerSingleLineLabel(
                        text = time.value.toString(),
                        style = TextStyle(
                            color = Color.White,
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace,
                        ),
                    )
                }
            },
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER),
        )
    }
}
