/*
 * Lays out a selection drawer header with a close action, a bold count label, optional mode
 * controls and caller-supplied group content. The compact flag chooses the layout: one row with
 * groups in a weighted 48dp box between count and modes, or two rows with groups full width below.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SelectionDrawerHeader(
    count: String,
    closeDescription: String,
    onClose: () -> Unit,
    closeIcon: @Composable () -> Unit,
    modes: (@Composable () -> Unit)?,
    groups: @Composable (Modifier) -> Unit,
    compact: Boolean = false,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, top = 4.dp, end = if (compact) 16.dp else 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HeaderAction(closeDescription, onClose, icon = closeIcon)
            // When compact, the count stays on one ellipsized line capped at 100dp; otherwise it
            // takes the row's spare width and may wrap.
            Text(
                count,
                if (compact) Modifier.padding(start = 4.dp).widthIn(max = 100.dp) else Modifier.weight(1f),
                fontWeight = FontWeight.Bold, fontSize = 18.sp, maxLines = if (compact) 1 else Int.MAX_VALUE,
                overflow = TextOverflow.Ellipsis,
            )
            if (compact) {
                Box(Modifier.weight(1f).padding(horizontal = 4.dp).height(48.dp).fillMaxWidth()) {
                    // In compact mode the groups render in this weighted box, with or without modes.
                    groups(Modifier.fillMaxSize())
                }
            }
            // When modes is null, the row ends after the count or groups.
            modes?.invoke()
        }
        if (!compact) {
            // Here groups get fillMaxWidth rather than fillMaxSize, so their own content sets
            // their height.
            groups(Modifier.fillMaxWidth())
        }
    }
}
