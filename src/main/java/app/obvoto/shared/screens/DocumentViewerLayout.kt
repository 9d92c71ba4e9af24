/*
 * Builds a document viewer screen from composable slots. A column stacks the header, the content,
 * the status and the actions. A page row places optional fixed-width rails on either side of the
 * content. A rail column holds up to two navigation buttons, built by the private
 * DocumentNavigationButton, which dims disabled actions. A status banner shows only when there is
 * a message.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obvoto.shared.controls.ViewerIconButton

@Composable
fun DocumentViewerLayout(
    modifier: Modifier = Modifier,
    header: @Composable () -> Unit,
    content: @Composable () -> Unit,
    status: @Composable () -> Unit = {},
    actions: @Composable () -> Unit = {},
) {
    Column(modifier.fillMaxSize()) {
        header()
        // Weight 1f gives the content all the height left once the header, status and actions are
        // measured at their natural size, so those slots always stay on screen.
        Box(Modifier.weight(1f).fillMaxWidth()) { content() }
        status()
        actions()
    }
}

@Composable
fun DocumentPageLayout(
    modifier: Modifier = Modifier,
    railWidth: Dp = 48.dp,
    startRail: (@Composable () -> Unit)? = null,
    endRail: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // BoxWithConstraints supplies maxWidth for the clamp below. For example, a 48dp railWidth in
    // an 80dp-wide box gives 40dp gutters.
    BoxWithConstraints(modifier.fillMaxSize()) {
        // A rail never takes more than half of the available width.
        val gutterWidth = minOf(railWidth, maxWidth / 2)
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (startRail != null) {
                Box(Modifier.width(gutterWidth), contentAlignment = Alignment.Center) { startRail() }
            }
            // The content takes whatever width the rails leave. With both rails clamped to half
            // the width, nothing is left for it.
            Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) { content() }
            if (endRail != null) {
                Box(Modifier.width(gutterWidth), contentAlignment = Alignment.Center) { endRail() }
            }
        }
    }
}

@Composable
fun DocumentNavigationRail(
    artwork: Painter,
    surfaceColor: Color,
    rippleColor: Color,
    fileAction: DocumentNavigationAction?,
    pageAction: DocumentNavigationAction?,
    pageLabel: String,
    size: Dp = 48.dp,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        fileAction?.let { DocumentNavigationButton(it, artwork, surfaceColor, rippleColor, size) }
        pageAction?.let { action ->
            if (fileAction != null) Text(pageLabel, color = Color.White, fontSize = 10.sp)
            DocumentNavigationButton(action, artwork, surfaceColor, rippleColor, size)
        }
    }
}

@Composable
private fun DocumentNavigationButton(
    action: DocumentNavigationAction,
    artwork: Painter,
    surfaceColor: Color,
    rippleColor: Color,
    size: Dp,
) {
    // For a disabled action, the factor 0.35 scales the surface's own alpha, so a 0.8 surface
    // becomes 0.28. It is also passed as the button alpha, and the tint turns gray.
    val surfaceAlpha = if (action.enabled) 1f else 0.35f
    // The icon is half the button size, so the default 48dp button draws a 24dp icon.
    ViewerIconButton(
        painter = artwork,
        contentDescription = action.label,
        onClick = action.onClick,
        enabled = action.enabled,
        iconSize = size / 2,
        tint = if (action.enabled) Color.White else Color.Gray,
        targetSize = size,
        modifier = Modifier.background(surfaceColor.copy(alpha = surfaceColor.alpha * surfaceAlpha)),
        disabledAlpha = surfaceAlpha,
        rippleColor = rippleColor,
        shape = RectangleShape,
    )
}

@Composable
fun DocumentViewerStatus(
    message: String?,
    surfaceColor: Color,
    textStyle: TextStyle,
    padding: Dp = 8.dp,
) {
    // A null message emits nothing, so the status slot takes no height and the weighted content
    // above grows to fill it.
    if (message != null) {
        Text(
            message,
            Modifier.fillMaxWidth().background(surfaceColor).padding(padding),
            textAlign = TextAlign.Center,
            style = textStyle,
        )
    }
}
