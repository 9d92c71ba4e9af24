package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * A round 48dp music action. The icon fills the inner 24dp; the circle shows [hoverColor] while
 * hovered or [selected], and a disabled button dims to 38%.
 */
@Composable
fun MusicPlaybackButton(
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    hoverColor: Color = Color.Unspecified,
    icon: @Composable () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val fill = hoverColor.takeIf { it != Color.Unspecified && (hovered || selected) } ?: Color.Transparent
    Box(
        modifier
            .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
            .clip(CircleShape)
            .background(fill)
            .hoverable(interaction, enabled)
            .clickable(interaction, null, enabled, role = Role.Button, onClick = onClick)
            .semantics {
                contentDescription = description
                this.selected = selected
            }
            .alpha(if (enabled) 1f else 0.38f)
            .padding(12.dp),
        contentAlignment = Alignment.Center,
    ) { icon() }
}

/**
 * The music player screen: artwork, the control bar and the queue stacked in portrait; in
 * landscape the artwork and controls take the start half and the queue the end half. The bottom
 * bar always runs along the bottom. The control bar is expanded in portrait, where it has the
 * whole width.
 */
@Composable
fun MusicPlayerPage(
    landscape: Boolean,
    artwork: @Composable () -> Unit,
    controls: @Composable (expanded: Boolean) -> Unit,
    queue: @Composable () -> Unit,
    bottomBar: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxSize()) {
        if (landscape) {
            Row(Modifier.weight(1f).fillMaxWidth()) {
                Column(Modifier.weight(1f).fillMaxSize()) {
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) { artwork() }
                    controls(false)
                }
                Box(Modifier.weight(1f).fillMaxSize()) { queue() }
            }
        } else {
            Column(Modifier.weight(1f).fillMaxWidth()) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) { artwork() }
                controls(true)
                queue()
            }
        }
        bottomBar()
    }
}

/**
 * The queue card under (or beside) the player: title, description and [content] in a header row,
 * then the upcoming tracks. In portrait the tracks open elsewhere, through [onShowUpNext].
 */
@Composable
fun MusicPlayerQueuePanel(
    title: String,
    description: String,
    landscapeQueue: Boolean,
    content: @Composable () -> Unit,
    upNext: @Composable () -> Unit,
    onShowUpNext: (() -> Unit)?,
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surfaceContainer,
) {
    Column(
        modifier
            .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
            .background(containerColor)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (description.isNotEmpty()) {
                    Text(description, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            content()
        }
        if (landscapeQueue) {
            Box(Modifier.weight(1f, fill = true).fillMaxWidth()) { upNext() }
        } else if (onShowUpNext != null) {
            TextButton(onClick = onShowUpNext, modifier = Modifier.fillMaxWidth()) { Text("Up next") }
        }
    }
}
