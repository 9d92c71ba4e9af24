/*
 * Builds a stepper row from a shared Compose control and mounts it inside a classic LinearLayout.
 * add wraps Content in a full-width ComposeView. Content copies text styles and colours from
 * existing Android views and the theme, so the Compose control matches them. The caller keeps the
 * stored value: each step goes through read and change, and the shown number is then re-read.
 */
package app.iso.gk.ui.offcanvas

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.obvoto.shared.controls.CenteredStepper
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

internal object SharedCenteredStepper {
    fun add(
        parent: LinearLayout,
        read: () -> Int,
        minimum: Int,
        maximum: Int,
        description: String,
        label: (Int) -> String,
        button: MaterialButton,
        equalCells: Boolean = false,
        enabled: Boolean = true,
        change: (Int) -> Unit
    ) {
        parent.addView(
            ComposeView(parent.context).apply {
                id = View.generateViewId()
                // The composition is disposed when the view detaches from its window or is
                // released from a pooling container.
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
                )
                setContent {
                    Content(
                        parent = parent,
                        read = read,
                        minimum = minimum,
                        maximum = maximum,
                        description = description,
                        label = label,
                        button = button,
                        equalCells = equalCells,
                        enabled = enabled,
                        change = change
                    )
                }
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
    }

    @Composable
    fun Content(
        parent: View,
        read: () -> Int,
        minimum: Int,
        maximum: Int,
        description: String,
        label: (Int) -> String,
        button: MaterialButton,
        equalCells: Boolean = false,
        enabled: Boolean = true,
        change: (Int) -> Unit
    ) {
        // Plain TextView used only to pick up the default text appearance for the title
        val title = remember(parent) { TextView(parent.context) }
        val outline = MaterialColors.getColor(parent, R.attr.colorOutline)
        // Seeded from read once, and with no remember keys only mutateValue refreshes it, so
        // outside changes to the store show up only after the next step.
        var value by remember { mutableIntStateOf(read()) }

        // Copies colour, size and typeface from a View. textSize is in pixels, so it is converted
        // to sp through the current density: 42 px at density 2.625 with font scale 1 becomes 16
        // sp.
        @Composable
        fun style(view: TextView): TextStyle = TextStyle(
            color = Color(view.currentTextColor),
            fontSize = with(LocalDensity.current) { view.textSize.toSp() },
            fontFamily = FontFamily(view.typeface)
        )

        val titleText = label(value)
        val titleStyle = style(title)
        val valueStyle = style(button)
        // A button without a tint list yields 0, which becomes a fully transparent Color.
        val activeContainer = button.backgroundTintList?.defaultColor ?: 0
        // Steps are clamped into minimum..maximum, and coerceIn throws if minimum exceeds maximum.
        // With value 9, maximum 10 and delta +5, the target is 10 and change(10) runs. At 10 with
        // +1, the target equals the current value and change is skipped.
        val mutateValue = remember(read, minimum, maximum, enabled, change) {
            { delta: Int ->
                val current = read()
                val target = (current + delta).coerceIn(minimum, maximum)
                if (enabled && target != current) change(target)
                // The value is always re-read, so the display shows what the store holds even if
                // change was skipped or left the value as it was.
                value = read()
            }
        }
        CenteredStepper(
            label = titleText,
            value = value,
            minimum = minimum,
            maximum = maximum,
            enabled = enabled,
            description = description,
            labelStyle = titleStyle,
            buttonStyle = valueStyle,
            buttonColor = Color(activeContainer),
            outlineColor = Color(outline),
            equalCells = equalCells,
            onStep = mutateValue
        )
    }

}
