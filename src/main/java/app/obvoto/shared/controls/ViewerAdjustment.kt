/*
 * Renders a vertical group with a title, a slider and a reset action for one adjustable value. The
 * value is hoisted: the caller passes the current value and gets new ones through onChange, so the
 * group keeps no state of its own. The reset action only calls onReset, and filledReset chooses
 * which of two button forms draws it.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Viewer adjustment group: a title, a slider and a reset action.
 *
 * The reset action is a filled button when [filledReset] is set, otherwise a text button.
 */
@Composable
fun ViewerAdjustment(
    title: String,
    label: String,
    value: Float,
    onChange: (Float) -> Unit,
    range: ClosedFloatingPointRange<Float>,
    resetLabel: String,
    onReset: () -> Unit,
    modifier: Modifier = Modifier,
    steps: Int = 0,
    style: TextStyle = LocalTextStyle.current,
    active: Color = MaterialTheme.colorScheme.primary,
    inactive: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.24f),
    filledReset: Boolean = false,
    buttonColor: Color = MaterialTheme.colorScheme.secondaryContainer,
    buttonTextColor: Color = MaterialTheme.colorScheme.onSecondaryContainer,
    buttonStyle: TextStyle = style,
    resetDisplayLabel: String = resetLabel,
) {
    // fillMaxWidth comes after the caller's modifiers, so the group spans its parent's width even
    // when the caller sets no width.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title uses style with no color override, so its color comes only from that style.
        BasicText(
            text = title,
            style = style,
        )
        // The current value, range and steps are passed to the slider unchanged, and every change
        // goes straight to onChange.
        SettingsSlider(
            label = label,
            value = value,
            onValueChange = onChange,
            valueRange = range,
            steps = steps,
            activeTrackColor = active,
            inactiveTrackColor = inactive,
        )

        // Only the filled branch uses buttonColor, buttonTextColor, buttonStyle and
        // resetDisplayLabel; the text branch ignores all four.
        if (filledReset) {
            // The visible text may be resetDisplayLabel, so the semantics block still gives
            // accessibility services resetLabel. heightIn keeps the button at least 36 dp tall
            // even with small text.
            Button(
                onClick = onReset,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 6.dp)
                    .heightIn(min = 36.dp)
                    .semantics { contentDescription = resetLabel },
                shape = RoundedCornerShape(2.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = buttonColor,
                    contentColor = buttonTextColor,
                ),
            ) {
                // BasicText takes its color only from its style, so buttonTextColor is copied in
                // to match the button's contentColor.
                BasicText(
                    text = resetDisplayLabel,
                    style = buttonStyle.copy(color = buttonTextColor),
                )
            }
        } else {
            TextButton(onClick = onReset) {
                // Here resetLabel is both shown and read aloud, and Text takes the TextButton's
                // default colors.
                Text(text = resetLabel)
            }
        }
    }
}
