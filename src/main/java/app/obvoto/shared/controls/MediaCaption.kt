package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A small single-line text badge drawn on top of a media tile.
 *
 * It is a no-padding [BasicText] on a [background] pill with horizontal padding only.
 *
 * Pass [minFontSize] to let the text scale *down* to fit instead of clipping. It must stay below
 * [style]'s size, or the step-based autosize has no range to scale within. Omit it (the default) for a
 * fixed-size caption.
 */
@Composable
fun MediaCaption(
    text: String,
    style: TextStyle,
    background: Color,
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 2.dp,
    cornerRadius: Dp = 4.dp,
    minFontSize: TextUnit? = null,
) {
    val autoSize = minFontSize?.let {
        // Tries sizes from style.fontSize down to minFontSize in 1 sp steps, e.g. 12, 11, 10, 9, 8
        // for a 12 sp style with minFontSize 8 sp; the largest that fits on the line wins.
        TextAutoSize.StepBased(minFontSize = it, maxFontSize = style.fontSize, stepSize = 1.sp)
    }
    // If the text overflows even at the smallest size, the single line ends in an ellipsis.
    BasicText(
        text = text,
        modifier = modifier
            .background(background, RoundedCornerShape(cornerRadius))
            .padding(horizontal = horizontalPadding, vertical = 0.dp),
        style = style,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        autoSize = autoSize,
    )
}
