/*
 * Lays out a titled prompt with a close button and two command buttons, each wired to its own
 * callback. The caller decides what picking a folder, using the default or keeping the sync
 * running does.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * Asks where a new sync folder comes from: a picked folder or the default one. Closing the prompt
 * lets the paused sync keep running.
 */
@Composable
fun SyncAddFolderPrompt(
    title: String,
    pickLabel: String,
    defaultLabel: String,
    onKeepRunning: () -> Unit,
    onPickFolder: () -> Unit,
    onUseDefault: () -> Unit,
    titleStyle: TextStyle,
    commandStyle: TextStyle,
    closeIcon: @Composable () -> Unit,
) = Column(Modifier.fillMaxWidth().padding(16.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BasicText(title, Modifier.weight(1f), style = titleStyle)
        // The Close description sits on the button, so the caller's icon needs no label of its
        // own.
        IconButton(onKeepRunning, Modifier.semantics { contentDescription = "Close" }) { closeIcon() }
    }
    // The pick choice comes before the default one. Each label is wrapped in a SyncPairCommand
    // with only onClick set besides the label.
    SyncPairCommandButton(SyncPairCommand(pickLabel, onClick = onPickFolder), commandStyle)
    SyncPairCommandButton(SyncPairCommand(defaultLabel, onClick = onUseDefault), commandStyle)
}
