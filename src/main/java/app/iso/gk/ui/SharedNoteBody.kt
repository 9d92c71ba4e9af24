/*
 * Hosts a Compose note-body editor inside a View hierarchy, styled with the color, size and
 * typeface of a detached TextView and the theme's primary color. Text and enabled state are
 * Compose state, so setText, append and isEnabled recompose RenderContent, which the lazily built
 * view renders. Typed edits and setText both report to onValue. clearFocus reaches Compose focus
 * only while the content is composed.
 */
package app.iso.gk.ui

import android.content.Context
import android.widget.TextView
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import app.iso.gk.R
import app.obvoto.shared.controls.NoteBodyInput
import com.google.android.material.color.MaterialColors

class SharedNoteBody(
    private val c: Context,
    private val hint: String
) {
    /**
     * Never attached; it only resolves themed color, size and typeface for the Compose style.
     */
    private val reference = TextView(c).apply { textSize = 17f }
    private val foreground = Color(reference.currentTextColor)
    private val primary = Color(MaterialColors.getColor(reference, R.attr.colorPrimary))
    private var standaloneView: ComposeView? = null
    private var focusManager: FocusManager? = null
    /**
     * Holds the selection too, so the caret survives recomposition.
     */
    private var value by mutableStateOf(TextFieldValue())
    private var editAllowed by mutableStateOf(false)
    var onValue: (String) -> Unit = {}

    val view by lazy {
        ComposeView(c).apply {
            tag = "shared.note.body"
            // Copied once at creation; later changes arrive through the isEnabled setter.
            isEnabled = editAllowed
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { RenderContent() }
            standaloneView = this
        }
    }

    val text: String
        get() = value.text

    var isEnabled: Boolean
        get() = editAllowed
        set(next) {
            editAllowed = next
            // Null until view is first read, so before then only the Compose state holds the flag.
            standaloneView?.isEnabled = next
        }

    fun setText(next: String) {
        // Equal text is skipped, so there is no redundant callback and the selection is kept.
        if (text == next) return
        // The caret goes to the end: "ab" with append("c") gives "abc", caret at 3.
        value = TextFieldValue(next, TextRange(next.length))
        onValue(next)
    }

    fun append(next: String) {
        setText(text + next)
    }

    fun clearFocus() {
        focusManager?.clearFocus()
        standaloneView?.clearFocus()
    }

    @Composable
    fun RenderContent() {
        val manager = LocalFocusManager.current
        DisposableEffect(manager) {
            focusManager = manager
            onDispose {
                // Keeps a newer manager from a later effect from being wiped when the old effect
                // disposes.
                if (focusManager === manager) {
                    focusManager = null
                }
            }
        }
        MaterialTheme(
            colorScheme = lightColorScheme(
                primary = primary,
                onSurface = foreground,
                onSurfaceVariant = foreground
            )
        ) {
            NoteBodyInput(
                value = value,
                onValue = {
                    val changed = it.text != text
                    value = it
                    if (changed) {
                        // Selection-only changes update value but skip the callback.
                        onValue(it.text)
                    }
                },
                hint = hint,
                enabled = editAllowed,
                textStyle = TextStyle(
                    color = foreground,
                    fontSize = with(LocalDensity.current) { reference.textSize.toSp() },
                    fontFamily = FontFamily(reference.typeface)
                )
            )
        }
    }
}
