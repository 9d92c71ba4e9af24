/*
 * Renders one organizer rule as a rounded card with a title switch, a dots button, an optional
 * Edit/Remove row, the description, an optional progress block, the source and destination, and a
 * bottom action row. All displayed data comes from OrganizerRuleCardState, and user actions are
 * passed up through the callbacks. The card keeps only one piece of state of its own, which is
 * whether the extra action row is open. OrganizerRuleCardLabel and OrganizerRuleCardAction keep
 * label sizes and button styling uniform, and every button they build is disabled when
 * state.actionsEnabled is false.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.SettingsToggleRow

/**
 * The preview slot is drawn only inside the progress row, to the left of the bars, so it stays
 * hidden whenever showProgress is false; textStyle's color also tints the dots icon.
 */
@Composable
fun OrganizerRuleCard(
    state: OrganizerRuleCardState,
    onEnabled: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
    onRun: () -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    toggleStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    preview: (@Composable () -> Unit)? = null,
) {
    val colorScheme = MaterialTheme.colorScheme
    // Keyed on state.id, so the open/closed choice survives recreation of the screen but resets to
    // closed when this call site starts showing a rule with a different id.
    var actions by rememberSaveable(state.id) { mutableStateOf(false) }
    Surface(
        modifier.fillMaxWidth(),
        color = colorScheme.surfaceContainer,
        shape = RoundedCornerShape(18.dp),
    ) {
        Column(
            Modifier.padding(
                horizontal = 20.dp,
                vertical = 8.dp,
            ),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SettingsToggleRow(
                    title = state.title,
                    checked = state.enabled,
                    enabled = state.actionsEnabled,
                    textStyle = toggleStyle,
                    checkedThumbColor = colorScheme.onPrimary,
                    checkedTrackColor = colorScheme.primary,
                    uncheckedThumbColor = colorScheme.onSurfaceVariant,
                    uncheckedTrackColor = colorScheme.surfaceVariant,
                    uncheckedBorderColor = colorScheme.outline,
                    modifier = Modifier.weight(1f),
                    minHeight = 48.dp,
                    onCheckedChange = onEnabled,
                )
                // This toggle is not gated by actionsEnabled, so the row can still open while the
                // Edit and Remove buttons inside it are disabled.
                IconButton(
                    onClick = { actions = !actions },
                    Modifier
                        .size(48.dp)
                        .semantics { contentDescription = "Rule actions for ${state.title}" },
                ) {
                    // Three vertically stacked dots as the menu icon
                    Canvas(Modifier.size(24.dp)) {
                        // The 6, 12 and 18 dp centers space three 2 dp-radius dots evenly down the
                        // 24 dp canvas, horizontally centered; an unspecified text color falls
                        // back to onSurface.
                        listOf(6f, 12f, 18f).forEach {
                            drawCircle(
                                textStyle.color.takeOrElse { colorScheme.onSurface },
                                2.dp.toPx(),
                                Offset(size.width / 2,
                                    it.dp.toPx()),
                            )
                        }
                    }
                }
            }
            // This Edit calls the same onEdit as the bottom Edit button and both From/To buttons,
            // so every edit entry point leads to one handler.
            if (actions) Row(verticalAlignment = Alignment.Top) {
                OrganizerRuleCardAction(
                    state,
                    textStyle,
                    colorScheme,
                    "Edit", onEdit,
                    Modifier.weight(1f).padding(end = 8.dp),
                )
                OrganizerRuleCardAction(
                    state,
                    textStyle,
                    colorScheme,
                    "Remove", onRemove,
                    Modifier.weight(1f),
                )
            }
            // The description is drawn at 14 sp, while the other labels use the helper's default
            // of 13 sp.
            OrganizerRuleCardLabel(textStyle, state.description, 14)
            // When this row is shown, the optional preview takes its natural width and the column
            // beside it takes all the remaining space.
            if (state.showProgress) Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                preview?.invoke()
                Column(Modifier.weight(1f)) {
                    OrganizerRuleCardLabel(textStyle, state.count)
                    val progressModifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .semantics { contentDescription = state.count }
                    // In indeterminate mode, progress is ignored. Otherwise the value is clamped,
                    // so 1.4 draws as a full bar and -0.2 as an empty one. A zero gap and an empty
                    // stop indicator leave a single solid bar.
                    if (state.indeterminate) LinearProgressIndicator(
                        modifier = progressModifier,
                        color = colorScheme.primary,
                        trackColor = colorScheme.outline.copy(alpha = 0.25f),
                        strokeCap = StrokeCap.Butt)
                    else LinearProgressIndicator(
                        progress = { state.progress.coerceIn(0f, 1f) },
                        modifier = progressModifier,
                        color = colorScheme.primary,
                        trackColor = colorScheme.outline.copy(alpha = 0.25f),
                        strokeCap = StrokeCap.Butt,
                        gapSize = 0.dp,
                        drawStopIndicator = {})
                    OrganizerRuleCardLabel(textStyle, state.status)
                }
            }
            // The visible label uses a line break and a chevron, while the description gives
            // assistive tech the plain "From <source>" phrase; the radius of 12 is tighter than
            // the default 16.
            OrganizerRuleCardAction(
                state,
                textStyle,
                colorScheme,
                "From\n${state.source}  \u203a", onEdit,
                Modifier.fillMaxWidth(),
                12,
                "From ${state.source}",
            )
            // A down-arrow glyph sits between the source and destination buttons to show which way
            // items move.
            Text(
                text = "\u2193",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                style = textStyle.copy(fontSize = 20.sp),
            )
            OrganizerRuleCardAction(
                state,
                textStyle,
                colorScheme,
                "To\n${state.destination}  \u203a", onEdit,
                Modifier.fillMaxWidth(),
                12,
                "To ${state.destination}",
            )
            OrganizerRuleCardLabel(textStyle, state.scope)
            // With weights of 1 and 2, Run matching now gets about two thirds of the row and Edit
            // one third, less Edit's 8 dp end padding.
            Row(verticalAlignment = Alignment.Top) {
                OrganizerRuleCardAction(
                    state,
                    textStyle,
                    colorScheme,
                    "Edit", onEdit,
                    Modifier.weight(1f).padding(end = 8.dp),
                )
                OrganizerRuleCardAction(
                    state,
                    textStyle,
                    colorScheme,
                    "Run matching now", onRun,
                    Modifier.weight(2f),
                )
            }
        }
    }
}

/**
 * The size is in sp and defaults to 13; the 8 dp vertical padding spaces the stacked labels apart.
 */
@Composable
private fun OrganizerRuleCardLabel(
    style: TextStyle,
    text: String,
    size: Int = 13,
) = Text(
    text,
    Modifier.padding(vertical = 8.dp),
    style = style.copy(fontSize = size.sp),
)

/**
 * The text is always primary-colored at 14 sp, whatever color and size the passed style carries;
 * only its other attributes, such as the font, come through.
 */
@Composable
private fun OrganizerRuleCardAction(
    state: OrganizerRuleCardState,
    style: TextStyle,
    colorScheme: ColorScheme,
    text: String,
    callback: () -> Unit,
    modifier: Modifier = Modifier,
    radius: Int = 16,
    description: String? = null,
) = OutlinedButton(
    callback,
    modifier.padding(vertical = 6.dp).then(
        description?.let {
            // This adds a spoken label only when a description is passed, which is the case just
            // for the From and To buttons.
            Modifier.semantics { contentDescription = it }
        } ?: Modifier
    ),
    enabled = state.actionsEnabled,
    shape = RoundedCornerShape(radius.dp),
    contentPadding = PaddingValues(
        horizontal = 16.dp,
        vertical = 10.dp,
    ),
) {
    // Filling the width when a description exists makes the two-line From/To text start at the
    // button's left edge instead of being centered.
    Text(
        text,
        description?.let { Modifier.fillMaxWidth() } ?: Modifier,
        style = style.copy(
            color = colorScheme.primary,
            fontSize = 14.sp,
        ))
}
