/*
 * Lays out a stateless confirmation panel: a header carrying the title and a Close action, a body
 * of explanation text, then a filled accept button above an outlined cancel button. The caller
 * owns every string and both callbacks, and decides when the panel is shown or removed.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.ScreenHeader

@Composable
internal fun FolderRestoreReview(
    title: String,
    explanation: String,
    acceptLabel: String,
    cancelLabel: String,
    onAccept: () -> Unit,
    onDismiss: () -> Unit,
    closeIcon: @Composable () -> Unit,
    titleStyle: TextStyle = MaterialTheme.typography.headlineSmall,
    buttonShape: Shape = MaterialTheme.shapes.large,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The header's Close action and the outlined button both call onDismiss, so the two ways
        // out behave the same.
        ScreenHeader(
            title = title,
            titleStyle = titleStyle,
            actions = { HeaderAction("Close", onDismiss, icon = closeIcon) },
        )
        Text(
            text = explanation,
            modifier = Modifier.padding(top = 12.dp, bottom = 16.dp),
            style = MaterialTheme.typography.bodyLarge,
        )
        // Only this filled button calls onAccept; both buttons share buttonShape and span the full
        // width.
        Button(onClick = onAccept, modifier = Modifier.fillMaxWidth(), shape = buttonShape) {
            Text(acceptLabel)
        }
        OutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth(), shape = buttonShape) {
            Text(cancelLabel)
        }
    }
}
