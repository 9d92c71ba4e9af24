/*
 * Shows a modal dialog where the user picks a color, kept as a local draft until confirmed. The
 * draft starts at initialColor; the wheel edits it and the preview strip repaints from it. Confirm
 * passes the draft to onConfirm, while cancel and outside dismissal call onDismiss without it. The
 * dialog does not hide itself, so callers stop showing it from their callbacks.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun EditorColorDialog(
    initialColor: Color,
    confirmLabel: String,
    cancelLabel: String,
    onDismiss: () -> Unit,
    onConfirm: (Color) -> Unit,
) {
    // Keyed on initialColor, so a new starting color from the caller discards any unconfirmed
    // edits instead of keeping the old draft across recomposition.
    var draft by remember(initialColor) { mutableStateOf(initialColor) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(draft) }) {
                Text(confirmLabel)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(cancelLabel)
            }
        },
        title = { Text("Color") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The preview strip is filled with the current draft so the pick is visible before
                // confirming.
                Box(
                    modifier = Modifier.fillMaxWidth().height(24.dp)
                        .background(draft, RoundedCornerShape(8.dp))
                )
                // Each wheel change only updates the draft; nothing reaches the caller until
                // confirm is pressed.
                AppearanceColorWheel(
                    color = draft,
                    onColor = { draft = it },
                )
            }
        },
    )
}
