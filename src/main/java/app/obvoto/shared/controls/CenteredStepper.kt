/*
 * Draws a one-row numeric stepper with a minus button, a centred label and a plus button. It holds
 * no state: each button calls onStep with a delta of -1 or +1, and the caller must recompose with
 * the new value and label. The plain and equalCells flags choose between outlined, filled and
 * borderless compact looks.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

@Composable
fun CenteredStepper(label: String, value: Int, minimum: Int, maximum: Int, enabled: Boolean, description: String, labelStyle: TextStyle, buttonStyle: TextStyle, buttonColor: Color, outlineColor: Color, equalCells: Boolean = false, modifier: Modifier = Modifier, plain: Boolean = false, onStep: (Int) -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Step button; disabled and dimmed once the value has reached the bound in its direction.
        @Composable fun cell(text: String, delta: Int, modifier: Modifier) {
            // The enabled flag gates both buttons. With value 5 and maximum 5, only the minus
            // button can be clicked, and only if minimum is below 5.
            val canStep = enabled && if (delta < 0) value > minimum else value < maximum
            // The plain flag takes precedence over equalCells, so the minimum height is 40dp when
            // plain, 56dp for equal cells and 48dp otherwise.
            val base = modifier.heightIn(min = if (plain) 40.dp else if (equalCells) 56.dp else 48.dp).padding(vertical = if (plain) 0.dp else 4.dp).then(if (plain) Modifier else if (equalCells) Modifier.background(buttonColor, shape) else Modifier.border(1.dp, outlineColor, shape))
            // The inner padding comes after clickable, so it pads the content inside the touch
            // target. Screen readers hear "Decrease" or "Increase" followed by the description.
            Box(base.semantics { contentDescription = "${if (delta < 0) "Decrease" else "Increase"} $description" }.clickable(enabled = canStep, role = Role.Button, onClick = { onStep(delta) }).padding(vertical = if (plain) 0.dp else 8.dp), contentAlignment = Alignment.Center) {
                // A disabled button keeps its colour but is drawn at 0.38 alpha.
                BasicText(text, style = buttonStyle.copy(color = buttonStyle.color.copy(alpha = if (canStep) 1f else 0.38f)))
            }
        }

        // With equal cells, all three children share the width equally. Otherwise the buttons get
        // fixed widths and the label takes what is left.
        cell("\u2212", -1, if (equalCells) Modifier.weight(1f) else Modifier.width(if (plain) 48.dp else 56.dp))
        // The label is announced as "description: label", and it gets a filled background only in
        // equal-cell mode.
        Box(Modifier.weight(1f).heightIn(min = if (plain) 40.dp else 48.dp).semantics { contentDescription = "$description: $label" }.then(if (equalCells) Modifier.padding(vertical = 4.dp).background(buttonColor, shape) else Modifier).padding(horizontal = 4.dp, vertical = if (plain) 0.dp else 8.dp), contentAlignment = Alignment.Center) {
            BasicText(label, style = if (equalCells) buttonStyle else labelStyle)
        }
        // onStep receives the delta rather than the new value.
        cell("+", 1, if (equalCells) Modifier.weight(1f) else Modifier.width(if (plain) 48.dp else 56.dp))
    }
}
