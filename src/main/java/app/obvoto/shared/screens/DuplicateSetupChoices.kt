/*
 * Lays out one choice per enum entry in a full-width row: one row for DuplicateScanMedia and one
 * for DuplicateScanComparison. Each cell gets weight 1f, so the cells split the width evenly. The
 * caller's choice lambda draws each cell and must apply the given Modifier for the weighting to
 * take effect.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.iso.gk.utils.DuplicateScanComparison
import app.iso.gk.utils.DuplicateScanMedia

@Composable
fun DuplicateMediaChoices(
    spacing: Dp = 5.dp,
    choice: @Composable (DuplicateScanMedia, Modifier) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Cells follow enum declaration order; adding an entry adds a cell and narrows the rest.
        DuplicateScanMedia.entries.forEach { media ->
            choice(media, Modifier.weight(1f))
        }
    }
}

@Composable
fun DuplicateComparisonChoices(
    choice: @Composable (DuplicateScanComparison, Modifier) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        DuplicateScanComparison.entries.forEach { comparison ->
            choice(comparison, Modifier.weight(1f))
        }
    }
}
