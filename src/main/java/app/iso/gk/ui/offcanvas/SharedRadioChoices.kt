/*
 * Wraps a Compose radio group in a ComposeView whose colors and text copy an unattached
 * RadioButton themed by the given context. The chosen index lives in one Compose state. Both the
 * selected property and taps write it, and the content reads it, so a change from either side
 * recomposes the group. Taps also report the index to onSelected.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.view.View
import android.widget.RadioButton
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import app.iso.gk.R
import app.obvoto.shared.controls.SettingsRadioGroup
import com.google.android.material.color.MaterialColors

class SharedRadioChoices(
    context: Context,
    labels: List<String>,
    onSelected: (Int) -> Unit,
) {
    val view: ComposeView
    /**
     * Starts at -1, which matches no label index, so nothing is checked until a tap or a write to
     * selected.
     */
    private val selectedState = mutableIntStateOf(-1)
    var selected: Int
        get() = selectedState.intValue
        set(value) { selectedState.intValue = value }

    init {
        view = ComposeView(context).also { composeView ->
            composeView.id = View.generateViewId()
            val button = RadioButton(context)
            // The theme's primary color, used when the RadioButton has no tint list or no color
            // for the checked state.
            val tint = MaterialColors.getColor(composeView, R.attr.colorPrimary)
            composeView.setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
            )
            composeView.setContent {
                val current = selectedState.intValue
                // Keyed on this instance and onSelected, so the lambda keeps its identity across
                // recompositions. The state is set before the callback runs, so selected already
                // returns the new index inside onSelected.
                val select = remember(this, onSelected) {
                    { index: Int ->
                        selectedState.intValue = index
                        onSelected(index)
                    }
                }
                SettingsRadioGroup(
                    labels = labels,
                    selected = current,
                    onSelected = select,
                    textStyle = TextStyle(
                        color = Color(button.currentTextColor),
                        fontSize = with(LocalDensity.current) { button.textSize.toSp() },
                        fontFamily = FontFamily(button.typeface),
                    ),
                    selectedColor = Color(
                        button.buttonTintList?.getColorForState(
                            intArrayOf(android.R.attr.state_enabled, android.R.attr.state_checked),
                            tint,
                        ) ?: tint,
                    ),
                    unselectedColor = Color(
                        button.buttonTintList?.defaultColor
                            ?: button.currentTextColor,
                    ),
                    verticalInset = Dp(0f),
                )
            }
        }
    }
}
