/*
 * Shows a full-width, padded line of text that can optionally be announced by screen readers when
 * its content changes.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * When `announce` is true, the text becomes a polite live region, so changes are announced after
 * current speech instead of interrupting it. When it is false, no live region is set.
 */
@Composable
fun NotebookMessage(
    text: String, modifier: Modifier = Modifier, style: TextStyle = MaterialTheme.typography.bodyMedium,
    announce: Boolean = false,
) = Text(
    text, modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)
        .semantics(mergeDescendants = false) { if (announce) liveRegion = LiveRegionMode.Polite }, style = style,
)
