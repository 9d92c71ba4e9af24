/*
 * Hosts a shared Compose note-title input inside an Android view and keeps the title text in
 * Compose state, so both setText and user edits go through one path. A hidden bold 22sp TextView
 * supplies the themed text color, primary color, size and typeface, which become a Material color
 * scheme and text style. The lazily built view renders RenderContent, which records the current
 * focus manager so clearFocus can reach it. onValue fires only when the text actually changes.
 */
package app.iso.gk.ui

import android.content.Context
import android.graphics.Typeface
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

import app.iso.gk.R
import app.obvoto.shared.controls.NoteTitleInput

import com.google.android.material.color.MaterialColors

/** Native shell for the shared Compose note title.

    Exposes [view], [setText], [clearFocus], [onValue] and [isEnabled] and
    renders `NoteTitleInput` inside a [ComposeView]. */
class SharedNoteTitle(private val c: Context, private val label: String) {
    /**
     * Read only for its themed colors, text size and typeface.
     */
    private val reference = TextView(c).apply {
        textSize = 22f
        setTypeface(typeface, Typeface.BOLD)
    }
    private val foreground = Color(reference.currentTextColor)
    private val primary = Color(MaterialColors.getColor(reference, R.attr.colorPrimary))
    private val textState = mutableStateOf("")
    /**
     * Set only once view is first read, so before then clearFocus reaches only the focus manager.
     */
    private var standaloneView: ComposeView? = null
    internal var focusManager: FocusManager? = null
    var isEnabled by mutableStateOf(false)
    var onValue: (String) -> Unit = {}

    val view: ComposeView by lazy {
        ComposeView(c).apply {
            tag = "shared.note.title"
            // The composition is disposed when the host lifecycle is destroyed, not when the view
            // detaches.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { RenderContent() }
        }.also { standaloneView = it }
    }

    val text: String get() = textState.value

    fun setText(value: CharSequence?) {
        val next = value?.toString() ?: ""
        // Skipping equal values keeps an unchanged edit from firing onValue again.
        if (text == next) return
        textState.value = next
        onValue(next)
    }

    fun clearFocus() {
        standaloneView?.clearFocus()
        focusManager?.clearFocus()
    }

    @Composable
    fun RenderContent() {
        val manager = LocalFocusManager.current
        DisposableEffect(manager) {
            focusManager = manager
            // Clears the field only if no newer composition has replaced it, so a late dispose
            // cannot wipe a fresh manager.
            onDispose { if (focusManager === manager) focusManager = null }
        }
        MaterialTheme(colorScheme = lightColorScheme(
            primary = primary,
            onSurface = foreground,
            onSurfaceVariant = foreground,
        )) {
            NoteTitleInput(
                value = text,
                onValue = { setText(it) },
                label = label,
                enabled = isEnabled,
                textStyle = TextStyle(
                    color = foreground,
                    fontSize = with(androidx.compose.ui.platform.LocalDensity.current) {
                        // textSize reads back in pixels after the setter's sp scaling, so toSp
                        // converts it back. For example, 22sp at density 2 reads as 44px and
                        // returns as 22.sp.
                        reference.textSize.toSp()
                    },
                    fontFamily = FontFamily(reference.typeface),
                ),
            )
        }
    }
}
