/*
 * Lays out one notebook entry as a full-width column that extends the caller's modifier rather
 * than replacing it, and derives all three text sizes from one base style.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Notebook list row: 18sp bold title on one line at top, optional 14sp preview up to 2 lines,
 * then an optional 12sp date at bottom. Whole row is clickable via [onOpen].
 */
@Composable
fun NotebookRow(
    title: String,
    preview: String,
    date: String,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
) {
    // Clickable comes before padding, so the touch area and ripple cover the 20dp and 14dp insets
    // too.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(horizontal = 20.dp, vertical = 14.dp),
    ) {
        // The title is drawn even when empty, so every row keeps at least its title line.
        Text(
            text = title,
            style = textStyle.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // An empty preview adds no Text and none of its 4dp vertical gap.
        if (preview.isNotEmpty()) {
            Text(
                text = preview,
                style = textStyle.copy(fontSize = 14.sp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(vertical = 4.dp),
            )
        }
        if (date.isNotEmpty()) {
            // The date has no line limit, so a long value wraps instead of being cut off.
            Text(
                text = date,
                style = textStyle.copy(fontSize = 12.sp),
            )
        }
    }
}
