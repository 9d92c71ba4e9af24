/*
 * Draws the single-row top bar of a note editor. It shows a back action, a one-line title that
 * takes the leftover width, and then action buttons that each call a callback supplied by the
 * caller. Every icon comes from the caller's icon slot, which receives a fixed key per action. The
 * sync button and the overflow menu appear only when their callbacks are non-null, and the menu's
 * open state is held locally here.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun NoteEditorHeader(
    onBack: () -> Unit,
    onAttach: () -> Unit,
    onVoice: () -> Unit,
    onDelete: () -> Unit,
    deleteEnabled: Boolean = true,
    onSync: (() -> Unit)? = null,
    onLink: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    titleStyle: TextStyle = MaterialTheme.typography.titleLarge,
    icon: @Composable (String) -> Unit,
) {
    // Remembered across recompositions so the menu stays open while the row redraws. It returns to
    // false on dismissal or after the item is chosen.
    var moreMenuVisible by remember { mutableStateOf(false) }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(start = 4.dp),
    ) {
        HeaderAction(
            label = "Back",
            onClick = onBack,
            icon = { icon("back") },
        )

        // weight(1f) gives the title all the width the fixed actions leave over, so a long title
        // is cut with an ellipsis rather than pushing buttons out of the row.
        Text(
            text = "Edit note",
            style = titleStyle,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp),
        )

        // A null onSync removes the button entirely. The smart cast lets onSync be passed on as a
        // non-null lambda.
        if (onSync != null) {
            HeaderAction(
                label = "Sync",
                onClick = onSync,
                icon = { icon("sync") },
            )
        }

        HeaderAction(
            label = "Attach media or files",
            onClick = onAttach,
            icon = { icon("attach") },
        )

        HeaderAction(
            label = "Record or attach voice",
            onClick = onVoice,
            icon = { icon("voice") },
        )

        // Delete is always placed; deleteEnabled is only forwarded as enabled.
        HeaderAction(
            label = "Delete note",
            onClick = onDelete,
            enabled = deleteEnabled,
            icon = { icon("delete") },
        )

        // The overflow button exists only to hold the link item, so without onLink the whole menu
        // is left out.
        if (onLink != null) {
            // Box gives the DropdownMenu the more button as its anchor.
            Box {
                HeaderAction(
                    label = "More options",
                    onClick = { moreMenuVisible = true },
                    icon = { icon("more") },
                )
                DropdownMenu(
                    expanded = moreMenuVisible,
                    onDismissRequest = { moreMenuVisible = false },
                ) {
                    // The menu is closed before onLink runs, so it is hidden whatever onLink does
                    // next.
                    DropdownMenuItem(
                        text = { Text("Link entities") },
                        onClick = {
                            moreMenuVisible = false
                            onLink()
                        },
                    )
                }
            }
        }
    }
}
