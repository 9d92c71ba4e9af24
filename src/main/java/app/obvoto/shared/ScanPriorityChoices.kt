/*
 * Draws one tappable card for each ScanPriority value, with all cards in an equal-width row, and
 * puts a fixed note below the row. The card equal to `selected` is highlighted, and any tap is
 * passed up through `onSelect`. The caller owns the selection: the highlight only moves when the
 * caller passes in a new `selected` value, which triggers recomposition.
 */
package app.obvoto.shared

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * This function emits the Row and the note Text as two separate siblings, so the caller's parent
 * layout decides how they are stacked.
 */
@Composable
internal fun ScanPriorityChoices(
    selected: ScanPriority,
    onSelect: (ScanPriority) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Cards appear in enum declaration order, and weight(1f) gives each the same width. A new
        // enum constant adds a card, but it also needs a branch in the glyph `when` below or the
        // code will not compile.
        ScanPriority.entries.forEach { priority ->
            val picked = selected == priority
            // A tap calls `onSelect` even on the card that is already picked.
            Surface(
                modifier = Modifier.weight(1f),
                onClick = { onSelect(priority) },
                shape = RoundedCornerShape(12.dp),
                color = if (picked) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainer,
                contentColor = if (picked) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface,
                border = BorderStroke(1.dp, if (picked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant),
            ) {
                Column(
                    Modifier.padding(horizontal = 6.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        if (picked) "✓" else when (priority) {
                            ScanPriority.APP -> "◷"
                            ScanPriority.GENERAL -> "⚖"
                            ScanPriority.SCAN -> "ϟ"
                        },
                        fontSize = 23.sp,
                    )
                    Text(priority.label, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    Text(priority.detail, fontSize = 10.sp, textAlign = TextAlign.Center)
                }
            }
        }
    }
    // This note sits outside the Row, so it is not part of the cards.
    Text(
        "Memory and heat limits always apply. Changes also apply to current and queued scans.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
}
