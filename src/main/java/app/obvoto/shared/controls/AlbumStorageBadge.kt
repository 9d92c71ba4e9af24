/*
 * Shows a caller-supplied icon that reveals an album's storage path in two ways: a tooltip above
 * the icon, and a dialog opened by clicking it. The only local state is a boolean that opens and
 * closes that dialog, so the badge needs no outside state beyond the location.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun AlbumStorageBadge(
    location: AlbumStorageLocation,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit,
) {
    // Keyed on location, so a new location starts with the dialog closed instead of carrying over
    // a previous open state.
    var showPath by remember(location) { mutableStateOf(false) }
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(
            TooltipAnchorPosition.Above,
        ),
        tooltip = {
            PlainTooltip {
                // Capped at 320dp so long paths wrap instead of stretching the tooltip across the
                // screen.
                Text(
                    text = location.path,
                    modifier = Modifier.widthIn(max = 320.dp),
                )
            }
        },
        state = rememberTooltipState(),
        modifier = modifier,
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .semantics {
                    // Screen readers announce the storage kind's label rather than the full path,
                    // which they reach through the click action.
                    contentDescription = location.kind.label
                }
                .clickable(
                    role = Role.Button,
                    onClickLabel = "Show storage location",
                ) { showPath = true },
        ) { icon() }
    }
    // Both dismissing and pressing Close set showPath to false, which removes the dialog on the
    // next recomposition.
    if (showPath) {
        AlertDialog(
            onDismissRequest = { showPath = false },
            title = { Text("Storage location") },
            text = {
                SelectionContainer {
                    // Wrapped in SelectionContainer so the user can select and copy the path text.
                    Text(location.path)
                }
            },
            confirmButton = {
                TextButton(onClick = { showPath = false }) { Text("Close") }
            },
        )
    }
}
