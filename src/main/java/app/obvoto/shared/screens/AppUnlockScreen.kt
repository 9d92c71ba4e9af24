/*
 * Draws a full-screen, vertically centered column stacking an optional brand slot, a title, a
 * message, an optional error line and caller-supplied actions. BoxWithConstraints supplies the
 * available height, which sets the column's minimum height so short content centers. Taller
 * content scrolls instead.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun AppUnlockScreen(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    reserveLowerHalf: Boolean = false,
    titleStyle: TextStyle = MaterialTheme.typography.headlineMedium,
    messageColor: Color = MaterialTheme.colorScheme.onSurface,
    titleSpacing: Dp = 16.dp,
    error: String? = null,
    brand: (@Composable () -> Unit)? = null,
    actions: @Composable ColumnScope.() -> Unit = {}
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        // The caller's modifier is chained after fillMaxSize inside the Surface, so any padding it
        // adds reduces the maxHeight read below.
        BoxWithConstraints(modifier = Modifier.fillMaxSize().then(modifier)) {
            // When reserving the lower half, the content is centered within the upper half only.
            val contentMaxHeight = if (reserveLowerHalf) maxHeight / 2 else maxHeight

            // heightIn(min) follows verticalScroll, so the column is at least contentMaxHeight
            // tall and Arrangement.Center can center within it, while overflow scrolls. On an
            // 800dp-tall box with reserveLowerHalf, the minimum is 400dp, so content centers in
            // the top 400dp, and the 12dp vertical padding falls inside that height.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .heightIn(min = contentMaxHeight)
                        .padding(vertical = if (reserveLowerHalf) 12.dp else 0.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                brand?.invoke()
                // The title is marked as a heading for accessibility services. Its top gap is
                // added only when a brand is drawn above it.
                Text(
                    text = title,
                    style = titleStyle,
                    modifier = Modifier
                        .semantics { heading() }
                        .padding(top = if (brand != null) 12.dp else 0.dp),
                    textAlign = TextAlign.Center
                )
                Text(
                    text = message,
                    modifier = Modifier.padding(top = titleSpacing),
                    color = messageColor,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center
                )
                // The error text appears between the message and the actions only when error is
                // non-null, with 12dp above and below.
                if (error != null) {
                    Text(
                        text = error,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(vertical = 12.dp)
                    )
                }
                // Actions run in the column's scope, so they stack last and are centered
                // horizontally like the rest.
                actions()
            }
        }
    }
}
