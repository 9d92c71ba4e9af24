/*
 * Renders one card of a step-by-step tour from a zero-based step index and a total count. The
 * caller keeps which step is current and decides what onAction and onSkip do.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** One step of a guided tour: "2 of 5", title, message, Skip and the step's action. */
@Composable
fun SpotlightTutorialCard(
    index: Int,
    count: Int,
    title: String,
    message: String,
    actionLabel: String,
    onAction: () -> Unit,
    onSkip: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The width cap keeps the card narrow on wide screens. The polite live region lets a screen
    // reader announce new content when the caller swaps steps, without cutting off speech already
    // in progress.
    Card(modifier.widthIn(max = 360.dp).semantics { liveRegion = LiveRegionMode.Polite }) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // index is zero-based, so index 1 with count 5 reads "2 of 5".
            Text("${index + 1} of $count", style = MaterialTheme.typography.labelMedium)
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(message, style = MaterialTheme.typography.bodyMedium)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The last step has nothing left to skip.
                if (index < count - 1) TextButton(onClick = onSkip) { Text("Skip") }
                // The weighted spacer pushes the action button to the end, so it stays at the far
                // side even when Skip is hidden.
                Spacer(Modifier.weight(1f))
                Button(onClick = onAction) { Text(actionLabel) }
            }
        }
    }
}
