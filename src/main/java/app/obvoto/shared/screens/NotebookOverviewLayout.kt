/*
 * Stacks the slots top to bottom in a full-size column; header and search get fixed 56dp
 * full-width boxes, while profile, status and footer size themselves.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun NotebookOverviewLayout(
    header: @Composable () -> Unit,
    profile: @Composable () -> Unit,
    search: @Composable () -> Unit,
    status: @Composable () -> Unit,
    rows: @Composable (Modifier) -> Unit,
    create: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    footer: @Composable () -> Unit = {},
) {
    Column(modifier.fillMaxSize()) {
        Box(Modifier.fillMaxWidth().height(56.dp)) { header() }
        profile()
        Box(Modifier.fillMaxWidth().height(56.dp)) { search() }
        status()
        // Rows fill whatever height remains via weight, but only if the slot applies the passed
        // modifier; otherwise create sits right under the rows.
        rows(Modifier.fillMaxWidth().weight(1f))
        // Padding comes before height, so the create box occupies 8 + 56 + 12 = 76dp vertically.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 12.dp)
                .height(56.dp)
        ) { create() }
        footer()
    }
}
