/*
 * Builds the parts of a file-transfer conflict dialog in Compose: a scrolling titled body, a
 * two-column source and target comparison, option toggle rows and full-width action buttons.
 * TransferFileConflictContent joins them in a fixed order: the comparison, then the apply-to-all
 * and remember toggles (in one row or stacked), then the caller's note, then one action slot call
 * per action entry. Nothing here holds state. Toggle values, change callbacks and click handlers
 * all arrive through option objects and lambdas, so the caller owns every change.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonElevation
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.obvoto.shared.controls.SettingsToggleRow

/**
 * Each column gets its own background and padding, and the spacing goes only between the two
 * columns, not around them.
 */
@Composable
fun TransferConflictComparison(
    source: TransferConflictDetails,
    target: TransferConflictDetails,
    headingStyle: TextStyle,
    detailStyle: TextStyle,
    background: Color = Color.Transparent,
    padding: Dp = 0.dp,
    spacing: Dp = 0.dp,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.Top,
    ) {
        // The list order puts source on the left and target on the right, with each label shown as
        // that column's heading.
        listOf("Source" to source, "Target" to target).forEach { (label, details) ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .background(background)
                    .padding(padding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                BasicText(label, style = headingStyle)
                // A null path drops that line, so the columns can differ in height. Alignment.Top
                // keeps both headings level.
                details.path?.let { BasicText(it, style = detailStyle) }
                BasicText(details.size, style = detailStyle)
                BasicText(details.date, style = detailStyle)
            }
        }
    }
}

/**
 * Colors left Unspecified come from the color scheme, so callers only pass colors to override the
 * theme.
 */
@Composable
fun TransferConflictActionButton(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    cancel: Boolean = false,
    background: Color = Color.Unspecified,
    foreground: Color = Color.Unspecified,
    textStyle: TextStyle = MaterialTheme.typography.labelLarge,
    elevation: ButtonElevation? = null,
    insets: PaddingValues = PaddingValues(0.dp),
) {
    val colorScheme = MaterialTheme.colorScheme
    // Unspecified colors fall back to the scheme, depending on whether this is the cancel button.
    val fallbackContainerColor = if (cancel) {
        colorScheme.surfaceVariant
    } else {
        colorScheme.primary
    }
    val fallbackContentColor = if (cancel) {
        colorScheme.onSurfaceVariant
    } else {
        colorScheme.onPrimary
    }
    // The insets padding comes after fillMaxWidth and heightIn, so it is carved out of the
    // full-width area of at least 48 dp rather than added around it.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(insets),
        enabled = enabled,
        shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (background != Color.Unspecified) background else fallbackContainerColor,
            contentColor = if (foreground != Color.Unspecified) foreground else fallbackContentColor,
        ),
        elevation = elevation,
    ) {
        // BasicText does not read LocalContentColor, so the color Button provides is copied into
        // the style here. Without it, the label would ignore the chosen content color and the
        // disabled color.
        BasicText(label, style = textStyle.copy(color = LocalContentColor.current))
    }
}

/**
 * Lays out the title, marked as an accessibility heading, then the optional message, then the
 * caller's content, all in one column.
 */
@Composable
fun TransferConflictDialogBody(
    title: String,
    modifier: Modifier = Modifier,
    message: String? = null,
    titleStyle: TextStyle = MaterialTheme.typography.titleMedium,
    padding: PaddingValues = PaddingValues(20.dp),
    spacing: Dp = 12.dp,
    content: @Composable () -> Unit,
) {
    // The max height is set before verticalScroll, so content taller than 620 dp scrolls within
    // that cap. The padding sits inside the scrolled content and moves with it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(max = 620.dp)
            .verticalScroll(rememberScrollState())
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(spacing),
    ) {
        Text(
            title,
            modifier = Modifier.semantics { heading() },
            style = titleStyle,
        )
        // A null message emits nothing, and spacedBy only spaces emitted children, so no empty gap
        // is left.
        message?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium)
        }
        content()
    }
}

/**
 * Always enabled. The default style reads LocalContentColor where the toggle is called, so the
 * text follows the surrounding content color.
 */
@Composable
fun TransferConflictToggle(
    option: TransferConflictOption,
    style: TextStyle = MaterialTheme.typography.bodyLarge.copy(
        color = LocalContentColor.current,
    ),
) {
    val colorScheme = MaterialTheme.colorScheme
    SettingsToggleRow(
        title = option.label,
        checked = option.checked,
        enabled = true,
        textStyle = style,
        checkedTrackColor = colorScheme.primary,
        checkedThumbColor = colorScheme.onPrimary,
        uncheckedTrackColor = colorScheme.surfaceVariant,
        uncheckedThumbColor = colorScheme.onSurfaceVariant,
        uncheckedBorderColor = colorScheme.outline,
        minHeight = 48.dp,
        onCheckedChange = option.onChange,
    )
}

/**
 * Inside this function the name remember refers to the option parameter, not the Compose remember
 * function.
 */
@Composable
fun TransferFileConflictContent(
    source: TransferConflictDetails,
    target: TransferConflictDetails,
    headingStyle: TextStyle,
    detailStyle: TextStyle,
    sideBySideOptions: Boolean,
    offerOverwriteIfNewer: Boolean,
    modifier: Modifier = Modifier,
    spacing: Dp = 0.dp,
    comparisonBackground: Color = Color.Transparent,
    comparisonPadding: Dp = 0.dp,
    comparisonSpacing: Dp = 0.dp,
    applyToAll: TransferConflictOption,
    remember: TransferConflictOption,
    optionStyle: TextStyle = MaterialTheme.typography.bodyLarge.copy(
        color = LocalContentColor.current,
    ),
    note: @Composable () -> Unit = {},
    action: @Composable (TransferFileConflictAction) -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing),
    ) {
        TransferConflictComparison(
            source = source,
            target = target,
            headingStyle = headingStyle,
            detailStyle = detailStyle,
            background = comparisonBackground,
            padding = comparisonPadding,
            spacing = comparisonSpacing,
        )
        // When true, the two toggles share one row in equal halves; otherwise each toggle is a
        // separate child of the column.
        if (sideBySideOptions) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Box(modifier = Modifier.weight(1f)) {
                    TransferConflictToggle(applyToAll, optionStyle)
                }
                Box(modifier = Modifier.weight(1f)) {
                    TransferConflictToggle(remember, optionStyle)
                }
            }
        } else {
            // When stacked, the column's spacing also applies between the two toggles.
            TransferConflictToggle(applyToAll, optionStyle)
            TransferConflictToggle(remember, optionStyle)
        }
        // Empty by default, in which case it adds no child and no extra spacing.
        note()
        // The "newer" action is only offered when overwriting newer files is allowed.
        TransferFileConflictAction.entries.forEach { conflictAction ->
            if (conflictAction != TransferFileConflictAction.NEWER || offerOverwriteIfNewer) {
                // Actions are requested in enum declaration order. With offerOverwriteIfNewer
                // false, every entry except NEWER gets one call.
                action(conflictAction)
            }
        }
    }
}
