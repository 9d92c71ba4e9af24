/*
 * Hosts a Compose single-line label inside a FrameLayout so that view-based layouts can use it.
 * The `text` property reads and writes one Compose state value, so assigning it recomposes the
 * label. At construction it builds a throwaway TextView from the same XML attributes and copies
 * its color, typeface, size and font-padding flag into the Compose TextStyle.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.obvoto.shared.controls.ViewerSingleLineLabel

internal class SharedViewerOverlayLabel(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs) {

    /**
     * Compose snapshot state is read inside setContent, so each write from the `text` setter
     * recomposes the label. The label starts as an empty string.
     */
    private val value = mutableStateOf("")

    var text: String
        get() = value.value
        set(text) {
            value.value = text
        }

    init {
        // Take the text appearance from a TextView inflated with the same attributes.
        val textView = TextView(context, attrs)
        val textColor = Color(textView.currentTextColor)
        val textFont = FontFamily(textView.typeface)
        // textSize is in pixels. It is turned into sp inside the composition using the current
        // density: for example, 42px at density 2.625 with font scale 1 gives 16sp.
        val textSizePx = textView.textSize
        val textPlatformStyle = PlatformTextStyle(textView.includeFontPadding)
        addView(
            ComposeView(context).apply {
                // The composition is disposed only when the view tree's lifecycle is destroyed,
                // not on detach, so detaching and reattaching keeps the same composition.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent {
                    val density = LocalDensity.current
                    ViewerSingleLineLabel(
                        text = value.value,
                        style = TextStyle(
                            color = textColor,
                            fontSize = with(density) { textSizePx.toSp() },
                            fontFamily = textFont,
                            platformStyle = textPlatformStyle,
                        ),
                    )
                }
            },
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT),
        )
    }
}
