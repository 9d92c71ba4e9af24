/*
 * Renders a scrollable screen for picking folders, setting a marker option, running a scan and
 * moving the results to the Recycle Bin. It holds no state besides the scroll position: it draws
 * one EmptyFoldersContentState snapshot, and every control hands its action to a caller lambda,
 * which then supplies a new state. The busy flag gates most controls: it disables folder editing
 * and the toggle, hides the recycle action, and shows a spinner and Stop. ActionButton gives every
 * button the same full-width styled look.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.SettingsToggleRow

@Composable
fun EmptyFoldersContent(
    state: EmptyFoldersContentState,
    style: EmptyFoldersStyle,
    onAdd: () -> Unit, onRemove: (String) -> Unit,
    onMarkers: (Boolean) -> Unit, onScan: () -> Unit, onRecycle: () -> Unit, onStop: () -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp, 8.dp, 16.dp, 20.dp), onHistory: (() -> Unit)? = null,
    onSystemAdd: (() -> Unit)? = null,
    selectionHint: String = "Add as many folders as you need. Android's system folder picker adds one folder at a time; your list is saved.",
    safetyNote: String = "Each selected top folder is kept. Text documents, videos, other files and protected folders are not removed. Folders and markers go to Recycle Bin; empty folders usually reclaim very little space."
) {
    // Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls with
    // it.
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(contentPadding)) {
        // Shown only when onHistory is non-null, and never disabled, even while busy.
        onHistory?.let { ActionButton(style, "History", onClick = it) }
        if (state.folders.isEmpty()) BasicText("No folders selected", style = style.text)
        // Remove passes folder.id, not the label, to onRemove. The glyph's colour is set
        // explicitly, so it is dimmed to 38% alpha by hand while busy to match the disabled
        // button.
        state.folders.forEach { folder -> Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { BasicText(folder.label, modifier = Modifier.weight(1f).padding(vertical = 10.dp), style = style.text.copy(fontSize = 15.sp)); IconButton({ onRemove(folder.id) }, modifier = Modifier.size(48.dp).semantics(mergeDescendants = false) { contentDescription = "Remove ${folder.label} from list" }, enabled = !state.busy) { BasicText("×", style = style.text.copy(fontSize = 24.sp, color = style.text.color.copy(alpha = if (state.busy) .38f else 1f))) } } }
        ActionButton(style, "Add folder", enabled = !state.busy, onClick = onAdd)
        onSystemAdd?.let { ActionButton(style, "Add folder from system Files", enabled = !state.busy, onClick = it) }
        BasicText(selectionHint, style = style.text)
        // Disabled while busy; a change goes out through onMarkers and shows only once the caller
        // updates state.markers.
        SettingsToggleRow("Include folders containing only an empty .nomedia marker", state.markers, !state.busy, style.text, style.primary, style.onPrimary, style.surface, style.outline, style.outline, onCheckedChange = onMarkers)
        BasicText(safetyNote, modifier = Modifier.padding(vertical = 12.dp), style = style.text)
        if (state.busy) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = style.primary) }
        // A polite live region lets screen readers announce status changes without cutting off
        // current speech.
        BasicText(state.status, modifier = Modifier.semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite }, style = style.text.copy(fontSize = 16.sp))
        // All three conditions must hold: for example, enabled and idle but with zero folders
        // still leaves Run scan disabled.
        ActionButton(style, "Run scan", enabled = state.enabled && !state.busy && state.folders.isNotEmpty(), onClick = onScan)
        // This button is left out entirely rather than disabled unless the state is enabled, idle
        // and canRecycle.
        if (state.enabled && !state.busy && state.canRecycle) ActionButton(style, "Move to Recycle Bin", onClick = onRecycle)
        // Stop appears only while busy, when every other control except History is disabled or
        // hidden.
        if (state.busy) ActionButton(style, "Stop", onClick = onStop)
        // With three preview lines and remaining = 12, this shows the three lines and then "… and
        // 12 more". With an empty preview but remaining > 0, the text starts with a newline.
        if (state.preview.isNotEmpty() || state.remaining > 0) BasicText(state.preview.joinToString("\n") + if (state.remaining > 0) "\n… and ${state.remaining} more" else "", modifier = Modifier.padding(vertical = 16.dp), style = style.text.copy(fontSize = 14.sp))
    }
}

@Composable private fun ActionButton(style: EmptyFoldersStyle, label: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The 44dp minimum height keeps the touch target usable. The label colour is explicit, so
    // disabled buttons dim it to 38% alpha themselves.
    Button(onClick, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).heightIn(min = 44.dp), enabled = enabled, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = style.button, contentColor = style.onButton)) { BasicText(label, style = style.text.copy(fontSize = 16.sp, color = style.onButton.copy(alpha = if (enabled) 1f else .38f))) }
}
