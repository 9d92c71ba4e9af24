/*
 * Renders a tappable promotion card and picks one of three layouts from the width it is given. The
 * title and action strings are measured first, and each layout's minimum width is built from those
 * measurements plus the fixed dp sizes of the badge, spacers and divider. Each branch reuses the
 * same badge, title and action helpers, so only their arrangement changes. The whole card is a
 * single button with merged semantics, and the inner action chip only draws the label.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

@Composable
fun ProPromotionCard(
    titleStyle: TextStyle,
    actionStyle: TextStyle,
    gradient: List<Color>,
    border: Color,
    divider: Color,
    buttonBackground: Color,
    buttonBorder: Color,
    onClick: () -> Unit,
    artwork: @Composable () -> Unit
) {
    // The title and action widths are measured in pixels and then converted to dp so they can be
    // compared with `maxWidth`.
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val titleWidth = with(density) {
        measurer.measure("obvoTo Pro", titleStyle).size.width.toDp()
    }
    val actionWidth = with(density) {
        // The added 24dp covers the action chip's 12dp horizontal padding on each side.
        measurer.measure("Explore", actionStyle).size.width.toDp() + 24.dp
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 12.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Brush.linearGradient(gradient), RoundedCornerShape(18.dp))
            .border(1.dp, border, RoundedCornerShape(18.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) {
                contentDescription = "Explore obvoTo Pro"
            }
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        // Pick the widest layout whose measured content still fits the available width.
        val titleRowWidth = 64.dp + 29.dp + titleWidth
        val compactMinimumWidth = 64.dp + 16.dp + titleWidth
        when {
            // `maxWidth` is measured inside the 16dp horizontal padding. For example, if the title
            // is 100dp and the action is 70dp, the wide row needs 64+29+100+8+70 = 271dp. The
            // compact row needs 180dp, and anything narrower stacks vertically.
            maxWidth >= titleRowWidth + 8.dp + actionWidth -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                ProPromotionBadge(artwork = artwork)
                Spacer(Modifier.width(14.dp))
                Box(Modifier.width(1.dp).height(30.dp).background(divider))
                Spacer(Modifier.width(14.dp))
                // The weight lets the title take the leftover width, which pushes the action to
                // the row's end.
                Box(modifier = Modifier.weight(1f)) {
                    ProPromotionCardTitle(titleStyle)
                }
                Spacer(Modifier.width(8.dp))
                ProPromotionCardAction(buttonBackground, buttonBorder, actionStyle)
            }

            maxWidth >= compactMinimumWidth -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                ProPromotionBadge(artwork = artwork)
                Spacer(Modifier.width(16.dp))
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    ProPromotionCardTitle(titleStyle)
                    ProPromotionCardAction(buttonBackground, buttonBorder, actionStyle)
                }
            }

            else -> Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                ProPromotionBadge(artwork = artwork)
                ProPromotionCardTitle(titleStyle)
                ProPromotionCardAction(buttonBackground, buttonBorder, actionStyle)
            }
        }
    }
}

/**
 * The 64dp size here must stay in step with the 64dp used in the width thresholds.
 */
@Composable
private fun ProPromotionBadge(artwork: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(RoundedCornerShape(10.dp))
    ) { artwork() }
}

@Composable
private fun ProPromotionCardTitle(titleStyle: TextStyle) {
    BasicText(text = "obvoTo Pro", style = titleStyle)
}

@Composable
private fun ProPromotionCardAction(
    buttonBackground: Color,
    buttonBorder: Color,
    actionStyle: TextStyle
) {
    BasicText(
        text = "Explore",
        modifier = Modifier
            .background(buttonBackground, RoundedCornerShape(24.dp))
            .border(1.dp, buttonBorder, RoundedCornerShape(24.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        style = actionStyle
    )
}
