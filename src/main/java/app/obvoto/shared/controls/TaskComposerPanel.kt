/*
 * Stacks three caller-supplied composable slots top to bottom in a full-width, start-aligned
 * column: editor, then attachments, then actions, which defaults to drawing nothing.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun TaskComposerPanel(
    editor: @Composable () -> Unit,
    attachments: @Composable () -> Unit,
    actions: @Composable () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Call order sets on-screen order, so reordering these calls moves the sections.
        editor()
        attachments()
        actions()
    }
}
