/*
 * Stacks a header, a content slot and an optional footer top to bottom in a column that fills its
 * parent.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * A shared full tool-page layout shell that stretches naturally to any media width.
 */
@Composable
fun ToolPageLayout(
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
        // Content receives a weight(1f) modifier so that, once applied, it fills the height the
        // header and footer leave and pushes the footer to the bottom.
        content(Modifier.fillMaxWidth().weight(1f))
        footer()
    }
}
