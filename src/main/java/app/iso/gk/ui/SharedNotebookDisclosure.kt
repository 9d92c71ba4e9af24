/*
 * Renders the shared notebook disclosure row from Compose and keeps its open state locally,
 * starting from initial. A 13sp TextView supplies the themed text color, size and typeface for the
 * row's text style.
 */
package app.iso.gk.ui

import android.content.Context
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

import app.obvoto.shared.controls.NotebookDisclosure

/** Native shell for the shared notebook disclosure row; [onExpanded] receives
    the new state after each toggle. */
class SharedNotebookDisclosure(
    c: Context,
    private val label: String,
    initial: Boolean,
    private val onExpanded: (Boolean) -> Unit,
) {
    private val reference = TextView(c).apply { textSize = 13f }
    /**
     * Only the toggle changes this, so callers can read it but not set it.
     */
    var expanded by mutableStateOf(initial)
        private set

    @Composable
    fun RenderContent() {
        NotebookDisclosure(
            label = label,
            expanded = expanded,
            onToggle = { expanded = !expanded; onExpanded(expanded) },
            textStyle = TextStyle(
                color = Color(reference.currentTextColor),
                fontSize = with(LocalDensity.current) {
                    reference.textSize.toSp()
                },
                fontFamily = FontFamily(reference.typeface),
            ),
        )
    }
}
