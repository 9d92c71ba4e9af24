/*
 * Builds the top bars of a media editor and a composition editor in Compose, with history icons at
 * the start and a text action at the end. Both headers read the available width through
 * BoxWithConstraints and switch to narrower icon and button widths below a threshold. Every
 * control is drawn through CompactIconAction at 48.dp height. Icons and button text are hidden
 * from semantics, so the label passed to CompactIconAction is the only description given. Disabled
 * controls dim their white content to 0.38 alpha.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.CompactIconAction

/**
 * The afterHistory and beforeSave slots receive the same compact flag, so callers can shrink
 * whatever they insert.
 */
@Composable
fun MediaEditorHeader(
    closeLabel: String,
    undoLabel: String,
    redoLabel: String,
    saveLabel: String,
    closeIcon: Painter,
    undoIcon: Painter,
    redoIcon: Painter,
    canUndo: Boolean,
    canRedo: Boolean,
    canSave: Boolean,
    onClose: () -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onSave: () -> Unit,
    canClose: Boolean = true,
    height: Dp = 52.dp,
    afterHistory: @Composable (Boolean) -> Unit = {},
    beforeSave: @Composable (Boolean) -> Unit = {},
    saveWidth: Dp? = null,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // For example, a 383.dp width gives 36.dp icons, 8.dp side padding and a 56.dp save
        // action, while 384.dp gives 40.dp, 16.dp and 64.dp.
        val compact = maxWidth < 384.dp
        val action = if (compact) 36.dp else 40.dp
        Row(
            Modifier.fillMaxWidth().height(height).padding(horizontal = if (compact) 8.dp else 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MediaEditorHeaderIcon(closeLabel, closeIcon, canClose, onClose, action)
            MediaEditorHeaderIcon(undoLabel, undoIcon, canUndo, onUndo, action)
            MediaEditorHeaderIcon(redoLabel, redoIcon, canRedo, onRedo, action)
            afterHistory(compact)
            // The weighted spacer takes all leftover width, which pushes beforeSave and the save
            // action to the end of the row; when no width is left it gets none.
            Spacer(Modifier.weight(1f))
            beforeSave(compact)
            // A non-null saveWidth overrides the compact-based default. saveLabel serves as both
            // the action label and the visible text.
            MediaEditorHeaderTextAction(saveLabel, saveLabel, saveWidth ?: if (compact) 56.dp else 64.dp, canSave, onSave)
        }
    }
}

/**
 * Text-only header action; its text has cleared semantics, leaving label as the description.
 */
@Composable
fun MediaEditorHeaderTextAction(
    label: String,
    text: String,
    width: Dp,
    enabled: Boolean,
    action: () -> Unit,
) = CompactIconAction(label, action, Modifier.width(width).height(48.dp), enabled) {
    // Disabled text drops to 0.38 alpha, the same dimming used for the header icons.
    BasicText(text, Modifier.clearAndSetSemantics { }, TextStyle(Color.White.copy(alpha = if (enabled) 1f else 0.38f), 14.sp), maxLines = 1)
}

@Composable
fun MediaEditorSpeedControls(
    value: String,
    description: String,
    decreaseLabel: String,
    increaseLabel: String,
    minusIcon: Painter,
    plusIcon: Painter,
    canDecrease: Boolean,
    canIncrease: Boolean,
    compact: Boolean,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
) {
    // Speed buttons are narrower than the header icons, at 28.dp or 32.dp, but keep the 48.dp
    // touch height.
    val size = if (compact) 28.dp else 32.dp
    Row(verticalAlignment = Alignment.CenterVertically) {
        MediaEditorHeaderIcon(decreaseLabel, minusIcon, canDecrease, onDecrease, size)
        // The value text carries description as its content description, and its width is fixed so
        // the plus button does not shift as the value changes.
        BasicText(
            value,
            Modifier.width(if (compact) 40.dp else 48.dp).semantics { contentDescription = description },
            TextStyle(Color.White, 13.sp, FontWeight.Bold, textAlign = TextAlign.Center),
            maxLines = 1,
        )
        MediaEditorHeaderIcon(increaseLabel, plusIcon, canIncrease, onIncrease, size)
    }
}

/**
 * The image has a null content description; tint alpha follows enabled.
 */
@Composable
private fun MediaEditorHeaderIcon(label: String, icon: Painter, enabled: Boolean, action: () -> Unit, size: Dp) = CompactIconAction(label, action, Modifier.width(size).height(48.dp), enabled) {
    Image(icon, null, Modifier.size(24.dp), colorFilter = ColorFilter.tint(Color.White.copy(alpha = if (enabled) 1f else 0.38f)))
}

/**
 * Labels are fixed English strings. While state.busy is true every control is disabled, and undo
 * and redo additionally need their state flags.
 */
@Composable
fun CompositionEditorHeader(
    state: CompositionHeaderState,
    closeIcon: Painter,
    undoIcon: Painter,
    redoIcon: Painter,
    onClose: () -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onOrientation: () -> Unit,
    onPreview: () -> Unit,
    onLayout: () -> Unit,
    onExport: () -> Unit,
) {
    Column {
    BoxWithConstraints(Modifier.fillMaxWidth().height(52.dp)) {
        val work = state.busy
        val enabled = !work
        val iconWidth = if (maxWidth < 300.dp) 28.dp else 32.dp
        val endWidth = if (maxWidth < 300.dp) 52.dp else 72.dp
        val toolsWidth = iconWidth * 3
        // The centre group gets whatever remains after the tools and end button, capped at 208.dp.
        // At 360.dp width: tools 96, end 72, so the centre is 360 - 96 - 72 = 192.
        val centerWidth = (maxWidth - toolsWidth - endWidth).coerceIn(0.dp, 208.dp)
        // Shifts the centred group right by however far its left edge would overlap the tools. At
        // 360.dp that is 96 - (360 - 192) / 2 = 12.dp. At 400.dp the centre caps at 208, the left
        // edge falls at 96, and the offset is 0.
        val centerOffset = (toolsWidth - ((maxWidth - centerWidth) / 2)).coerceAtLeast(0.dp)
        Row(Modifier.align(Alignment.CenterStart), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            MediaEditorHeaderIcon("Close editor", closeIcon, enabled, onClose, iconWidth)
            MediaEditorHeaderIcon("Undo", undoIcon, !work && state.canUndo, onUndo, iconWidth)
            MediaEditorHeaderIcon("Redo", redoIcon, !work && state.canRedo, onRedo, iconWidth)
        }
        Row(Modifier.align(Alignment.Center).offset(x = centerOffset).width(centerWidth), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The orientation button shows state.orientation as both its label and its text, and a
            // long press on it calls onLayout.
            CompositionHeaderButton(state.orientation, state.orientation, enabled, onOrientation, Modifier.weight(1f), onLayout)
            // The preview button's text depends on state: "Pause" while previewing, otherwise
            // "Play PiP" in overlay mode or "Play Collage".
            CompositionHeaderButton(if (state.preview) "Stop preview" else "Preview", if (state.preview) "Pause" else if (state.overlay) "Play PiP" else "Play Collage", enabled, onPreview, Modifier.weight(1f))
        }
        CompositionHeaderButton(if (state.overlay) "Save" else "Done", if (state.overlay) "Save" else "Done", enabled, onExport, Modifier.align(Alignment.CenterEnd).width(endWidth), displaySize = 14.sp)
    }
        // Outside overlay mode, a Layout button appears below the 52.dp bar, centred in the
        // Column.
        if (!state.overlay) CompositionHeaderButton("Layout", "Layout", !state.busy, onLayout, Modifier.align(Alignment.CenterHorizontally).width(96.dp), displaySize = 14.sp)
    }
}

/**
 * Pill-bordered text button. The border fades to 0.24 alpha when disabled, and long text ends in
 * an ellipsis on one line.
 */
@Composable
private fun CompositionHeaderButton(label: String, text: String, enabled: Boolean, action: () -> Unit, modifier: Modifier, onLongClick: (() -> Unit)? = null, displaySize: TextUnit = 12.sp) = CompactIconAction(label, action, modifier.height(48.dp), enabled, onLongClick = onLongClick) {
    BasicText(
        text,
        Modifier.padding(horizontal = 2.dp).border(1.dp, Color.White.copy(alpha = if (enabled) .48f else .24f), RoundedCornerShape(20.dp)).padding(horizontal = 6.dp, vertical = 9.dp).clearAndSetSemantics { },
        TextStyle(Color.White.copy(alpha = if (enabled) 1f else 0.38f), displaySize),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
