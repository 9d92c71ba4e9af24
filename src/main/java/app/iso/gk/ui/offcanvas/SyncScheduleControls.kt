/*
 * Adds a Compose stepper for an integer setting, such as the sync interval, to a grouped menu
 * column. add takes the text color and typeface of a plain TextView and of a menu shortcut button,
 * plus that button's background tint, so the Compose row matches the native menu. The row does not
 * own the value: each step reads it through read, clamps it, hands it to change and reads it back
 * for display.
 */
package app.iso.gk.ui.offcanvas

import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import app.iso.gk.sync.SyncSchedule
import app.obvoto.shared.controls.IntervalStepper
import kotlin.ranges.coerceIn

object SyncScheduleControls {

    fun add(
        menu: GroupedMenuUi,
        read: () -> Int,
        enabled: Boolean = true,
        minValue: Int = 0,
        maxValue: Int = 24,
        label: (Int) -> String = { SyncSchedule.label(it) },
        description: String = "sync interval",
        change: (Int) -> Unit,
    ) {
        val context = menu.column.context
        // Used only as a source of the default text color and typeface.
        val valueLabel = TextView(context).apply { textSize = 16f }
        // Its click action does nothing; it is the style source for the stepper buttons.
        val stepper = menu.shortcutButton("+") { }
        val valueStyle = TextStyle(
            color = Color(valueLabel.currentTextColor),
            fontSize = 16.sp,
            fontFamily = FontFamily(valueLabel.typeface),
        )
        val buttonStyle = TextStyle(
            color = Color(stepper.currentTextColor),
            fontSize = 16.sp,
            fontFamily = FontFamily(stepper.typeface),
        )
        // Throws IllegalStateException if the shortcut button has no background tint list.
        val buttonBackground = Color(checkNotNull(stepper.backgroundTintList).defaultColor)
        menu.column.addView(ComposeView(context).apply {
            id = View.generateViewId()
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                StepperRow(
                    label, minValue, maxValue, enabled, description,
                    valueStyle,
                    buttonStyle,
                    buttonBackground,
                    change, read,
                )
            }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    @Composable
    private fun StepperRow(
        label: (Int) -> String,
        min: Int,
        max: Int,
        enabled: Boolean,
        description: String,
        valueStyle: TextStyle,
        buttonStyle: TextStyle,
        buttonBackground: Color,
        change: (Int) -> Unit,
        read: () -> Int,
    ) {
        // Seeded once from read; after that it changes only inside updateValue.
        var current by remember { mutableIntStateOf(read()) }
        val updateValue = remember(change, read, min, max) {
            { delta: Int ->
                change((read() + delta).coerceIn(min, max))
                // Reading back shows whatever change actually stored, even if it adjusted or
                // ignored the value.
                current = read()
            }
        }
        // description is prefixed to form both button descriptions, e.g. "Decrease sync interval".
        IntervalStepper(
            label = label(current),
            value = current,
            min = min,
            max = max,
            enabled = enabled,
            decreaseDescription = "Decrease $description",
            increaseDescription = "Increase $description",
            labelStyle = valueStyle,
            buttonStyle = buttonStyle,
            buttonColor = buttonBackground,
            onStep = updateValue,
        )
    }
}
