/*
 * Builds an editor where users pick which bottom-bar destinations are shown and in what order,
 * then save or go back to the default arrangement. The generic function shows an optional header,
 * a description, a reorderable list of checkbox rows and two full-width buttons. It keeps no state
 * of its own: it reads visibility and toggle permission through the caller's lambdas and reports
 * changes through onToggle, onReorder, onSave and onReset. Entries are identified by the string
 * from key, and a reorder is reported as a list of those keys.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.secondaryActionColors
import app.obvoto.shared.controls.SettingsCheckboxRow

/**
 * Each row's checked and enabled state comes from isShown and canToggle at composition time. A
 * toggle or reorder only shows up once the caller updates the data behind entries and isShown, and
 * the editor recomposes.
 */
@Composable
fun <T> BottomBarArrangementEditor(
    description: String,
    entries: List<T>,
    key: (T) -> String,
    title: (T) -> String,
    isShown: (T) -> Boolean,
    canToggle: (T) -> Boolean,
    onToggle: (T, Boolean) -> Unit,
    onReorder: (List<String>) -> Unit,
    handleIcon: @Composable () -> Unit,
    onSave: () -> Unit,
    onReset: () -> Unit,
    modifier: Modifier = Modifier,
    listModifier: Modifier = Modifier,
    descriptionStyle: TextStyle = LocalTextStyle.current,
    descriptionPadding: PaddingValues = PaddingValues(vertical = 12.dp),
    header: (@Composable () -> Unit)? = null,
    handleDescription: (T) -> String = { "Reorder ${title(it)}" },
    moveUpLabel: String = "Move up",
    moveDownLabel: String = "Move down",
) {
    // The color scheme is read once and shared by the description text and every row.
    val colors = MaterialTheme.colorScheme
    Column(
        modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
    ) {
        // The header takes space only when the caller supplies one.
        header?.invoke()
        Text(
            text = description,
            modifier = Modifier.padding(descriptionPadding),
            color = colors.onSurface,
            style = descriptionStyle,
        )
            // weight(1f) gives the list whatever height is left after the header, description and
            // both buttons, so the buttons stay at the bottom of the Column. listModifier is
            // applied before fillMaxWidth and the semantics label, so the caller's modifiers come
            // first in the chain.
            ReorderableList(
                entries = entries,
                key = key,
                title = title,
                modifier = listModifier
                    .fillMaxWidth()
                    .weight(1f)
                    .semantics { contentDescription = "Bottom bar destinations" },
                onReorder = onReorder,
                handleIcon = handleIcon,
                reorderEnabled = true,
                handleDescription = handleDescription,
                moveUpLabel = moveUpLabel,
                moveDownLabel = moveDownLabel,
                content = { entry, _ ->
                    val label = title(entry)
                    val checked = isShown(entry)
                    val enabled = canToggle(entry)
                    val labelStyle = MaterialTheme.typography.bodyLarge
                        .copy(color = colors.onSurface)
                    SettingsCheckboxRow(
                        title = label,
                        checked = checked,
                        enabled = enabled,
                        textStyle = labelStyle,
                        disabledTextColor = colors.onSurfaceVariant,
                        active = colors.primary,
                        onActive = colors.onPrimary,
                        outline = colors.onSurfaceVariant,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 56.dp),
                        onCheckedChange = { onToggle(entry, it) },
                    )
                },
            )
        // Both buttons are always shown in this order, with save above reset, and share one
        // styling.
        ArrangementButton("Save arrangement", onSave)
        ArrangementButton("Use default arrangement", onReset)
    }
}

// Full-width secondary action used for save / reset in the arrangement
// editor. Bottom padding separates consecutive buttons.
@Composable
private fun ArrangementButton(
    label: String,
    onClick: () -> Unit,
) {
    // The container and content colors are chosen relative to the theme's surface color, so the
    // buttons stand apart from the surface behind them.
    val secondaryColors = secondaryActionColors(MaterialTheme.colorScheme.surface)
    // The bottom padding comes before heightIn, so the 8dp gap sits outside the 56dp minimum
    // height. That minimum matches the checkbox rows.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .heightIn(min = 56.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = secondaryColors.container,
            contentColor = secondaryColors.content,
        ),
    ) {
        Text(
            text = label,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
