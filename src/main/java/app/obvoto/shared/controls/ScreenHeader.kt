/*
 * Builds screen header rows and action buttons with Jetpack Compose. ScreenHeader lays out a
 * full-width row with a navigation slot, a weighted title marked as a heading, and a trailing
 * actions slot. EditorHeader and FormHeader fill those slots with HeaderAction icon buttons,
 * HeaderTextAction text buttons or a filled Button. PageActionButton and FilledPageAction are
 * separate full-width buttons for page bodies.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun ScreenHeader(
    title: String,
    titleStyle: TextStyle,
    modifier: Modifier = Modifier,
    titlePadding: Dp = 12.dp,
    titleMaxLines: Int = Int.MAX_VALUE,
    navigation: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The caller's modifier comes first in the chain, so a larger minimum it sets, such as
    // FormHeader's 56dp, still wins over the inner 48dp minimum.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        navigation()
        // weight(1f) measures the title last, in the width left by navigation and actions, so a
        // long title wraps or ellipsizes instead of pushing the actions off the row.
        Text(
            title,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = titlePadding)
                .semantics { heading() },
            style = titleStyle,
            color = if (titleStyle.color == Color.Unspecified) {
                MaterialTheme.colorScheme.onSurface
            } else {
                titleStyle.color
            },
            overflow = if (titleMaxLines == Int.MAX_VALUE) {
                TextOverflow.Clip
            } else {
                TextOverflow.Ellipsis
            },
            maxLines = titleMaxLines,
        )
        actions()
    }
}

@Composable
fun HeaderAction(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    active: Boolean? = null,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit,
) {
    // The button is fixed at 48dp, and the label is never drawn: it serves only as the
    // accessibility description.
    IconButton(
        onClick = onClick,
        modifier = modifier
            .size(48.dp)
            .semantics {
                contentDescription = label
                // A null active sets no selected state, so the button is not exposed as a toggle,
                // while true or false report it as selected or not.
                active?.let { selected = it }
            },
        enabled = enabled,
    ) {
        icon()
    }
}

@Composable
fun HeaderTextAction(
    label: String,
    style: TextStyle,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 48.dp),
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
    ) {
        // The style's own color is used if it has one, otherwise the content color that TextButton
        // provides.
        val color = style.color.takeUnless { it == Color.Unspecified }
            ?: LocalContentColor.current
        Text(
            label,
            color = if (enabled || color == LocalContentColor.current) {
                color
            } else {
                color.copy(alpha = 0.38f)
            },
            style = style,
        )
    }
}

/**
 * The Run sync action appears only when onRun is non-null, so runEnabled has no effect without it.
 * A replacement saveAction makes onSave unused unless it calls it.
 */
@Composable
fun EditorHeader(
    title: String,
    titleStyle: TextStyle,
    actionStyle: TextStyle,
    closeLabel: String,
    optionsLabel: String,
    onClose: () -> Unit,
    onSave: () -> Unit,
    onOptions: () -> Unit,
    onRun: (() -> Unit)? = null,
    closeIcon: @Composable () -> Unit,
    optionsIcon: @Composable () -> Unit,
    saveAction: @Composable () -> Unit = { HeaderTextAction("Save", actionStyle, onSave) },
    runEnabled: Boolean = true,
) {
    // Zero title padding lets the 48dp buttons set the row height. The actions are placed in
    // order: run, save, options.
    ScreenHeader(
        title = title,
        titleStyle = titleStyle,
        titlePadding = 0.dp,
        navigation = { HeaderAction(closeLabel, onClose, icon = closeIcon) },
        actions = {
            onRun?.let { HeaderTextAction("Run sync", actionStyle, it, enabled = runEnabled) }
            saveAction()
            HeaderAction(optionsLabel, onOptions, icon = optionsIcon)
        },
    )
}

@Composable
fun FormHeader(
    title: String,
    titleStyle: TextStyle,
    actionStyle: TextStyle,
    primary: Color,
    onPrimary: Color,
    onBack: () -> Unit,
    onSave: () -> Unit,
    backIcon: @Composable () -> Unit,
    saveLabel: String = "Save rule",
    saveEnabled: Boolean = true,
) {
    // The 8dp spacer inside the navigation slot separates the back button from the title.
    ScreenHeader(
        title = title,
        titleStyle = titleStyle,
        modifier = Modifier
            .heightIn(min = 56.dp)
            .padding(start = 4.dp, end = 16.dp),
        titlePadding = 0.dp,
        navigation = {
            HeaderAction("Back", onBack, icon = backIcon)
            Spacer(Modifier.width(8.dp))
        },
        actions = {
            Button(
                onClick = onSave,
                modifier = Modifier
                    .padding(vertical = 4.dp)
                    .heightIn(min = 40.dp)
                    .semantics { contentDescription = saveLabel },
                enabled = saveEnabled,
                colors = ButtonDefaults.buttonColors(
                    containerColor = primary,
                    contentColor = onPrimary,
                ),
                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp),
            ) {
                // BasicText does not pick up the button's content color, so its color is set here
                // from onPrimary and dimmed when disabled. The visible text is always "Save",
                // while saveLabel only sets the description.
                BasicText(
                    "Save",
                    style = actionStyle.copy(
                        color = if (saveEnabled) onPrimary else onPrimary.copy(alpha = 0.38f),
                    ),
                )
            }
        },
    )
}

@Composable
fun PageActionButton(
    label: String,
    onClick: () -> Unit,
    style: TextStyle,
    modifier: Modifier = Modifier,
    contentDescription: String = label,
) {
    // heightIn comes before padding, so the 52dp minimum includes the 6dp vertical padding and the
    // outlined shape is at least 40dp tall.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(vertical = 6.dp)
            .semantics { this.contentDescription = contentDescription },
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Text(label, style = style)
    }
}

@Composable
fun FilledPageAction(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.labelLarge,
    icon: (@Composable () -> Unit)? = null,
) {
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
        enabled = enabled,
    ) {
        // The spacer is added only together with an icon, so a label without an icon has no
        // leading gap.
        icon?.let {
            it()
            Spacer(Modifier.width(8.dp))
        }
        // Clearing the style's color makes the label take the Button's content color, including
        // its disabled color.
        Text(label, style = style.copy(color = Color.Unspecified))
    }
}
