/*
 * Compose buttons for a media picker. A selection action shows the selected count in its label and
 * an error line when the count is over the limit. An album action is either a plain text button or
 * a full action button. Both full buttons are drawn by one private helper.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun MediaPickerSelectionAction(
    label: String,
    selectedCount: Int,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    maxSelection: Int = Int.MAX_VALUE,
    compact: Boolean = false,
    countInParentheses: Boolean = false,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The error shows only when the count is over the limit. With zero selected no text shows,
        // but the button below is still disabled.
        if (selectedCount > maxSelection) {
            Text("Select up to $maxSelection files", color = MaterialTheme.colorScheme.error)
        }
        // Example: label "Send" with 3 selected gives "Send 3", or "Send (3)" with parentheses.
        // The button is enabled only for 1..maxSelection, so 0, or 6 with a limit of 5, disables
        // it.
        MediaPickerAction(
            label = if (countInParentheses) "$label ($selectedCount)" else "$label $selectedCount",
            onClick = onConfirm,
            enabled = selectedCount in 1..maxSelection,
            compact = compact,
        )
    }
}

@Composable
internal fun MediaPickerAlbumAction(
    label: String,
    onAttach: () -> Unit,
    enabled: Boolean = true,
    inline: Boolean = false,
) {
    // The inline form skips the helper, so it gets no full width and no 48 dp minimum height.
    if (inline) TextButton(onClick = onAttach, enabled = enabled) { Text(label) }
    else MediaPickerAction(label, onAttach, enabled, compact = false)
}

@Composable
private fun MediaPickerAction(label: String, onClick: () -> Unit, enabled: Boolean, compact: Boolean) {
    // Compact keeps the button at its content size. Otherwise it fills the width and is at least
    // 48 dp tall.
    Button(
        onClick = onClick,
        modifier = if (compact) Modifier else Modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = enabled,
    ) { Text(label) }
}
