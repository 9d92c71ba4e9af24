/*
 * Builds a tool-page header whose title and back icon copy the look of a MaterialToolbar title,
 * offered both as a composable and as a ComposeView for view-based screens. The composable creates
 * a toolbar that is never shown, finds the TextView holding the title, and turns its color, size
 * and typeface into a Compose TextStyle. That style and color feed ToolPageHeader, which also gets
 * a back icon and a Sync action. sharedToolPageHeader wraps the same composable in a tagged
 * ComposeView.
 */
package app.iso.gk.ui

import android.content.Context
import android.widget.TextView
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.ToolPageHeader
import com.google.android.material.appbar.MaterialToolbar

@Composable
fun SharedToolPageHeader(
    c: Context,
    title: String,
    onBack: () -> Unit,
    onSync: () -> Unit,
) {
    // Borrow the title styling of a platform toolbar so the header matches the rest of the app.
    val label = remember(c, title) {
        // The toolbar is rebuilt only when the context or title changes. first throws if no child
        // TextView shows exactly this title.
        val host = MaterialToolbar(c).apply { setTitle(title) }
        (0 until host.childCount)
            .map(host::getChildAt)
            .filterIsInstance<TextView>()
            .first { it.text == title }
    }
    val color = Color(label.currentTextColor)
    // textSize is in pixels, so toSp divides by density and font scale: 60px at density 3 and
    // scale 1 gives 20sp.
    val textStyle = with(LocalDensity.current) {
        TextStyle(color = color, fontSize = label.textSize.toSp(), fontFamily = FontFamily(label.typeface))
    }

    ToolPageHeader(
        title = title,
        onBack = onBack,
        backIcon = {
            Icon(
                painter = painterResource(R.drawable.ic_go_back),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = color,
            )
        },
        titleStyle = textStyle,
        actions = {
            HeaderAction("Sync", onSync) {
                Icon(Icons.Default.Refresh, contentDescription = null)
            }
        },
    )
}

fun sharedToolPageHeader(
    c: Context,
    title: String,
    onBack: () -> Unit,
    onSync: () -> Unit,
): ComposeView = ComposeView(c).apply {
    // The fixed tag lets hosting code find this header with findViewWithTag.
    tag = "shared.tool.page.header"
    // The composition is disposed when the view tree's lifecycle owner is destroyed, not merely
    // when the view is detached.
    setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    setContent { SharedToolPageHeader(c, title, onBack, onSync) }
}
