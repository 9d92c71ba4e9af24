package app.obvoto.shared.controls

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * A 0..1 phase that loops while a sync runs, for the sync tab's ring; null while idle, so the tab
 * draws no ring and nothing animates.
 */
@Composable
fun syncNavigationActivityPhase(active: Boolean): State<Float>? {
    if (!active) return null
    return rememberInfiniteTransition("Sync tab").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing)),
        label = "Sync tab phase",
    )
}

/**
 * A bottom-navigation icon tinted for its selection, with a ring for running work: a turning arc
 * for [syncProgress] (a looping phase or a scan's fraction), a filling arc for [actionProgress],
 * and a dot for news.
 */
@Composable
fun NavigationActivityIcon(
    selected: Boolean,
    syncProgress: State<Float>?,
    actionProgress: State<Float>?,
    showDot: Boolean,
    selectedContent: Color,
    unselectedContent: Color,
    actionContent: Color,
    icon: @Composable () -> Unit,
) {
    val tint = if (selected) selectedContent else unselectedContent
    Box(Modifier.size(32.dp), contentAlignment = Alignment.Center) {
        CompositionLocalProvider(LocalContentColor provides tint) { icon() }
        if (syncProgress != null || actionProgress != null || showDot) {
            Canvas(Modifier.matchParentSize()) {
                val stroke = 2.dp.toPx()
                val inset = Offset(stroke / 2f, stroke / 2f)
                val arcSize = size.copy(width = size.width - stroke, height = size.height - stroke)
                // State values are read while drawing, so the ring moves without recomposition.
                syncProgress?.let {
                    drawArc(tint, 360f * it.value - 90f, 90f, false, inset, arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
                }
                actionProgress?.let {
                    drawArc(actionContent, -90f, 360f * it.value.coerceIn(0f, 1f), false, inset, arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
                }
                if (showDot) drawCircle(actionContent, 3.dp.toPx(), Offset(size.width - 3.dp.toPx(), 3.dp.toPx()))
            }
        }
    }
}
