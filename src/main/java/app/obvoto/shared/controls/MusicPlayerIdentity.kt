/*
 * Stacks a title and an optional dimmed detail line in a column. Compact mode left-aligns both
 * lines and limits the title to one 16sp line. Otherwise both lines are centred and the title gets
 * up to two 22sp lines.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

@Composable
fun MusicPlayerIdentity(
    title: String,
    detail: String?,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // Both texts fill the width, so their textAlign, not this alignment, decides where the words
    // sit.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            modifier = Modifier.fillMaxWidth(),
            textAlign = if (compact) TextAlign.Start else TextAlign.Center,
            maxLines = if (compact) 1 else 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = if (compact) 16.sp else 22.sp),
        )
        // A null detail leaves only the title, with no empty second line.
        detail?.let {
            Text(
                text = it,
                modifier = Modifier.fillMaxWidth(),
                textAlign = if (compact) TextAlign.Start else TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style =
                    MaterialTheme.typography.bodyMedium.copy(
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.70f),
                        fontSize = 14.sp,
                    ),
            )
        }
    }
}
