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

/**
 * Shared structural layout for note editor screens.
 *
 * Stacks [header], [title], [status], [attachments], [body] and [links] in a single Column.
 * [body] receives a modifier that weights it to fill the remaining vertical space.
 */
@Composable
fun NoteEditorLayout(
    header: @Composable () -> Unit,
    title: @Composable () -> Unit,
    status: @Composable () -> Unit,
    attachments: @Composable () -> Unit,
    body: @Composable (Modifier) -> Unit,
    links: @Composable () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // fillMaxSize gives the Column a bounded height for body's weight to divide.
    Column(modifier = modifier.fillMaxSize()) {
        Box(modifier = Modifier.fillMaxWidth().height(56.dp)) { header() }
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) { title() }
        status()
        attachments()
        // Weighted children are measured last, so body gets only the height left after header,
        // title, status, attachments and links, which keeps links at the bottom.
        body(Modifier.fillMaxWidth().weight(1f))
        links()
    }
}
