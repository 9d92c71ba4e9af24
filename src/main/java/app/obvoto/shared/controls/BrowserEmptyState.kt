/*
 * Renders a full-size empty-state panel over a solid background, centering a caller-drawn icon, a
 * 16dp gap and a message. Depending on whether a retry callback is given, the panel either passes
 * taps to that callback or swallows every pointer event, so touches are not handled as input
 * beneath it.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * 素材空态。传入 onRetry 时可点空白重试；否则只消费点击，避免穿透到上层。
 */
@Composable
internal fun BrowserEmptyState(
    message: String,
    style: TextStyle,
    background: Color,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
    icon: @Composable (Modifier) -> Unit,
) {
    Column(
        modifier = modifier.fillMaxSize().background(background).then(
            // 只有显式 retry 才可点击；其他空态拦截所有指针事件。
            if (onRetry != null) {
                Modifier.clickable(onClick = onRetry)
            } else {
                // Keying on Unit installs the handler once, so it is not restarted when the panel
                // recomposes.
                Modifier.pointerInput(Unit) {
                    // The loop never exits; it consumes every change of every event for as long as
                    // the panel is composed.
                    awaitPointerEventScope { while (true) awaitPointerEvent().changes.forEach { it.consume() } }
                }
            }
        ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon must apply this modifier itself to get the fixed 86dp square.
        icon(Modifier.size(86.dp))
        Spacer(Modifier.height(16.dp))
        BasicText(
            text = message,
            modifier = Modifier.padding(horizontal = 16.dp),
            style = style.copy(textAlign = TextAlign.Center),
        )
    }
}
