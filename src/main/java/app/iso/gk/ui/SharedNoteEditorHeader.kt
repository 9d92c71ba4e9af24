/*
 * Bridges a view-based screen to the shared Compose `NoteEditorHeader` by hosting it in a
 * `ComposeView`. An unattached `MaterialToolbar` is built only to read the platform title's text
 * style and the theme's surface colors, so the Compose header matches it. Button callbacks are
 * forwarded unchanged. `enableDelete` writes Compose state that the header reads, so calling it
 * recomposes the delete button's enabled flag and tint.
 */
package app.iso.gk.ui

import android.content.Context
import android.widget.TextView
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.obvoto.shared.controls.NoteEditorHeader
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.color.MaterialColors

internal class SharedNoteEditorHeader(
    private val c: Context,
    private val onBack: () -> Unit,
    private val onAttach: () -> Unit,
    private val onVoice: () -> Unit,
    private val onDelete: () -> Unit,
    private val onSync: () -> Unit,
    private val onLink: () -> Unit
) {
    /**
     * Read during composition, so each write triggers recomposition. It starts false, so delete
     * stays disabled until `enableDelete(true)` is called.
     */
    private val enabled = mutableStateOf(false)
    /**
     * This title must equal the text searched for below, because `first` throws
     * `NoSuchElementException` when no `TextView` child has it.
     */
    private val toolbar = MaterialToolbar(c).apply { title = "Edit note" }

    // The toolbar's title view, used as a template for the header's text style.
    private val reference = (0 until toolbar.childCount)
        .map { index -> toolbar.getChildAt(index) }
        .filterIsInstance<TextView>()
        .first { it.text == "Edit note" }
    /**
     * Both colors are resolved once from the toolbar context's theme at construction and stay
     * fixed afterwards.
     */
    private val foreground = Color(MaterialColors.getColor(toolbar, R.attr.colorOnSurface))
    private val surface = Color(MaterialColors.getColor(toolbar, R.attr.colorSurface))

    /**
     * Built on first access. The composition is disposed when the view tree's lifecycle owner is
     * destroyed, not on detach.
     */
    val view: ComposeView by lazy {
        ComposeView(c).apply {
            id = R.id.notesToolbar
            tag = "shared.note.editor.header"
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            setContent { RenderContent() }
        }
    }

    fun enableDelete(value: Boolean) {
        enabled.value = value
    }

    @Composable
    fun RenderContent() {
        MaterialTheme(
            colorScheme = lightColorScheme(
                surface = surface,
                onSurface = foreground
            )
        ) {
            NoteEditorHeader(
                onBack = onBack,
                onAttach = onAttach,
                onVoice = onVoice,
                onDelete = onDelete,
                deleteEnabled = enabled.value,
                onSync = onSync,
                onLink = onLink,
                titleStyle = TextStyle(
                    color = Color(reference.currentTextColor),
                    fontSize = with(LocalDensity.current) {
                        // `textSize` is in pixels, and `toSp` divides by density and font scale.
                        // For example, 40px at density 2 and scale 1 gives 20.sp.
                        reference.textSize.toSp()
                    },
                    fontFamily = FontFamily(reference.typeface)
                )
            ) { key ->
                val resource = when (key) {
                    "back" -> R.drawable.ic_go_back
                    "attach" -> R.drawable.ic_plus
                    "voice" -> R.drawable.ic_microphone
                    "delete" -> R.drawable.ic_delete
                    "sync" -> R.drawable.ic_device_sync
                    else -> R.drawable.ic_more
                }
                Icon(
                    painter = galleryActionPainter(resource),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = if (key == "delete" && !enabled.value) {
                        // When delete is disabled, the icon is drawn at 38% alpha. It is the only
                        // icon whose tint depends on state.
                        foreground.copy(alpha = 0.38f)
                    } else {
                        foreground
                    }
                )
            }
        }
    }
}
