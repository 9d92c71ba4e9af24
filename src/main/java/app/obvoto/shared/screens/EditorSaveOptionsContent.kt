/*
 * Renders the editor's save sheet as one stateless composable. The caller passes in the overwrite
 * flag, the destination path and the icons, and the user's choices come back through callbacks, so
 * the sheet keeps no state of its own beyond its scroll position. The two-card choice row controls
 * everything below it: when overwrite is true, one explanatory line is shown; otherwise the
 * destination block and its optional buttons appear. The primary button's label follows the same
 * flag. EditorSaveChoice draws each card and reports taps through onSelect, which the parent maps
 * to onSelectOverwrite(true) or onSelectOverwrite(false). Cancel and the close icon both call
 * onDismiss.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Editor-owned modal content for the save sheet: a scrollable column that lets
 * the user overwrite the original or save a copy to a chosen folder.
 */
@Composable
fun EditorSaveOptionsContent(
    name: String?,
    destinationPath: String,
    overwrite: Boolean,
    allowOverwrite: Boolean,
    overwriteIcon: Painter,
    copyIcon: Painter,
    folderIcon: Painter,
    closeIcon: Painter,
    onSelectOverwrite: (Boolean) -> Unit,
    onResetDestination: (() -> Unit)?,
    onChooseDestination: (() -> Unit)?,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
) {
    // The theme colour scheme is read once here and reused for the drag handle tint and the folder
    // icon tint below.
    val colors = MaterialTheme.colorScheme
    // verticalScroll lets content taller than the available height scroll instead of being
    // clipped.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(start = 22.dp, top = 12.dp, end = 22.dp, bottom = 20.dp),
    ) {
        // Drag handle
        Surface(
            modifier = Modifier.align(Alignment.CenterHorizontally)
                .size(width = 34.dp, height = 4.dp),
            shape = RoundedCornerShape(2.dp),
            color = colors.onSurface.copy(alpha = 0.35f),
        ) {}

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title all the remaining width, which pushes the close button to
            // the end of the row.
            Text(
                "Save edit",
                fontSize = 22.sp,
                modifier = Modifier.weight(1f),
            )
            IconButton(
                onClick = onDismiss,
            ) {
                Icon(closeIcon, contentDescription = "Close save sheet")
            }
        }
        // Null, empty and whitespace-only names all skip this line. When the check is false,
        // isNullOrBlank lets Kotlin treat name as a non-null String inside the block.
        if (!name.isNullOrBlank()) {
            Text(
                text = name,
                fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 20.dp),
            )
        }

        // selectableGroup marks the two cards as a single radio group for accessibility services.
        Row(
            modifier = Modifier.fillMaxWidth().selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The card is disabled and dimmed when allowOverwrite is false. Its selected look
            // still follows overwrite on its own, without regard to enabled.
            EditorSaveChoice(
                title = "Overwrite",
                description = "Replace original",
                icon = overwriteIcon,
                selected = overwrite,
                enabled = allowOverwrite,
                modifier = Modifier.weight(1f),
                onSelect = { onSelectOverwrite(true) },
            )
            // This card is always enabled, so at least one choice can always be tapped.
            EditorSaveChoice(
                title = "Save a copy",
                description = "Keep original",
                icon = copyIcon,
                selected = !overwrite,
                enabled = true,
                modifier = Modifier.weight(1f),
                onSelect = { onSelectOverwrite(false) },
            )
        }

        // The overwrite flag swaps this whole block: either a single sentence, or the destination
        // details with their controls.
        if (overwrite) {
            Text(
                text = "The edited file replaces the original in its current folder.",
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
            )
        } else {
            Text(
                "SAVE TO",
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 22.dp),
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(folderIcon, null, modifier = Modifier.size(24.dp), tint = colors.primary)
                Column(modifier = Modifier.weight(1f)) {
                    // Shows the last path segment as the folder name. For example,
                    // "/storage/Pictures/Edits/" trims to "/storage/Pictures/Edits" and yields
                    // "Edits". Without trimEnd, a trailing slash would yield an empty name. A path
                    // with no slash is shown whole.
                    Text(
                        text = destinationPath.trimEnd('/').substringAfterLast('/'),
                        fontSize = 14.sp,
                    )
                    // The full path sits under the short name so folders with the same name can be
                    // told apart.
                    Text(
                        text = destinationPath,
                        fontSize = 12.sp,
                    )
                }
            }
            // The button row appears only when both callbacks are non-null. If either one is null,
            // the destination is shown read-only.
            if (onResetDestination != null && onChooseDestination != null) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    OutlinedButton(
                        onClick = onResetDestination,
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text("Reset") }
                    OutlinedButton(
                        onClick = onChooseDestination,
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                    ) {
                        Icon(
                            folderIcon,
                            contentDescription = null,
                            modifier = Modifier.padding(end = 8.dp).size(20.dp),
                        )
                        Text("Choose folder")
                    }
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text("Cancel") }
            // weight(1f) gives the save button the width left over after Cancel. Its label mirrors
            // the overwrite flag, so the action it performs is named on the button.
            Button(
                onClick = onSave,
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            ) {
                Text(
                    if (overwrite) "Overwrite original" else "Save copy",
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Draws one option card that behaves as a radio button. Its colours come first from selected
 * (primary or onSurface) and then from enabled (full or 38% alpha).
 */
@Composable
private fun EditorSaveChoice(
    title: String,
    description: String,
    icon: Painter,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onSelect: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val contentColor = if (selected) colors.primary else colors.onSurface
    // Example: a card that is selected but disabled draws its icon and text in primary at 38%
    // alpha.
    val visualColor = if (enabled) contentColor else contentColor.copy(alpha = 0.38f)
    // selectable with Role.RadioButton handles both clicks and accessibility. When selected, the
    // background blends 16% of the way from surface toward primary. When not selected, the border
    // is onSurface at 0.35 alpha if enabled and at 0.16 alpha if not.
    Surface(
        modifier = modifier.selectable(
            selected = selected,
            enabled = enabled,
            role = Role.RadioButton,
            onClick = onSelect,
        ),
        shape = RoundedCornerShape(16.dp),
        color = if (selected) lerp(colors.surface, colors.primary, 0.16f) else colors.surface,
        border = androidx.compose.foundation.BorderStroke(
            1.dp,
            if (selected) colors.primary else colors.onSurface.copy(alpha = if (enabled) 0.35f else 0.16f),
        ),
    ) {
        // Gives each card a minimum height of 104dp and centres the icon and texts inside it.
        Box(
            modifier = Modifier.heightIn(min = 104.dp).padding(8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(icon, null, modifier = Modifier.size(24.dp), tint = visualColor)
                Text(
                    title,
                    fontSize = 14.sp,
                    color = visualColor,
                    textAlign = TextAlign.Center,
                )
                Text(
                    description,
                    fontSize = 11.sp,
                    color = visualColor,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
