package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** A duplicate-scan batch in the results strip: count is its number of groups. */
data class DuplicateResultBatch(
    val id: String,
    val name: String,
    val description: String,
    val count: Int,
    val busy: Boolean,
)

/** The batch's chip: name and group count, a spinner while it scans; a tap reports its id. */
@Composable
internal fun DuplicateResultBatchItem(batch: DuplicateResultBatch, onBatch: (String) -> Unit) = OutlinedButton(
    onClick = { onBatch(batch.id) },
    modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = batch.description },
) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(batch.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (batch.busy) CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
        else Text(batch.count.toString())
    }
}
