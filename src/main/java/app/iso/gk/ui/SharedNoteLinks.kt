/*
 * Shows one row of open and copy actions for each URL found in a note's text, as Compose content
 * inside a ComposeView that fits into a classic View layout. render extracts the URLs through
 * NoteLinks.urls and stores them in Compose state, which recomposes RenderContent and shows or
 * hides the view. Colors and text size are read from an off-screen TextView so the rows match the
 * surrounding theme.
 */
package app.iso.gk.ui

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.obvoto.shared.controls.LinkActions
import com.google.android.material.color.MaterialColors

class SharedNoteLinks(private val c: Context) {
    // the view stays hidden while the text has no links
    val view: ComposeView by lazy {
        ComposeView(c).apply {
            tag = "shared.note.links"
            // Visibility is taken from the current urls when the view is built, because a render
            // call made before first access has no view to update.
            visibility = if (urls.isEmpty()) View.GONE else View.VISIBLE
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { RenderContent() }
        }.also { standaloneView = it }
    }
    /**
     * Stays null until view is first read, so render skips the visibility update before then.
     */
    private var standaloneView: ComposeView? = null
    /**
     * Compose state, so each assignment in render recomposes RenderContent.
     */
    private var urls by mutableStateOf(listOf<String>())
    // off-screen TextView that supplies the theme color and text style
    private val reference = TextView(c).apply { textSize = 14f }
    private val primary = Color(MaterialColors.getColor(reference, R.attr.colorPrimary))
    private val foreground = Color(reference.currentTextColor)

    @Composable
    fun RenderContent() {
        val style = TextStyle(
            color = foreground,
            fontSize = with(LocalDensity.current) { reference.textSize.toSp() },
            fontFamily = FontFamily(reference.typeface)
        )

        // onSurface and onSurfaceVariant both map to foreground so that Material parts inside
        // LinkActions draw with the reference text color.
        val theme = lightColorScheme(primary = primary, onSurface = foreground, onSurfaceVariant = foreground)
        val type = Typography(labelLarge = style)

        MaterialTheme(colorScheme = theme, typography = type) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                urls.forEach { url ->
                    key(url) {
                        LinkActions(
                            label = Uri.parse(url).host ?: "Link",
                            onOpen = { NoteLinks.open(c, url) },
                            onCopy = { NoteLinks.copy(c, url) },
                            textStyle = style
                        )
                    }
                }
            }
        }
    }

    fun render(text: String) {
        urls = NoteLinks.urls(text)
        standaloneView?.visibility = if (urls.isEmpty()) View.GONE else View.VISIBLE
    }
}
