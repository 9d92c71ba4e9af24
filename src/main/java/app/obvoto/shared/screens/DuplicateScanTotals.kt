package app.obvoto.shared.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** The scan's size line and, once known, its file and byte counts. */
data class DuplicateScanTotals(val size: String, val filesAndBytes: String? = null)

/** Duplicate results title with the scan size under it; tapping the size asks for the details. */
@Composable
fun DuplicateResultsHeader(
    title: String,
    totals: DuplicateScanTotals,
    onTotals: () -> Unit,
    modifier: Modifier = Modifier,
) = Column(modifier) {
    Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
    Text(
        totals.size,
        Modifier.clickable(role = Role.Button, onClick = onTotals).padding(vertical = 2.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodySmall,
    )
}
