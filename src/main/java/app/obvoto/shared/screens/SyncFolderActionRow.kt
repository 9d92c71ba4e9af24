package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/** The folder list's command row: the optional run button, then the add-folder action. */
@Composable
fun SyncFolderActionRow(
    modifier: Modifier,
    spacing: Dp,
    run: (@Composable () -> Unit)?,
    add: @Composable () -> Unit,
) = Row(modifier, Arrangement.spacedBy(spacing), Alignment.CenterVertically) {
    run?.invoke()
    add()
}
