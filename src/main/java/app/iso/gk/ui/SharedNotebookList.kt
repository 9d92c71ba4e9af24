/*
 * Bridges note summaries from view-based code into the shared Compose notebook list. submitList
 * turns each NoteSummary into a NotebookEntry and stores the result in observable state, and
 * enableReorder flips a second state flag. The lazily built ComposeView recomposes RenderContent
 * whenever either value changes. A TextView made from the same Context is only read for its text
 * color and typeface, so the Compose text follows the view theme.
 */
package app.iso.gk.ui

import android.content.Context
import android.text.format.DateUtils
import android.widget.TextView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.iso.gk.notes.NoteSummary
import app.obvoto.shared.screens.NotebookEntry
import app.obvoto.shared.screens.NotebookList

class SharedNotebookList(
    private val c: Context,
    private val todo: Boolean,
    private val onOpen: (String) -> Unit,
    private val onReorder: (List<String>) -> Unit,
) {

    /**
     * Starts empty, so the empty-notebook message shows until the first submitList.
     */
    private val entries = mutableStateOf<List<NotebookEntry>>(emptyList())
    private val enabled = mutableStateOf(false)
    private val reference = TextView(c)

    /**
     * Built on first access, and the same view is returned after that; its composition lasts until
     * the view tree's lifecycle is destroyed, not merely until it is detached.
     */
    val view: ComposeView by lazy {
        ComposeView(c).apply {
            id = R.id.notesList
            tag = "shared.notebook.list"
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { RenderContent(Modifier.fillMaxSize()) }
        }
    }

    fun enableReorder(value: Boolean) {
        enabled.value = value
    }

    fun submitList(rows: List<NoteSummary>) {
        val noun = if (todo) "list" else "note"
        entries.value = rows.map { s ->
            NotebookEntry(
                id = s.id,
                title = s.title.ifBlank { "Untitled $noun" },
                subtitle = s.preview.ifBlank { "Empty $noun" },
                timestamp = DateUtils.getRelativeTimeSpanString(
                    s.updated,
                    System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS,
                ).toString(),
            )
        }
    }

    @Composable
    fun RenderContent(modifier: Modifier = Modifier) {
        // An empty notebook shows its message in place of the list.
        if (entries.value.isEmpty()) {
                Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(stringResource(R.string.notes_empty))
                }
        } else NotebookList(
            entries = entries.value,
            onOpen = onOpen,
            modifier = modifier,
            reorderEnabled = enabled.value,
            onReorder = if (todo) onReorder else null,
            textStyle = TextStyle(Color(reference.currentTextColor), fontFamily = FontFamily(reference.typeface)),
            handleIcon = ComposableSingletonsSharedNotebookListKt.dragHandleIcon,
        )
    }
}
