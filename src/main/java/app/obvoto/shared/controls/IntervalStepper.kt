/*
 * Draws a row with a label and a minus and a plus button that pass -1 or +1 to onStep. The control
 * holds no state, so the caller must apply the step and pass the new value back. Each button is
 * disabled when the row is disabled or the value sits at its bound, and is then drawn at 38%
 * alpha. The clickable outer box carries the spoken description and the button role, while the
 * symbol text is hidden from accessibility.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * onStep receives the delta, not the new value; min and max only decide which button is enabled,
 * so clamping is up to the caller.
 */
@Composable
fun IntervalStepper(
    label: String,
    value: Int,
    min: Int,
    max: Int,
    enabled: Boolean,
    decreaseDescription: String,
    increaseDescription: String,
    labelStyle: TextStyle,
    buttonStyle: TextStyle,
    buttonColor: Color,
    modifier: Modifier = Modifier,
    onStep: (Int) -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the label take all the width left after the two fixed 56 dp buttons and
        // the gap, which pushes them to the end of the row.
        BasicText(
            text = label,
            modifier = Modifier
                .weight(1f)
                .padding(end = 8.dp),
            style = labelStyle,
        )

        // With min = 1 and value = 1, value > min is false, so minus is disabled while plus stays
        // enabled whenever max is above 1.
        IntervalStepperStep(
            onStep = onStep,
            buttonColor = buttonColor,
            style = buttonStyle,
            symbol = "\u2212",
            description = decreaseDescription,
            enabled = enabled && value > min,
            delta = -1,
        )
        Spacer(modifier = Modifier.width(8.dp))
        IntervalStepperStep(
            onStep = onStep,
            buttonColor = buttonColor,
            style = buttonStyle,
            symbol = "+",
            description = increaseDescription,
            enabled = enabled && value < max,
            delta = 1,
        )
    }
}

@Composable
private fun IntervalStepperStep(
    onStep: (Int) -> Unit,
    buttonColor: Color,
    style: TextStyle,
    symbol: String,
    description: String,
    enabled: Boolean,
    delta: Int,
) {
    // The outer box keeps a touch target at least 48 dp tall even though the drawn pill inside may
    // be only 36 dp.
    Box(
        modifier = Modifier
            .width(56.dp)
            .heightIn(min = 48.dp)
            .semantics { contentDescription = description }
            .clickable(
                enabled = enabled,
                role = Role.Button,
            ) { onStep(delta) },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 36.dp)
                .background(
                    color = if (enabled) buttonColor else buttonColor.copy(alpha = 0.38f),
                    shape = RoundedCornerShape(12.dp),
                )
                .padding(vertical = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Clearing the symbol's semantics keeps screen readers from reading the minus or plus
            // glyph on top of the description.
            BasicText(
                text = symbol,
                modifier = Modifier.clearAndSetSemantics { },
                style = style.copy(
                    color = if (enabled) style.color else style.color.copy(alpha = 0.38f),
                ),
            )
        }
    }
}
