/*
 * Renders a tappable tile that stacks an icon over its text and calls `onClick` when the tile is
 * tapped. The whole column is the click target and reports itself as a button. Both children take
 * one color from the current Material theme, so the icon and label always match.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Selection action button: an icon above a single-line 13sp label.
 */
@Composable
fun SelectionDrawerAction(
    label: String,
    icon: Painter,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .widthIn(min = 88.dp)
            .heightIn(min = 72.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val iconColor = MaterialTheme.colorScheme.onSurface
        Icon(
            painter = icon,
            contentDescription = null, // label below carries the accessible name
            tint = iconColor,
            modifier = Modifier.size(24.dp)
        )
        // With `maxLines = 1`, a label too wide for the tile is cut off rather than wrapped.
        Text(
            text = label,
            color = iconColor,
            fontSize = 13.sp,
            lineHeight = 16.sp,
            maxLines = 1
        )
    }
}
