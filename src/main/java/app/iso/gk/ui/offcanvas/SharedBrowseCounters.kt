/*
 * Shows two step counters, portrait then landscape, in one Column inside a ComposeView that
 * callers add to a View hierarchy. Callers assign the portrait and landscape strings to change the
 * labels, and Compose state redraws them. Button presses come back through onStep, marked with
 * which counter sent them.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.obvoto.shared.controls.BrowseCounterContent

/**
 * ComposeView + Column of two [BrowseCounterContent]s (Portrait + Landscape).
 * Text styles are taken from plain TextViews.
 */
class SharedBrowseCounters(
    c: Context,
    kind: String,
    onStep: (portrait: Boolean, delta: Int) -> Unit,
) {

    /**
     * Compose state: assigning either string from outside, even off a click, recomposes the
     * counter that reads it.
     */
    var portrait  by mutableStateOf("")
    var landscape by mutableStateOf("")

    val view: ComposeView = ComposeView(c).apply {
        id = View.generateViewId()
        val ttOverline = TextView(c)
        val ttCounter = TextView(c)
        // A bare float sets the size in sp, so this is 18sp. The getter later returns pixels,
        // which textStyleOf converts back through density.
        ttCounter.textSize = 18f
        val ttSuffix = TextView(c)
        ttSuffix.textSize = 22f
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        setContent {
            Column {
                // remember keyed on onStep keeps one wrapper lambda across recompositions while
                // onStep is unchanged. This wrapper reports portrait = true and the one below
                // reports false.
                BrowseCounterContent(
                    title = c.getString(R.string.portrait),
                    label = portrait,
                    description = "Portrait $kind",
                    headingStyle = ttOverline.textStyleOf(),
                    valueStyle = ttCounter.textStyleOf(),
                    buttonStyle = ttSuffix.textStyleOf(),
                    onStep = remember(onStep) {{ delta -> onStep(true, delta) }},
                )
                BrowseCounterContent(
                    title = c.getString(R.string.landscape),
                    label = landscape,
                    description = "Landscape $kind",
                    headingStyle = ttOverline.textStyleOf(),
                    valueStyle = ttCounter.textStyleOf(),
                    buttonStyle = ttSuffix.textStyleOf(),
                    topPadding = 10,
                    onStep = remember(onStep) {{ delta -> onStep(false, delta) }},
                )
            }
        }
    }

    /**
     * Composable only because it reads LocalDensity. For example, 18sp at density 3 and font scale
     * 1 is 54px in textSize, and toSp turns that back into 18sp.
     */
    @Composable
    private fun TextView.textStyleOf() = TextStyle(
        color = Color(currentTextColor),
        fontSize = with(LocalDensity.current) { textSize.toSp() },
        fontFamily = FontFamily(typeface)
    )
}
