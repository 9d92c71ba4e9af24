/*
 * Shows one line of status or profile text through the shared NotebookMessage composable. The text
 * property reads and writes a state value, so assigning it from view code recomposes the lazily
 * created ComposeView. A TextView that is never attached supplies the color, size and typeface.
 */
package app.iso.gk.ui

import android.content.Context
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.obvoto.shared.controls.NotebookMessage

class SharedNotebookMessage(
    private val c: Context,
    initial: String = "",
    private val profile: Boolean = false,
    textSize: Float? = null,
) {

    private val value = mutableStateOf(initial)
    private val reference = TextView(c).apply {
        if (profile) setTextSize(14f)
        // This runs after the profile size, so an explicit textSize overrides the 14sp profile
        // default.
        if (textSize != null) setTextSize(textSize)
    }

    val view: ComposeView by lazy {
        ComposeView(c).apply {
            tag = if (profile) "shared.notebook.profile" else "shared.notebook.status"
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { RenderContent() }
        }
    }

    var text: String
        get() = value.value
        set(next) { value.value = next }

    @Composable
    fun RenderContent() {
        NotebookMessage(
            text = value.value,
            style = TextStyle(
                color = Color(reference.currentTextColor),
                fontSize = LocalDensity.current.run { reference.textSize.toSp() },
                fontFamily = FontFamily(reference.typeface),
            ),
        )
    }
}
