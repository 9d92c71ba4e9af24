/*
 * Draws the header row of a text editor screen. The row holds a back button, a one-line title,
 * undo, redo and reset controls, and a primary action button. When entry is true, undo, redo and
 * reset move into a dropdown menu and the action reads "Next"; otherwise they sit inline and the
 * action reads "Done". The enabled flag gates every clickable control, history's canUndo and
 * canRedo also gate undo and redo, and every icon button goes through EditorHeaderIcon.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TextEditorHeader(
    entry: Boolean,
    video: Boolean,
    enabled: Boolean,
    history: TextEditorHistory,
    style: TextStyle,
    surface: Color,
    panel: Color,
    accent: Color,
    backIcon: Painter,
    undoIcon: Painter,
    redoIcon: Painter,
    menuIcon: Painter,
    onBack: () -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onReset: () -> Unit,
    onPrimaryAction: () -> Unit
) {
    // Keying remember on entry recreates the flag as false whenever entry changes, so the menu
    // never carries an open state across a mode switch.
    var menu by remember(entry) { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .background(panel, RoundedCornerShape(16.dp))
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        EditorHeaderIcon(backIcon, "Cancel text", style.color, enabled, onBack)
        // Entry takes priority over video, so entry true with video true still shows "Edit text";
        // weight(1f) gives the title the leftover width and ellipsizes it.
        BasicText(
            text = if (entry) "Edit text" else if (video) "Video text" else "Photo text",
            style = style.copy(fontSize = 18.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        if (entry) {
            Box {
                EditorHeaderIcon(menuIcon, "Text editor options", style.color, enabled) {
                    menu = true
                }
                // Requiring enabled hides the menu without clearing menu, so if enabled returns
                // while menu is still true, the menu shows again.
                DropdownMenu(expanded = menu && enabled, onDismissRequest = { menu = false }) {
                    // Each item closes the menu before running its callback; reset has no history
                    // gate, but the menu only opens while enabled.
                    DropdownMenuItem(text = { Text("Undo") }, enabled = history.canUndo, onClick = { menu = false; onUndo() })
                    DropdownMenuItem(text = { Text("Redo") }, enabled = history.canRedo, onClick = { menu = false; onRedo() })
                    DropdownMenuItem(text = { Text("Reset edits") }, onClick = { menu = false; onReset() })
                }
            }
        } else {
            // Undo and redo need both enabled and a history flag; with nothing to undo the icon
            // renders at 0.35 alpha and ignores taps.
            EditorHeaderIcon(undoIcon, "Undo text edit", style.color, enabled && history.canUndo, onUndo)
            EditorHeaderIcon(redoIcon, "Redo text edit", style.color, enabled && history.canRedo, onRedo)
            // The wider 56 dp box stacks a glyph over a small label, and the semantics give the
            // pair one spoken description.
            Box(
                Modifier
                    .width(56.dp)
                    .height(48.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .clickable(enabled = enabled, role = Role.Button, onClick = onReset)
                    .semantics { contentDescription = "Reset text edits" },
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    BasicText("×", style = style.copy(fontSize = 24.sp, lineHeight = 24.sp))
                    BasicText("Reset edits", style = style.copy(fontSize = 9.sp))
                }
            }
        }
        // The accent-filled action uses surface as its text colour, and its spoken label names
        // where the action leads rather than the visible word.
        Box(
            Modifier
                .width(64.dp)
                .height(48.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(accent)
                .clickable(enabled = enabled, role = Role.Button, onClick = onPrimaryAction)
                .semantics { contentDescription = if (entry) "Next: text timing" else "Apply text" },
            contentAlignment = Alignment.Center
        ) {
            BasicText(if (entry) "Next" else "Done", style = style.copy(color = surface, fontSize = 12.sp))
        }
    }
}

/**
 * Gives each icon a 40 by 48 dp tappable box with rounded clipping.
 */
@Composable
private fun EditorHeaderIcon(
    artwork: Painter,
    description: String,
    tint: Color,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Box(
        Modifier
            .width(40.dp)
            .height(48.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center
    ) {
        // The icon carries no description because the enclosing Box supplies it through semantics;
        // the tint drops to 0.35 alpha when disabled.
        Icon(
            painter = artwork,
            contentDescription = null,
            tint = tint.copy(alpha = if (enabled) 1f else 0.35f),
            modifier = Modifier.size(24.dp)
        )
    }
}
