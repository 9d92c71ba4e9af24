/*
 * Lays out a full-width row of action buttons aligned to the end: an optional outlined cancel
 * button followed by a filled confirm button whose text and enabled state come from the caller.
 * Both buttons share one shape and one text style, so a caller styles the pair with a single
 * argument each.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle

@Composable
fun DestinationActions(
    label: String,
    enabled: Boolean,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    onCancel: (() -> Unit)? = null,
    fillConfirm: Boolean = false,
    shape: Shape = ButtonDefaults.shape,
    textStyle: TextStyle = MaterialTheme.typography.labelLarge,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The cancel button is only shown when a cancel action is given.
        onCancel?.let {
            androidx.compose.material3.OutlinedButton(
                onClick = it,
                shape = shape,
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.primary,
                ),
            ) {
                Text("Cancel", style = textStyle)
            }
        }
        // With fillConfirm the confirm button gets weight 1f, so it stretches over whatever width
        // the cancel button leaves; otherwise it keeps its natural width at the end of the row.
        // Only this button follows enabled, so cancel stays clickable while confirm is disabled.
        Button(
            onClick = onConfirm,
            modifier = if (fillConfirm) Modifier.weight(1f) else Modifier,
            enabled = enabled,
            shape = shape,
        ) {
            Text(label, style = textStyle)
        }
    }
}
