/*
 * Shows a small preview for an organizer rule card on wide windows, bridging to the view-based
 * OperationThumbnail at 48dp.
 */
package app.iso.gk.ui.offcanvas

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import app.iso.gk.utils.OperationThumbnail
import app.obvoto.shared.screens.OrganizerRuleCardState

internal val organizerRuleThumbnail: @Composable (OrganizerRuleCardState) -> Unit = { rule ->
    val previewPath = rule.previewPath
    val density = LocalDensity.current
    val windowWidthDp = with(density) { LocalWindowInfo.current.containerSize.width.toDp() }
    if (!previewPath.isNullOrBlank() && windowWidthDp >= 520.dp) {
        AndroidView(
            factory = { context -> OperationThumbnail(context) },
            modifier = Modifier.size(48.dp),
            update = {
                it.availableWidth(windowWidthDp.value)
                it.bind(previewPath)
            }
        )
    }
}
