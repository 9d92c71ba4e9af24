/*
 * Links BrowseHeaderMotion to nested scrolling and layout. The connection lets the header take
 * scroll deltas before the content and can snap a partly hidden header after a fling. The modifier
 * draws the header shorter by the offset, shifted up, and reports its full height to measure as
 * the range.
 */
@file:JvmName("BrowseHeaderMotionKt")

package app.obvoto.shared.controls

import androidx.compose.animation.core.animate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Velocity
import kotlin.math.roundToInt

/**
 * A zero range gives 0 and avoids a division by zero.
 */
fun browseHeaderFraction(offset: Float, range: Float): Float =
    if (range > 0f) scrollProgress(offset / range) else 0f

@Composable
fun rememberBrowseHeaderConnection(
    motion: BrowseHeaderMotion,
    enabled: Boolean,
    snapAfterFling: Boolean = false,
): NestedScrollConnection {
    // Read through state, so a change to enabled applies without rebuilding the connection.
    val currentEnabled by rememberUpdatedState(enabled)
    return remember(motion, snapAfterFling) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (!currentEnabled) return Offset.Zero
                // A negative y grows the offset. Only the part the motion took is returned as
                // consumed, and the rest is left for the content.
                return Offset(0f, -motion.consume(-available.y))
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset = super.onPostScroll(consumed, available, source)

            override suspend fun onPreFling(available: Velocity): Velocity =
                super.onPreFling(available)

            override suspend fun onPostFling(
                consumed: Velocity,
                available: Velocity,
            ): Velocity {
                val target = if (currentEnabled && snapAfterFling) motion.settleTarget else null
                if (target != null) {
                    // Each frame passes its difference through consume, so clamping still applies.
                    // Frames are skipped while disabled.
                    animate(initialValue = motion.offset, targetValue = target) { value, _ ->
                        if (currentEnabled) motion.consume(value - motion.offset)
                    }
                }
                return Velocity.Zero
            }
        }
    }
}

/** Collapses the header by shrinking its measured height by the motion offset. */
fun Modifier.browseCollapsingHeader(
    motion: BrowseHeaderMotion,
    enabled: Boolean = true,
): Modifier = clipToBounds()
    .layout { measurable, constraints ->
        val placeable = measurable.measure(
            constraints.copy(minHeight = 0, maxHeight = Int.MAX_VALUE),
        )
        // Unbounded measuring gives the full height, so hidden is clamped to it. Because
        // onSizeChanged sits inside the layout, measure always receives the full height rather
        // than the shortened one.
        val hidden = (if (enabled) motion.offset.roundToInt() else 0)
            .coerceIn(0, placeable.height)
        layout(width = placeable.width, height = placeable.height - hidden) {
            placeable.placeRelative(x = 0, y = -hidden)
        }
    }
    .onSizeChanged { motion.measure(it.height) }

/**
 * A half-pixel tolerance counts an offset of 99.6 with range 100 as collapsed.
 */
fun isBrowseHeaderCollapsed(offset: Float, range: Float): Boolean =
    range > 0f && offset >= range - 0.5f
