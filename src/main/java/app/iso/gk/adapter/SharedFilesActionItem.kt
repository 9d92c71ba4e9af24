package app.iso.gk.adapter

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.obvoto.shared.controls.CompactIconAction

/**
 * Draws one shared-files action as a compact icon button. The label, enabled state and tint come
 * from the action, and the 24 dp icon has no content description of its own. A tap is forwarded by
 * calling performClick on the action's source.
 */
@Composable
fun SharedFilesActionItem(action: SharedFilesActions.Action, modifier: Modifier) = CompactIconAction(
    label = action.label,
    onClick = { action.source.performClick() },
    modifier = modifier,
    enabled = action.enabled,
) {
    Icon(
        painter = painterResource(action.icon),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = Color(action.tint),
    )
}
