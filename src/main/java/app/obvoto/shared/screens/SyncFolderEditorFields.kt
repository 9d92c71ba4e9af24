/*
 * Renders the editing and scheduling fields of a sync folder pair from two form objects, which
 * supply all values and callbacks. SyncFolderEditorFields stacks a name field, a card for the
 * paired device's destination, a destination picker shown only while expanded, and the local
 * folder card with receiving-folder actions, drawing each card through SyncFolderPathField.
 * SyncFolderScheduleFields stacks an enable toggle or notice, an inherit toggle and an hour
 * stepper, with intervalFirst deciding whether the stepper comes before or after the inherit
 * toggle. Every edit leaves through a form callback, and no state is kept here.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.obvoto.shared.controls.IntervalStepper
import app.obvoto.shared.controls.SettingsRadioGroup
import app.obvoto.shared.controls.SettingsToggleRow

/**
 * Lays out the endpoint fields in one column spaced 12.dp apart, with caller-chosen top and bottom
 * padding.
 */
@Composable
fun SyncFolderEditorFields(
    form: SyncFolderEndpointsForm,
    textStyle: TextStyle,
    commandStyle: TextStyle,
    top: Dp,
    bottom: Dp,
) {
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = top, bottom = bottom),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        OutlinedTextField(
            value = form.name,
            onValueChange = form.onName,
            modifier = Modifier.fillMaxWidth(),
            enabled = form.nameEnabled,
            readOnly = false,
            textStyle = textStyle,
            label = { Text("Name") },
            singleLine = true,
        )
        SyncFolderPathField(
            label = "Folder on paired device",
            value = "${form.peerName}\n${form.destination}",
            textStyle = textStyle,
            onClick = form.onExpand.takeUnless { form.showDestinationButton },
        )
        // The button needs both the flag and a callback, so a true flag with a null onExpand shows
        // nothing.
        if (form.showDestinationButton && form.onExpand != null) {
            SyncPairCommandButton(
                SyncPairCommand("Change destination", onClick = form.onExpand),
                commandStyle,
            )
        }
        // The picker appears only while expanded and only if there is a callback to collapse or
        // reopen it.
        if (form.expanded && form.onExpand != null) {
            if (form.choices.isNotEmpty()) {
                // indexOfFirst gives -1 when no choice has selectedId, and that -1 is passed on as
                // the selection.
                SettingsRadioGroup(
                    labels = form.choices.map { it.label },
                    selected = form.choices.indexOfFirst { it.id == form.selectedId },
                    onSelected = { form.onPick(form.choices[it]) },
                    selectedColor = colors.primary,
                    unselectedColor = colors.onSurfaceVariant,
                    textStyle = textStyle,
                )
            } else {
                // An empty choice list shows this hint instead of an empty radio group.
                BasicText("Refresh the paired device to load its folders.", style = textStyle)
            }
            form.destinationHelp?.let { detail -> BasicText(detail, style = textStyle) }
        }
        // No onClick is given, so the local folder card is never clickable.
        SyncFolderPathField("Local folder on this device", form.localPath, textStyle)
        form.receivingFolder?.let { receivingFolder ->
            SyncPairCommandButton(
                SyncPairCommand("Change receiving folder", onClick = receivingFolder.onPick),
                commandStyle,
            )
            // The repeated-name warning and its shortcut appear only when a suggested path exists.
            receivingFolder.suggestedPath?.let { suggested ->
                BasicText(
                    "This path repeats the folder name. If that was unintended, select the parent folder below and Save.",
                    style = textStyle,
                )
                SyncPairCommandButton(
                    SyncPairCommand("Use $suggested", onClick = receivingFolder.onUseSuggestion),
                    commandStyle,
                )
            }
            // The move warning is shown only when a previous path exists and differs from the
            // current local path; if both are equal, nothing is shown.
            receivingFolder.previousPath
                ?.takeIf { previous -> previous != form.localPath }
                ?.let { previous ->
                    BasicText(
                        "Save changes the receiving location only. Files in $previous stay there. This pair will be paused; review the new destination and enable it when ready. The next run compares the new folder from scratch.",
                        style = textStyle,
                    )
                }
        }
    }
}

/**
 * Draws a full-width outlined card with a small label above its value, clickable only when onClick
 * is non-null.
 */
@Composable
private fun SyncFolderPathField(
    label: String,
    value: String,
    textStyle: TextStyle,
    onClick: (() -> Unit)? = null,
) {
    // A clickable card announces as a Button to screen readers.
    OutlinedCard(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) {
                    Modifier.clickable(role = Role.Button, onClick = onClick)
                } else {
                    // then() with a bare Modifier adds nothing, leaving the card inert.
                    Modifier
                },
            ),
        shape = RoundedCornerShape(4.dp),
        colors = CardDefaults.outlinedCardColors(
            containerColor = MaterialTheme.colorScheme.background,
        ),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            BasicText(
                label,
                style = MaterialTheme.typography.labelMedium.copy(color = textStyle.color),
            )
            BasicText(value, style = textStyle)
        }
    }
}

/**
 * Lays out the schedule controls in a 4.dp-spaced column; every control is disabled when
 * form.enabled is false.
 */
@Composable
fun SyncFolderScheduleFields(form: SyncFolderScheduleForm, textStyle: TextStyle) {
    val colors = MaterialTheme.colorScheme

    // Local helper so each toggle shares the form's enabled flag, text style and theme colors.
    @Composable
    fun SyncFolderScheduleToggle(
        label: String,
        checked: Boolean,
        onCheckedChange: (Boolean) -> Unit,
    ) {
        SettingsToggleRow(
            title = label,
            checked = checked,
            enabled = form.enabled,
            textStyle = textStyle,
            checkedTrackColor = colors.primary,
            checkedThumbColor = colors.onPrimary,
            uncheckedTrackColor = colors.surfaceVariant,
            uncheckedThumbColor = colors.onSurfaceVariant,
            uncheckedBorderColor = colors.outline,
            minHeight = 48.dp,
            onCheckedChange = onCheckedChange,
        )
    }

    @Composable
    fun SyncFolderScheduleInterval() {
        // With showInterval false the stepper is omitted entirely, wherever it would have been
        // placed.
        if (!form.showInterval) return
        IntervalStepper(
            label = syncScheduleLabel(form.interval),
            value = form.interval,
            min = 0,
            max = 24,
            enabled = form.enabled && form.onChangeHours != null,
            decreaseDescription = "Decrease sync interval",
            increaseDescription = "Increase sync interval",
            labelStyle = textStyle,
            buttonStyle = textStyle.copy(color = colors.onSecondary),
            buttonColor = colors.secondary,
            onStep = { value ->
                form.onChangeHours?.invoke(
                    (form.interval + value)
                        .coerceIn(0, 24),
                )
            },
        )
    }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A non-null onEnable shows the toggle; otherwise an optional notice replaces it.
        if (form.onEnable != null) {
            SyncFolderScheduleToggle("Folder pair enabled", form.included, form.onEnable)
        } else {
            form.enableNotice?.let { notice -> BasicText(notice, style = textStyle) }
        }
        // Only one of this block and the one after the inherit toggle runs, so the stepper is
        // drawn once.
        if (form.intervalFirst) {
            SyncFolderScheduleInterval()
        }
        // The inherit toggle is on when hours is null; switching it on sends null and switching it
        // off sends defaultHours.
        form.onChangeHours?.let { setHours ->
            SyncFolderScheduleToggle(form.inheritLabel, form.hours == null) { inherit ->
                setHours(if (inherit) null else form.defaultHours)
            }
        }
        if (!form.intervalFirst) {
            SyncFolderScheduleInterval()
        }
        form.scheduleNotice?.let { notice -> BasicText(notice, style = textStyle) }
    }
}
