/*
 * Draws the apply and reset buttons for appearance settings in two looks, chosen by the sheetStyle
 * flag. AppearanceActions shows a full-width apply button, and adds a defaults button only when it
 * is given a defaults callback. AppearanceResetColor shows a single reset control. In sheet mode,
 * both public functions use the private outlined helper, which makes taller bordered buttons with
 * their own labels. The functions hold no state, and each click runs the lambda the caller passed
 * in.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun AppearanceActions(
    applyLabel: String,
    onApply: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onDefaults: (() -> Unit)? = null,
    sheetStyle: Boolean = false
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(if (sheetStyle) 0.dp else 8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Button(
            onClick = onApply,
            enabled = enabled,
            modifier = Modifier
                .fillMaxWidth()
                .then(if (sheetStyle) Modifier.heightIn(min = 56.dp) else Modifier)
        ) {
            Text(applyLabel)
        }

        // A null callback removes the defaults button entirely, and the enabled flag never
        // disables it.
        if (onDefaults != null) {
            if (sheetStyle) {
                AppearanceOutlinedAction(
                    label = "Use defaults",
                    onClick = onDefaults
                )
            } else {
                OutlinedButton(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onDefaults
                ) {
                    Text("Reset all settings")
                }
            }
        }
    }
}

@Composable
fun AppearanceResetColor(
    onReset: () -> Unit,
    sheetStyle: Boolean = false
) {
    if (sheetStyle) {
        AppearanceOutlinedAction(
            label = "Default blue",
            onClick = onReset
        )
    } else {
        // The plain reset is a borderless text button, lighter than the full-width outlined sheet
        // version.
        TextButton(onClick = onReset) {
            Text("Reset")
        }
    }
}

@Composable
private fun AppearanceOutlinedAction(
    label: String,
    onClick: () -> Unit
) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(horizontal = 0.dp, vertical = 4.dp),
        shape = RoundedCornerShape(8.dp),
        border = BorderStroke(width = 1.dp, color = MaterialTheme.colorScheme.outline),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp)
    ) {
        Text(label)
    }
}
