/*
 * Draws a clip thumbnail tile for a merge composer and pairs it with an insert button in a strip
 * item. MergeClipStripItem lays out a Row in which the tile takes the width left over and the
 * fixed-size insert button follows it. The strip item forwards its state and callbacks to the tile
 * unchanged, and it passes onInsert to the private insert button. The tile draws, in order, the
 * caller's thumbnail, a centered number, an optional duration label and an optional remove button,
 * so later layers cover earlier ones.
 */
package app.obvoto.shared.editor

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Common Merge-composer thumbnail tile. The caller supplies only [thumbnail] — the content rendered
 * fill-the-tile beneath the overlays. The numeric clip badge, the selection border, the duration
 * capsule, and the remove control are part of this common chrome.
 */
@Composable
fun MergeClipTile(
    number: Int,
    duration: String?,
    modifier: Modifier = Modifier,
    playing: Boolean = false,
    selected: Boolean = false,
    accent: Color = Color.White,
    removeIcon: Painter? = null,
    canRemove: Boolean = true,
    onSelect: () -> Unit,
    onRemove: (() -> Unit)? = null,
    thumbnail: @Composable () -> Unit,
) {
    // The same shape is used for clipping and for the border, so the outline follows the rounded
    // corners.
    val shape = RoundedCornerShape(12.dp)
    // Playing wins over selected, so a tile that is both gets the accent border rather than white.
    // An idle, unselected tile still draws a 2 dp border, but in a transparent colour.
    val border = when {
        playing -> accent
        selected -> Color.White
        else -> Color.Transparent
    }
    val position = "Clip $number"
    // For example, number 3 while playing gives "Clip 3, now playing". The semantics block below
    // appends ", selected", which yields "Clip 3, now playing, selected" when both flags are set.
    val description = "$position${if (playing) ", now playing" else ""}"
    // Clip comes before background and border in the modifier chain, so both are cut to the
    // rounded shape and the click area follows the clipped bounds.
    Box(
        modifier = modifier
            .clip(shape)
            .background(Color.DarkGray)
            .border(if (playing) 4.dp else 2.dp, border, shape)
            .clickable(role = Role.Button, onClick = onSelect)
            .semantics { contentDescription = description + if (selected) ", selected" else "" },
    ) {
        // matchParentSize makes the thumbnail fill the tile without taking part in how the Box
        // measures itself, so the overlays drawn after it sit on top.
        Box(modifier = Modifier.matchParentSize()) { thumbnail() }
        // A black shadow with zero offset and a blur of 4 forms a halo, which keeps the white
        // number readable over light thumbnails.
        BasicText(
            text = number.toString(),
            modifier = Modifier.align(Alignment.Center),
            style = TextStyle(
                color = Color.White,
                fontSize = 18.sp,
                shadow = Shadow(color = Color.Black, offset = Offset.Zero, blurRadius = 4f),
            ),
        )
        // When duration is null, the capsule is not drawn at all.
        if (duration != null) {
            // Padding before the background sets the 6 dp margin from the corner, and padding
            // after it adds horizontal space inside the dark capsule.
            BasicText(
                text = duration,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(6.dp)
                    .background(Color.Black.copy(alpha = 0.65f))
                    .padding(horizontal = 4.dp),
                style = TextStyle(color = Color.White, fontSize = 11.sp),
            )
        }
        // The button appears only when both a callback and an icon are given. When canRemove is
        // false, the button stays visible at 40% opacity but ignores clicks.
        if (onRemove != null && removeIcon != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(40.dp)
                    .alpha(if (canRemove) 1f else 0.4f)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.38f))
                    .border(0.1.dp, Color.White, CircleShape)
                    .clickable(enabled = canRemove, role = Role.Button, onClick = onRemove)
                    .semantics { contentDescription = "Remove clip $number from merge" },
                contentAlignment = Alignment.Center,
            ) {
                // No description is set here because the enclosing Box already carries the remove
                // label.
                Image(
                    painter = removeIcon,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    colorFilter = ColorFilter.tint(Color.White),
                )
            }
        }
    }
}

@Composable
private fun MergeClipInsert(
    number: Int,
    icon: Painter,
    tint: Color,
    onClick: () -> Unit,
) {
    // Clipping before clickable keeps the touch ripple inside the circle drawn within the 44 by 48
    // dp box.
    Box(
        modifier = Modifier
            .size(width = 44.dp, height = 48.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "Insert media after clip $number" },
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            colorFilter = ColorFilter.tint(tint),
        )
    }
}

@Composable
fun MergeClipStripItem(
    number: Int,
    duration: String?,
    removeIcon: Painter,
    insertIcon: Painter,
    onSelect: () -> Unit,
    onRemove: () -> Unit,
    onInsert: () -> Unit,
    modifier: Modifier = Modifier,
    canRemove: Boolean = true,
    playing: Boolean = false,
    selected: Boolean = false,
    accent: Color = Color.White,
    insertTint: Color = Color.White,
    thumbnail: @Composable () -> Unit,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the tile whatever Row width the insert button leaves. Because this item
        // requires a non-null removeIcon and onRemove, the remove control always shows on tiles
        // built here.
        MergeClipTile(
            number = number,
            duration = duration,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(horizontal = 4.dp, vertical = 8.dp),
            playing = playing,
            selected = selected,
            accent = accent,
            removeIcon = removeIcon,
            canRemove = canRemove,
            onSelect = onSelect,
            onRemove = onRemove,
            thumbnail = thumbnail,
        )
        // The insert button gets the same number, so its label announces insertion after this
        // clip.
        MergeClipInsert(
            number = number,
            icon = insertIcon,
            tint = insertTint,
            onClick = onInsert,
        )
    }
}
