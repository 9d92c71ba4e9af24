/*
 * Stacks a header, a content slot and an optional footer in a column that fills its parent,
 * aligned top and start, with the content taking the leftover height.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun EmptyFoldersLayout(
    header: @Composable () -> Unit,
    content: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier,
    footer: @Composable () -> Unit = {},
) {
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        header()
        // weight resolves only inside ColumnScope, so the modifier is built here and passed to
        // content, which must apply it so the footer stays below.
        content(Modifier.fillMaxWidth().weight(1f))
        footer()
    }
}
