/*
 * Compose UI for picking and tuning an editor filter. A scrolling video filter panel and a photo
 * filter drawer both show the options as EditorFilterPresetCard tiles, and a tap reports the
 * tile's list index through onSelect. Both use EditorFilterSlider for the optional adjustment and
 * EditorFilterColors for swatches. Every value, selection and preview image comes from the caller,
 * and nothing here keeps state beyond scroll positions, so callers must pass new selected,
 * adjustment or colors values after a callback for the UI to change.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.SettingsSlider

/**
 * Small Material-styled filter preview card.
 */
@Composable
internal fun EditorFilterPresetCard(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    thumbnail: @Composable (Modifier) -> Unit,
    selectedMark: @Composable (Modifier) -> Unit,
    previewReady: Boolean? = null,
) {
    // The tile is a fixed 66 by 112 dp. clip comes before background and clickable, so both the
    // fill and the press ripple follow the 6 dp rounded corners. Merged semantics make the whole
    // tile one button node, announced by its label.
    Box(
        modifier = Modifier
            .size(width = 66.dp, height = 112.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) {
                contentDescription = label
                // A selected tile with previewReady true reads "Selected · Preview ready". Null
                // and false both drop the suffix, so PhotoFilterDrawer, which never passes
                // previewReady, only announces selection.
                val state = buildString {
                    append(if (selected) "Selected" else "Not selected")
                    if (previewReady == true) append(" · Preview ready")
                }
                stateDescription = state
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The thumbnail is drawn first so the selection mark and label strip sit on top of it.
        // matchParentSize fills the tile without letting the thumbnail change the tile's size.
        thumbnail(Modifier.matchParentSize())
        if (selected) {
            // The circular badge is composed only while selected, so unselected tiles have no mark
            // in their tree at all.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .size(22.dp)
                    .background(MaterialTheme.colorScheme.primary, CircleShape)
                    .border(1.dp, Color.White, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                selectedMark(Modifier.size(14.dp))
            }
        }
        // A single-line label is pinned to the bottom over a translucent black band, so white text
        // stays legible over any thumbnail, and long labels end in an ellipsis.
        Text(
            text = label,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color(0x99000000))
                .padding(4.dp),
            color = Color.White,
            fontSize = 8.sp,
            maxLines = 1,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A stateless video filter panel: every value arrives as a parameter and every interaction leaves
 * through a callback. The whole column scrolls vertically, so its fixed-height parts still fit on
 * a short screen.
 */
@Composable
fun VideoFilterContent(
    title: String,
    options: List<EditorFilterOption>,
    selected: Int,
    preview: ImageBitmap?,
    status: String,
    adjustment: EditorFilterAdjustment?,
    colors: List<EditorFilterColor>,
    canApply: Boolean,
    onSelect: (Int) -> Unit,
    onAdjust: (Float) -> Unit,
    onAdjustmentFinished: () -> Unit,
    onColor: (Int) -> Unit,
    onCancel: () -> Unit,
    onApply: () -> Unit,
    selectedMark: @Composable (Modifier) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.headlineSmall.copy(fontSize = 18.sp),
        )
        // The 160 dp box stays in place even when preview is null, so the content below does not
        // jump when a preview arrives.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (preview != null) {
                Image(
                    bitmap = preview,
                    contentDescription = "Selected video filter preview",
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Fit,
                )
            }
        }
        Text(
            text = status,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Every option is composed at once inside a horizontally scrolling Row, unlike the
            // lazy row in PhotoFilterDrawer. A selected value that matches no index, such as -1,
            // leaves all tiles unselected. An option without a preview gets an empty thumbnail, so
            // the card's container colour shows through, and previewReady is false.
            options.forEachIndexed { index, option ->
                EditorFilterPresetCard(
                    label = option.label,
                    selected = index == selected,
                    onClick = { onSelect(index) },
                    thumbnail = { modifier ->
                        option.preview?.let { image ->
                            Image(
                                bitmap = image,
                                contentDescription = null,
                                modifier = modifier,
                                contentScale = ContentScale.Crop,
                            )
                        }
                    },
                    selectedMark = selectedMark,
                    previewReady = option.preview != null,
                )
            }
        }
        // The formatted value is shown here as visible text above the slider, whereas the drawer
        // exposes it only as a state description.
        if (adjustment != null) {
            Text(adjustment.label)
            EditorFilterSlider(
                label = "Filter adjustment",
                value = adjustment.value,
                intervals = adjustment.steps,
                onAdjust = onAdjust,
                onFinished = onAdjustmentFinished,
            )
        }
        // Swatches appear together with the slider when both are supplied, unlike the drawer,
        // which shows only one of them.
        if (colors.isNotEmpty()) EditorFilterColors(colors, onColor)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons take equal width through weight. Only the apply button depends on
            // canApply, so cancel stays available even when nothing can be applied.
            androidx.compose.material3.OutlinedButton(
                onClick = onCancel,
                modifier = Modifier.weight(1f),
            ) { Text("取消") }
            androidx.compose.material3.Button(
                onClick = onApply,
                enabled = canApply,
                modifier = Modifier.weight(1f),
            ) { Text("应用滤镜") }
        }
    }
}

/**
 * The photo variant takes plain labels and lets the caller draw each thumbnail through
 * thumbnail(index, modifier), so preview loading stays outside this composable.
 */
@Composable
fun PhotoFilterDrawer(
    options: List<String>,
    selected: Int,
    adjustment: EditorFilterAdjustment?,
    colors: List<EditorFilterColor>,
    adjustmentLabel: String,
    drawerColor: Color,
    onSelect: (Int) -> Unit,
    onAdjust: (Float) -> Unit,
    onAdjustmentFinished: () -> Unit,
    onColor: (Int) -> Unit,
    thumbnail: @Composable (Int, Modifier) -> Unit,
    selectedMark: @Composable (Modifier) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The 50dp strip above the presets shows either the slider or the colour swatches.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The adjustment takes priority over colours: when both are present, only the slider
            // shows. When neither is present, the strip stays as empty 50 dp space, so the preset
            // row does not move.
            when {
                adjustment != null -> {
                    // The drawer background sits behind the slider only. The formatted value goes
                    // to accessibility services instead of being drawn.
                    val adjustmentModifier = Modifier
                        .background(drawerColor)
                        .semantics {
                            stateDescription = adjustment.label
                        }
                    EditorFilterSlider(
                        label = adjustmentLabel,
                        value = adjustment.value,
                        intervals = adjustment.steps,
                        onAdjust = onAdjust,
                        onFinished = onAdjustmentFinished,
                        modifier = adjustmentModifier,
                        inactive = Color.White,
                    )
                }

                colors.isNotEmpty() -> EditorFilterColors(colors, onColor)
            }
        }
        // The lazy row composes only the tiles on screen, so thumbnail is called just for visible
        // indices.
        androidx.compose.foundation.lazy.LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .height(128.dp)
                .background(drawerColor),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(
                horizontal = 6.dp,
                vertical = 8.dp,
            ),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys are positions, so duplicate labels cause no key clash. If the list is
            // reordered, though, per-item state follows the position rather than the option.
            itemsIndexed(options, key = { index, _ -> index }) { index, label ->
                EditorFilterPresetCard(
                    label = label,
                    selected = index == selected,
                    onClick = { onSelect(index) },
                    thumbnail = { modifier -> thumbnail(index, modifier) },
                    selectedMark = selectedMark,
                )
            }
        }
    }
}

/**
 * Turns an integer count of intervals into a stepped range for SettingsSlider; the drawer passes
 * white for the inactive track, and everywhere else a faint onSurface tint is used.
 */
@Composable
private fun EditorFilterSlider(
    label: String,
    value: Float,
    intervals: Int,
    onAdjust: (Float) -> Unit,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
    inactive: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.24f),
) {
    // For intervals = 4, the range is 0f..4f and steps is 3, one fewer than the intervals. For
    // intervals = 1, steps is 0. The coercion keeps steps at 0 rather than -1 when intervals is 0.
    SettingsSlider(
        label = label,
        value = value,
        onValueChange = onAdjust,
        modifier = modifier,
        valueRange = 0f..intervals.toFloat(),
        steps = (intervals - 1).coerceAtLeast(0),
        inactiveTrackColor = inactive,
        onValueChangeFinished = onFinished,
    )
}

/**
 * Renders one tappable swatch per colour. Selection comes from each item's own selected flag
 * rather than from an index, and a tap reports the item's position through onColor.
 */
@Composable
private fun EditorFilterColors(
    colors: List<EditorFilterColor>,
    onColor: (Int) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each 48 dp box is the touch target and carries the label and selected state for
        // accessibility, while the visible circle inside it is smaller.
        colors.forEachIndexed { index, item ->
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clickable(role = Role.Button, onClick = { onColor(index) })
                    .semantics {
                        contentDescription = item.label
                        stateDescription = if (item.selected) "Selected" else "Not selected"
                    },
                contentAlignment = Alignment.Center,
            ) {
                // 20dp swatch centred in the 48dp touch target.
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .background(item.color, CircleShape)
                        .border(
                            1.dp,
                            if (item.selected) {
                                // The selected swatch gets a primary-coloured ring and the others
                                // get the outline colour, so several swatches look selected at
                                // once if several items have selected set.
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.outline
                            },
                            CircleShape,
                        ),
                )
            }
        }
    }
}
