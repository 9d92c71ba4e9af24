/*
 * Turns an AdjustablePipGrid into editing guides for the preview and draws them. guideDecorations
 * scales grid-space rectangles by the viewport scale into outline rectangles and positioned
 * controls. CompositionGuideOutlines paints those outlines on a canvas. CompositionGuideButton
 * renders a single control, and falls back to a plain outlined text button when the control has no
 * bounds.
 */
package app.obvoto.shared.editor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obvoto.shared.controls.CompactIconAction
import kotlin.math.roundToInt

/**
 * Outlines and controls are produced together by guideDecorations, and both are in viewport
 * pixels.
 */
data class CompositionGuides(
    val outlines: List<CompositionGuideOutline>,
    val controls: List<CompositionGuideControl>,
)

/**
 * Builds the guides in a fixed order: region cells first, then per-media controls in item order,
 * then at most one control without bounds.
 */
fun AdjustablePipGrid.guideDecorations(
    viewport: CompositionPreviewViewport,
    selectedId: Long?,
    highlighted: Int?,
    playing: Set<Long>,
    cornerSize: Int,
    playbackSize: Int,
): CompositionGuides {
    val outlines = mutableListOf<CompositionGuideOutline>()
    val controls = mutableListOf<CompositionGuideControl>()
    val (outputWidth, outputHeight) = outputSize()
    val scale = viewport.scale
    /**
     * Maps grid units to viewport pixels, with halves rounded up. For example, at scale 0.5, 101
     * becomes 51.
     */
    fun px(value: Int): Int = (value * scale).roundToInt()
    // Takes an unscaled rect and places a corner control in viewport coordinates.
    fun corner(rect: PipRect, right: Boolean, action: CompositionGuideAction, id: Long) {
        // A right corner is shifted back by its own size so that it sits flush with the rect's
        // right edge. Both corners hang from the top of the rect.
        val x = if (right) px(rect.x + rect.width) - cornerSize else px(rect.x)
        controls += CompositionGuideControl(action, id, PipRect(x, px(rect.y), cornerSize, cornerSize))
    }

    /**
     * Region cells exist only outside overlay mode, so overlay mode produces no region outlines or
     * region controls.
     */
    val cells = if (overlayMode) emptyMap() else cells(outputWidth, outputHeight)
    cells.forEach { (id, bounds) ->
        val rect = PipRect(px(bounds.x), px(bounds.y), px(bounds.width), px(bounds.height))
        outlines += CompositionGuideOutline(rect, highlighted = id == highlighted)
        // Only an empty region gets remove and choose controls. A region that holds any item gets
        // neither.
        if (items.none { it.group == id }) {
            corner(bounds, false, CompositionGuideAction.RemoveRegion, id.toLong())
            corner(bounds, true, CompositionGuideAction.ChooseRegion, id.toLong())
        }
    }
    val slots = slots(outputWidth, outputHeight)
    val panesById = viewport.panes.associateBy { it.id }
    for (media in items) {
        // Items without a slot get no controls at all.
        val slot = slots[media.id] ?: continue
        if (selectedId != null && media.id == selectedId) {
            // The selected outline uses the viewport pane's slot rect as given, without px
            // scaling. It is skipped when the viewport has no pane for that id.
            panesById[media.id]?.let { outlines += CompositionGuideOutline(it.slot, selected = true) }
            corner(slot, false, CompositionGuideAction.DeleteMedia, media.id)
            corner(slot, true, CompositionGuideAction.ReplaceMedia, media.id)
        }
        // The rotate control is cornerSize square but offset by playbackSize from the slot's
        // bottom-right corner. It is then clamped to stay inside the viewport, and a viewport
        // smaller than cornerSize clamps it to 0.
        controls += CompositionGuideControl(
            CompositionGuideAction.RotateMedia,
            media.id,
            PipRect(
                x = (px(slot.x + slot.width) - playbackSize).coerceIn(0, (viewport.width - cornerSize).coerceAtLeast(0)),
                y = (px(slot.y + slot.height) - playbackSize).coerceIn(0, (viewport.height - cornerSize).coerceAtLeast(0)),
                width = cornerSize,
                height = cornerSize,
            ),
        )
        // Only videos get a play toggle. It is centred on the slot and is playbackSize square, and
        // its playing flag selects the label and the icon.
        if (media.video) {
            controls += CompositionGuideControl(
                CompositionGuideAction.TogglePlayback,
                media.id,
                PipRect(
                    x = px(slot.x + slot.width / 2) - playbackSize / 2,
                    y = px(slot.y + slot.height / 2) - playbackSize / 2,
                    width = playbackSize,
                    height = playbackSize,
                ),
                media.id in playing,
            )
        }
    }
    /**
     * These controls have no bounds, so CompositionGuideButton shows them as text buttons.
     * ChooseMedia appears only when there are no cells outside overlay mode.
     */
    if (overlayMode) controls += CompositionGuideControl(CompositionGuideAction.AddOverlay)
    else if (cells.isEmpty()) controls += CompositionGuideControl(CompositionGuideAction.ChooseMedia)
    return CompositionGuides(outlines, controls)
}

@Composable
fun CompositionGuideOutlines(outlines: List<CompositionGuideOutline>, accent: Color) {
    Canvas(Modifier.fillMaxSize()) {
        outlines.forEach { outline ->
            val rect = outline.bounds
            // The stroke is in pixels after dp conversion, so it scales with screen density.
            val stroke = if (outline.selected) 2.dp.toPx() else 1.dp.toPx()
            // Rects no larger than the stroke are skipped, which keeps the inset size below above
            // zero.
            if (rect.width <= stroke || rect.height <= stroke) return@forEach
            // Highlighted regions get a translucent accent fill underneath the border.
            if (outline.highlighted) {
                drawRect(
                    accent.copy(alpha = 0.235f),
                    topLeft = Offset(rect.x.toFloat(), rect.y.toFloat()),
                    size = Size(rect.width.toFloat(), rect.height.toFloat()),
                )
            }
            // A stroke is centred on its path, so insetting by half the stroke keeps the border
            // inside the bounds. For example, a 2 px stroke on a 100 px rect is drawn from x+1
            // with width 98.
            drawRect(
                if (outline.selected) accent else Color.Gray,
                topLeft = Offset(rect.x + stroke / 2, rect.y + stroke / 2),
                size = Size(rect.width - stroke, rect.height - stroke),
                style = Stroke(stroke),
            )
        }
    }
}

@Composable
fun CompositionGuideButton(
    control: CompositionGuideControl,
    enabled: Boolean,
    rotateIcon: Painter,
    playIcon: Painter,
    pauseIcon: Painter,
    onClick: () -> Unit,
) {
    val accessibilityLabel = control.label
    // Controls without bounds, such as AddOverlay and ChooseMedia, become standalone text buttons.
    if (control.bounds == null) {
        OutlinedButton(onClick, enabled = enabled, colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)) {
            Text(control.label)
        }
        return
    }
    // Only rotate and playback controls have icons; they get a circular backdrop, and the others
    // get a square one.
    val iconPainter = when (control.action) {
        CompositionGuideAction.RotateMedia -> rotateIcon
        CompositionGuideAction.TogglePlayback -> if (control.playing) pauseIcon else playIcon
        else -> null
    }
    val shape: Shape = if (iconPainter != null) CircleShape else RectangleShape
    CompactIconAction(
        label = accessibilityLabel,
        onClick = onClick,
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f), shape),
        enabled = enabled,
    ) {
        if (iconPainter != null) {
            Image(
                painter = iconPainter,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                colorFilter = ColorFilter.tint(Color.White),
            )
        } else {
            // Remove and delete controls show ×, while choose region and replace media controls
            // show +.
            Text(
                text = if (
                    control.action == CompositionGuideAction.RemoveRegion ||
                    control.action == CompositionGuideAction.DeleteMedia
                ) "×" else "+",
                color = Color.White,
                fontSize = 24.sp,
            )
        }
    }
}
