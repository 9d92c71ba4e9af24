/*
 * Renders a stateless editor form for a file-organizing rule, drawn from an OrganizerEditorState
 * snapshot, that reports every user action through callbacks. Small local composables share one
 * colour scheme and text style and build the pieces: labels, toggles, buttons, rounded cards and a
 * folder block. The cards are stacked with arrow glyphs between them: the source and its
 * exclusions, then the filename match, then the destination. Two notice cards follow, about name
 * conflicts and existing files. Nothing changes on screen until the caller updates the state it
 * passes back in.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.SettingsToggleRow

/**
 * The keyword field and the toggles show only the values held in state, so each callback must feed
 * a new state back for the edit to appear. onIncludeExisting defaults to a no-op and is only
 * reached when state.includeExisting is non-null.
 */
@Composable
internal fun OrganizerEditorContent(
    state: OrganizerEditorState,
    onSource: () -> Unit,
    onDestination: () -> Unit,
    onExclude: () -> Unit,
    onRemoveExclusion: (String) -> Unit,
    onKeyword: (String) -> Unit,
    onAllFiles: (Boolean) -> Unit,
    onRecursive: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    toggleStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    onIncludeExisting: (Boolean) -> Unit = {},
) {
    val colors = MaterialTheme.colorScheme
    // The size argument replaces only the font size of textStyle. Other style attributes are kept,
    // and the default is 14 sp.
    @Composable fun label(value: String, size: Int = 14) = Text(value, style = textStyle.copy(fontSize = size.sp), modifier = Modifier.padding(vertical = 6.dp))
    // Every toggle is built with enabled = true and a 48 dp minimum height, so none of them is
    // ever greyed out by this screen.
    @Composable fun toggle(value: String, enabled: Boolean, change: (Boolean) -> Unit) = SettingsToggleRow(
        title = value, checked = enabled, enabled = true, textStyle = toggleStyle, checkedTrackColor = colors.primary, checkedThumbColor = colors.onPrimary,
        uncheckedTrackColor = colors.surfaceVariant, uncheckedThumbColor = colors.onSurfaceVariant, uncheckedBorderColor = colors.outline, minHeight = 48.dp, onCheckedChange = change,
    )
    // The description becomes the accessibility label in place of the visible text. An example is
    // "Choose folder" being read as "Choose destination folder".
    @Composable fun action(value: String, description: String = value, click: () -> Unit) {
        OutlinedButton(click, Modifier.padding(vertical = 6.dp).semantics { contentDescription = description }) {
            Text(value, style = textStyle.copy(color = colors.primary, fontSize = 14.sp))
        }
    }
    @Composable fun card(content: @Composable ColumnScope.() -> Unit) = Surface(Modifier.fillMaxWidth(), RoundedCornerShape(18.dp), colors.surfaceContainer) {
        Column(Modifier.padding(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 14.dp), content = content)
    }
    // The to flag picks the captions, the path and the callback as one set. For example, to = true
    // with a blank state.destination shows "No destination selected", and the button calls
    // onDestination.
    @Composable fun folder(to: Boolean) {
        label(if (to) "To" else "From", 13)
        label(if (to) "Destination folder" else "Source folder", 20)
        label((if (to) state.destination else state.source).ifBlank { if (to) "No destination selected" else "No source selected" })
        action("Choose folder", if (to) "Choose destination folder" else "Choose source folder", if (to) onDestination else onSource)
    }

    Column(modifier.fillMaxWidth()) {
        card {
            folder(to = false)
            toggle("Include subfolders", state.recursive, onRecursive)
            label("Also check folders inside this source.")
            action("Exclude folders", click = onExclude)
            label("Excluded folders and everything inside them stay untouched. The destination is automatically excluded.")
            // Each row shows the exclusion's label, but the remove button passes exclusion.path.
            // The caller therefore identifies exclusions by path, not by label.
            state.exclusions.forEach { exclusion -> Row(verticalAlignment = Alignment.CenterVertically) { Text(exclusion.label, style = textStyle, modifier = Modifier.weight(1f)); action("Remove", "Remove exclusion ${exclusion.label}") { onRemoveExclusion(exclusion.path) } } }
        }
        Text("↓", style = textStyle.copy(fontSize = 24.sp), modifier = Modifier.align(Alignment.CenterHorizontally).padding(vertical = 6.dp))
        card {
            label("Match", 13); label("Filename contains", 20); toggle("All files", state.allFiles, onAllFiles); label("Move every file type without a filename filter. Name conflicts still ask you what to do.")
            // When allFiles is true the field is disabled and gets a fainter background (alpha
            // 0.15 instead of 0.3). The keyword stays in state and is still shown, just not
            // editable.
            TextField(state.keyword, onKeyword, Modifier.fillMaxWidth().semantics { contentDescription = "Filename keyword" }, enabled = !state.allFiles, textStyle = textStyle, label = { Text("Keyword, for example SHARE", style = textStyle) }, singleLine = true, colors = TextFieldDefaults.colors(focusedTextColor = textStyle.color, unfocusedTextColor = textStyle.color, focusedContainerColor = colors.surfaceVariant.copy(alpha = 0.3f), unfocusedContainerColor = colors.surfaceVariant.copy(alpha = 0.3f), disabledContainerColor = colors.surfaceVariant.copy(alpha = 0.15f)))
            label("Matches anywhere in the filename. Ignores capital letters.")
            label("Example: SHARE matches IMG_SHARE_001.jpg", 12)
        }
        Text("↓", style = textStyle.copy(fontSize = 24.sp), modifier = Modifier.align(Alignment.CenterHorizontally).padding(vertical = 6.dp))
        card { folder(to = true) }
        Spacer(Modifier.height(12.dp))
        card { label("Same name? Ask me", 16); label("Choose what to do when a filename already exists, just like a manual move. Files stay untouched until you decide.") }
        Spacer(Modifier.height(12.dp))
        // In the else branch the compiler has smart-cast includeExisting to a non-null Boolean,
        // which the toggle needs.
        card {
            // Without an includeExisting choice the rule only applies to new arrivals.
            if (state.includeExisting == null) { label("Only new arrivals", 16); label("Use Run matching now on Auto-organize to include existing files. The destination folder and its subfolders are excluded.") }
            else toggle("Include existing files", state.includeExisting, onIncludeExisting)
        }
    }
}
