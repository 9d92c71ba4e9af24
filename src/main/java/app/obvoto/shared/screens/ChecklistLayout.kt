/*
 * Builds a checklist screen from three composables: a full-size column that stacks a status slot,
 * a task area and a feedback slot; a generic task list that hands its entries to ReorderableList;
 * and a task row that keeps its own expanded flag and renders through TaskCard.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.TaskCard

@Composable
fun ChecklistLayout(status: @Composable () -> Unit, tasks: @Composable (Modifier) -> Unit, feedback: @Composable () -> Unit = {}, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        status()
        // Modifier.weight is only reachable inside the Column's scope, so the modifier is built
        // here. With weight 1f, the task area takes all the height left after status and feedback
        // are measured, which keeps feedback at the bottom.
        tasks(Modifier.fillMaxWidth().weight(1f))
        feedback() }
}

@Composable
fun <T> ChecklistTaskList(entries: List<T>, id: (T) -> String, title: (T) -> String, bottomInset: Dp, reorderEnabled: Boolean, onReorder: (List<String>) -> Unit, handleIcon: @Composable () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.(T) -> Unit) {
    // The bottom inset becomes bottom content padding, and the lambda drops ReorderableList's
    // second row argument so callers only see the entry.
    ReorderableList(entries, id, title, modifier.fillMaxSize(), reorderEnabled, onReorder, PaddingValues(bottom = bottomInset), Alignment.Top, handleIcon) { entry, _ -> content(entry) }
}

@Composable
fun ChecklistTaskRow(id: String, title: String, done: Boolean, enabled: Boolean, onDone: (Boolean) -> Unit, onEdit: () -> Unit, modifier: Modifier = Modifier, info: String = "", textStyle: TextStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 17.sp), thumbnail: (@Composable () -> Unit)? = null, links: @Composable () -> Unit = {}, editor: @Composable () -> Unit = {}, details: @Composable () -> Unit = {}) {
    // Expansion state survives recreation and resets when the task id changes.
    val expanded = rememberSaveable(id) { mutableStateOf(false) }
    // The toggle callback flips the saved flag, and TaskCard is then recomposed with the opposite
    // expanded value on each call.
    TaskCard(title, done, expanded.value, enabled, onDone, { expanded.value = !expanded.value }, onEdit, modifier, info, textStyle, thumbnail, links, editor, details)
}
