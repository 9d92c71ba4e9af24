/*
 * Lays out a full-width row holding one action, labelled with label and styled with style, that
 * calls onConfirm when clicked.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

@Composable
fun SettingsConfirmRow(
    label: String,
    style: TextStyle,
    onConfirm: () -> Unit,
) {
    // Arrangement.End pushes the action to the trailing edge of the full-width row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.End,
    ) {
        HeaderTextAction(
            label = label,
            style = style,
            onClick = onConfirm,
        )
    }
}
