/*
 * Places a one-line, ellipsized title beside an optional trailing controls slot, spaced by
 * controlGap and vertically centered.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun BrowseTitleRow(
    title: String,
    titleStyle: TextStyle,
    modifier: Modifier = Modifier,
    titleModifier: Modifier = Modifier,
    controlGap: Dp = 8.dp,
    controls: @Composable (() -> Unit)? = null
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(controlGap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no controls the title fills the row. With controls, fill = false lets the title
        // shrink to its own text width, capped by the space the controls leave, before it
        // truncates.
        Text(
            text = title,
            modifier = Modifier
                .weight(1f, fill = controls == null)
                .then(titleModifier),
            style = titleStyle,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Unweighted, the controls are measured before the weighted title, so they keep their
        // natural width.
        controls?.invoke()
    }
}
