/*
 * Provides two stateless Compose controls for stepping through groups of duplicates: a header row
 * with a Close button, a centered group counter and a caller-supplied trailing slot, and a slider
 * that reports seek positions. Neither holds state, so callers own the numbers, the fraction and
 * what closing or seeking does.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign

@Composable
fun DuplicateComparisonHeader(
    groupNumber: Int,
    groupCount: Int,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    closeEnabled: Boolean = true,
    leadingModifier: Modifier = Modifier,
    trailingModifier: Modifier = Modifier,
    trailing: @Composable () -> Unit = {},
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = leadingModifier,
            contentAlignment = Alignment.Center,
        ) {
            TextButton(onClick = onClose, enabled = closeEnabled) {
                Text("Close")
            }
        }
        // The weight lets the counter fill the width between the two boxes; the total is raised to
        // at least 1, so zero groups reads "Group 0 of 1", while groupNumber is shown unchanged.
        Text(
            text = "Group $groupNumber of ${groupCount.coerceAtLeast(1)}",
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.Center,
        )
        Box(
            modifier = trailingModifier,
            contentAlignment = Alignment.Center,
        ) {
            trailing()
        }
    }
}

@Composable
fun DuplicateComparisonSeek(
    fraction: Float,
    description: String,
    onSeek: (Float) -> Unit,
    onSeekFinished: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The shown value is clamped to 0..1, so 1.3 draws a full slider; onSeek receives each value
    // while dragging, and onSeekFinished runs when the change ends.
    Slider(
        value = fraction.coerceIn(0f, 1f),
        onValueChange = onSeek,
        modifier = modifier.semantics { contentDescription = description },
        enabled = enabled,
        onValueChangeFinished = onSeekFinished,
    )
}
