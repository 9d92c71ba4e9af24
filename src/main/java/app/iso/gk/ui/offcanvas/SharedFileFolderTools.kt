/*
 * Embeds the shared file and folder tools, a Compose block, at the end of a LinearLayout. The add
 * method reads primary and secondary colors from the parent's theme when it is called. It turns
 * two detached TextViews into title and caption styles and passes them, with showHidden and three
 * callbacks, to FileFolderToolsContent. The block gets a generated id and a fixed tag, and its
 * composition is disposed on detach or pool release.
 */
package app.iso.gk.ui.offcanvas

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

import app.iso.gk.R
import app.obvoto.shared.screens.FileFolderToolsContent

import com.google.android.material.color.MaterialColors

internal object SharedFileFolderTools {
    fun add(
        parent: LinearLayout,
        showHidden: Boolean,
        onHiddenChange: (Boolean) -> Unit,
        onRefresh: () -> Unit,
        onAccess: () -> Unit,
    ) {
        val context = parent.context
        // Detached text views supply the platform's default text appearance.
        val title = TextView(context).apply { textSize = 16f }
        val caption = TextView(context).apply { textSize = 12f }
        // Resolved once per add call against the parent's theme, and then captured by setContent.
        val primary = Color(MaterialColors.getColor(parent, R.attr.colorPrimary))
        val secondary = Color(
            MaterialColors.getColor(parent, android.R.attr.textColorSecondary),
        )
        parent.addView(ComposeView(context).apply {
            // generateViewId returns an id that does not clash with the resource-generated ids.
            id = View.generateViewId()
            tag = "shared.files.folder.tools"
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
            )
            setContent {
                val density = LocalDensity.current
                // The title keeps the TextView's default color, while the caption takes the
                // secondary color.
                val titleStyle = TextStyle(
                    color = Color(title.currentTextColor),
                    fontSize = with(density) { title.textSize.toSp() },
                    fontFamily = FontFamily(title.typeface),
                )
                val captionStyle = TextStyle(
                    color = secondary,
                    fontSize = with(density) { caption.textSize.toSp() },
                    fontFamily = FontFamily(caption.typeface),
                )
                // showHidden is captured as a plain value, so the content starts from the value
                // given to this call. The caption style is reused in primary color as the accent.
                // The secondary color at 12% alpha becomes a faint fourth color.
                FileFolderToolsContent(
                    showHidden,
                    captionStyle.copy(color = primary),
                    titleStyle,
                    captionStyle,
                    secondary.copy(alpha = .12f),
                    onHiddenChange,
                    onRefresh,
                    onAccess,
                )
            }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
    }
}
