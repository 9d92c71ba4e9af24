/*
 * Renders the sync-schedule settings: a toggle for syncing when the app opens, a stepper over 0–24
 * hours with a label from syncScheduleLabel, optional explanation text, and a confirmation dialog.
 * The composables hold no state of their own. They show whenAppOpens and hours as given and report
 * changes through onAppOpenChange and onIntervalStep, so the caller must pass the updated values
 * back in for the screen to change.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import app.obvoto.shared.controls.IntervalStepper
import app.obvoto.shared.controls.SettingsToggleRow

/** Display label for the background-sync hours interval value. 0 = manual. */
fun syncScheduleLabel(hours: Int): String = if (hours == 0) "Manual" else if (hours == 1) "Every 1 hour" else "Every $hours hours"

/**
 * Sync-schedule preference rows: "When app opens" toggle + hours interval stepper,
 * followed by an optional explanation text.
 */
@Suppress("LongParameterList")
@Composable
fun SyncScheduleContent(
    whenAppOpens: Boolean,
    hours: Int,
    onAppOpenChange: (Boolean) -> Unit,
    onIntervalStep: (Int) -> Unit,
    enabled: Boolean = true,
    explanation: String? = null,
    buttonStyle: TextStyle? = null,
    spacing: Dp = 0.dp,
) {
    // The color scheme is read once and reused for every track, thumb, border and button color
    // below.
    val colorScheme = MaterialTheme.colorScheme
    val resolvedRowLabelStyle = MaterialTheme.typography.bodyLarge.copy(color = colorScheme.onSurface)
    // A caller-supplied buttonStyle wins. Otherwise the row label style is recolored to
    // onSecondary to match the stepper's secondary buttonColor.
    val resolvedButtonStyle =
        buttonStyle ?: resolvedRowLabelStyle.copy(color = colorScheme.onSecondary)
    // With the default 0.dp spacing the rows sit directly against each other.
    Column(verticalArrangement = Arrangement.spacedBy(spacing)) {
        SettingsToggleRow(
            title = "When app opens",
            checked = whenAppOpens,
            enabled = enabled,
            textStyle = resolvedRowLabelStyle,
            checkedTrackColor = colorScheme.primary,
            checkedThumbColor = colorScheme.onPrimary,
            uncheckedTrackColor = colorScheme.surfaceVariant,
            uncheckedThumbColor = colorScheme.onSurfaceVariant,
            uncheckedBorderColor = colorScheme.outline,
            minHeight = 56.dp,
            onCheckedChange = onAppOpenChange,
        )
        // The stepper is bounded to 0..24. The label follows hours, so 0 shows "Manual", 1 shows
        // "Every 1 hour" and 3 shows "Every 3 hours".
        IntervalStepper(
            label = syncScheduleLabel(hours),
            value = hours,
            min = 0,
            max = 24,
            enabled = enabled,
            decreaseDescription = "Decrease sync interval",
            increaseDescription = "Increase sync interval",
            labelStyle = resolvedRowLabelStyle,
            buttonStyle = resolvedButtonStyle,
            buttonColor = colorScheme.secondary,
            onStep = onIntervalStep,
        )
        // When explanation is null no Text is added, so spacedBy puts no gap after the stepper.
        if (explanation != null) {
            Text(
                text = explanation,
                style =
                    MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** The "Sync manually instantly?" confirmation dialog. */
@Composable
fun SyncManualInstantDialog(
    onKeep: () -> Unit,
    onTurnOff: () -> Unit,
) {
    // onDismissRequest does nothing, and back press and outside taps are disabled. Closing the
    // dialog therefore depends on how the caller handles onKeep or onTurnOff.
    AlertDialog(
        onDismissRequest = { },
        confirmButton = { TextButton(onClick = onKeep) { Text("Keep it") } },
        dismissButton = { TextButton(onClick = onTurnOff) { Text("Turn it off") } },
        title = { Text("Sync manually instantly?") },
        text = {
            Text(
                "It will sync instantly as a manual sync when you press the sync button",
            )
        },
        properties =
            DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
            ),
    )
}
