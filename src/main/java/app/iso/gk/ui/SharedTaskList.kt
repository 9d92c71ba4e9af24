/*
 * Keeps the task rows as Compose state and draws them through ChecklistTaskList. The owner pushes
 * tasks and their attachments in with submitList and assigns the callback fields. Each row's
 * check, edit, attach, more and attachment actions call those callbacks with the task's id.
 * Drawing only reads state, so a change shows up once the owner submits a new list.
 */
package app.iso.gk.ui

import android.content.Context
import android.widget.TextView
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import app.iso.gk.R
import app.iso.gk.notes.NoteAttachment
import app.iso.gk.notes.SharedAttachmentStripSingletons
import app.iso.gk.notes.TodoItem
import app.obvoto.shared.controls.AttachmentStrip
import app.obvoto.shared.screens.ChecklistTaskList
import app.obvoto.shared.screens.ChecklistTaskRow

/**
 * The tasks of one list: each row checks off, edits its text, and shows the task's attachments
 * with Attach and More actions. Reordering by the handle reports the new id order.
 */
class SharedTaskList(private val c: Context, private val onReorder: (List<String>) -> Unit) {
    /**
     * Every callback starts as a no-op, so a row does nothing until the owner assigns it; each one
     * receives the task id first.
     */
    var onDone: (String, Boolean) -> Unit = { _, _ -> }
    /**
     * The third argument is a completion callback; the edit dialog below passes an empty one.
     */
    var onSave: (String, String, () -> Unit) -> Unit = { _, _, _ -> }
    var onAttach: (String) -> Unit = {}
    var onMore: (String) -> Unit = {}
    var onOpenAttachment: (String, NoteAttachment) -> Unit = { _, _ -> }
    var onRemoveAttachment: (String, NoteAttachment) -> Unit = { _, _ -> }
    /**
     * Replacing this list in submitList recomposes RenderContent.
     */
    private var rows by mutableStateOf(emptyList<TaskPresentation>())
    /**
     * Never added to the screen; RenderContent reads its currentTextColor so drawn text takes the
     * theme's TextView colour.
     */
    private val reference = TextView(c).apply { textSize = 17f }

    /**
     * Only the second half of each media pair is used: the attachments for the task with that id,
     * or an empty list when the map has no entry.
     */
    fun submitList(tasks: List<TodoItem>, media: Map<String, Pair<String, List<NoteAttachment>>>) {
        rows = tasks.map { TaskPresentation(it, media[it.id]?.second.orEmpty()) }
    }

    @Composable
    fun RenderContent(modifier: Modifier, bottomInset: Dp) {
        val style = TextStyle(Color(reference.currentTextColor))
        // Rows are keyed by task id, and dragging is enabled only with two or more rows; onReorder
        // receives the ids in their new order.
        ChecklistTaskList(rows, { it.task.id }, { it.task.text }, bottomInset, rows.size > 1, onReorder,
            { Icon(painterResource(R.drawable.ic_drag_handle), null) }, modifier) { row ->
            val task = row.task
            // The edit dialog opens only when the context is an Activity. The supporting line
            // reads, for example, "3 attached", and stays empty without attachments.
            ChecklistTaskRow(
                task.id, NoteLinks.taskLabel(task.text), task.done, true, { onDone(task.id, it) },
                { (c as? android.app.Activity)?.let { showSharedNameDialog(it, "Edit task", task.text) { text -> onSave(task.id, text) {} } } },
                Modifier.weight(1f), if (row.attachments.isEmpty()) "" else "${row.attachments.size} attached", style,
                details = {
                    if (row.attachments.isNotEmpty()) AttachmentStrip(row.attachments, { it.id }, { it.name },
                        { onOpenAttachment(task.id, it) }, { onRemoveAttachment(task.id, it) }, textStyle = style,
                        thumbnail = SharedAttachmentStripSingletons.thumbnail)
                    Row {
                        TextButton({ onAttach(task.id) }) { Text("Attach") }
                        TextButton({ onMore(task.id) }) { Text("More") }
                    }
                },
            )
        }
    }
}
