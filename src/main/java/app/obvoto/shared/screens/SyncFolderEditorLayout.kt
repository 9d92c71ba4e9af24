/*
 * Compose screens for editing a sync folder pair: the form layout, the sync method and file option
 * controls, and two dialogs. SyncFolderEditorLayout puts a header with save, close, options and
 * run actions above a body column. That column holds an optional notice, an optional remove
 * command, the endpoint and schedule fields, an optional trust toggle, and caller-supplied policy
 * and connection slots, followed by footer notes. None of these composables keep state of their
 * own: they read the values passed in and report user events only through the callbacks they are
 * given.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.iso.gk.sync.SyncOptions
import app.iso.gk.sync.SyncPlan
import app.obvoto.shared.controls.EditorHeader
import app.obvoto.shared.controls.HeaderTextAction
import app.obvoto.shared.controls.SettingsSectionHeading
import app.obvoto.shared.controls.SettingsToggleRow

/** Folder pair editor: header, fields, trust toggle, policy and footer notes. */
@Composable
fun SyncFolderEditorLayout(
    actions: SyncFolderEditorActions,
    titleStyle: TextStyle,
    actionStyle: TextStyle,
    closeIcon: @Composable () -> Unit,
    optionsIcon: @Composable () -> Unit,
    endpoints: SyncFolderEndpointsForm,
    schedule: SyncFolderScheduleForm,
    textStyle: TextStyle,
    commandStyle: TextStyle,
    policy: @Composable () -> Unit,
    connection: @Composable () -> Unit,
    creatingFolder: Boolean,
    modifier: Modifier = Modifier,
    bodyModifier: @Composable ColumnScope.() -> Modifier = { Modifier },
    bodySpacing: Dp = 0.dp,
    endpointsTop: Dp = 0.dp,
    endpointsBottom: Dp = 0.dp,
    notice: SyncFolderEditorNote? = null,
    materialActions: Boolean = false,
    trust: SyncFolderEditorTrust? = null,
    footer: List<SyncFolderEditorNote> = emptyList(),
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        // While a save is in progress the label becomes "Saving…" to show that the earlier tap is
        // being handled.
        val saveLabel = if (actions.saving) "Saving…" else "Save"
        // Saving overrides saveEnabled, so the button stays disabled until actions.saving turns
        // false again, even when the form is otherwise valid.
        val saveEnabled = actions.saveEnabled && !actions.saving
        EditorHeader(
            title = "Folder pair",
            titleStyle = titleStyle,
            actionStyle = actionStyle,
            closeLabel = "Close folder pair",
            optionsLabel = "Folder pair options",
            onClose = actions.onClose,
            onSave = actions.onSave,
            onOptions = actions.onOptions,
            onRun = actions.onRun,
            closeIcon = closeIcon,
            optionsIcon = optionsIcon,
            runEnabled = actions.runEnabled,
            saveAction = {
                if (materialActions) {
                    // Both branches use the same label, enabled flag and onSave, so
                    // materialActions changes only which control is drawn, not how saving behaves.
                    TextButton(actions.onSave, enabled = saveEnabled) {
                        Text(saveLabel)
                    }
                } else {
                    HeaderTextAction(saveLabel, actionStyle, actions.onSave, saveEnabled)
                }
            },
        )
        // bodyModifier runs inside the outer Column's scope, so callers can return scope-only
        // modifiers such as weight; the spacing appears only between children that actually emit
        // content.
        Column(
            modifier = bodyModifier().fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(bodySpacing),
        ) {
            // A null notice draws nothing and adds no gap; otherwise its own padding and style are
            // applied.
            notice?.let { BasicText(it.text, Modifier.padding(it.padding), it.style) }
            // A null onRemove hides the remove command completely, while removeEnabled only greys
            // it out; the two styles use different labels for the same action.
            actions.onRemove?.let { remove ->
                if (materialActions) {
                    TextButton(remove, enabled = actions.removeEnabled) { Text("Remove folder pair") }
                } else {
                    SyncPairCommandButton(
                        SyncPairCommand("Remove from sync", actions.removeEnabled, onClick = remove),
                        commandStyle,
                    )
                }
            }
            // While creating a folder the connection comes before the fields; otherwise it follows the policy.
            if (creatingFolder) connection()
            // endpointsTop and endpointsBottom are passed through to the fields, which adds extra
            // space there on top of bodySpacing.
            SyncFolderEditorFields(endpoints, textStyle, commandStyle, endpointsTop, endpointsBottom)
            SyncFolderScheduleFields(schedule, textStyle)
            // The toggle appears only when trust is supplied and is always enabled, so callers
            // control it by passing or withholding trust.
            trust?.let {
                // Track and thumb colors come from the current theme, so the switch follows
                // whichever color scheme is active.
                val colors = MaterialTheme.colorScheme
                SettingsToggleRow(
                    title = "Auto-approve edits from Cloud device",
                    checked = it.checked,
                    enabled = true,
                    textStyle = it.labelStyle,
                    checkedTrackColor = colors.primary,
                    checkedThumbColor = colors.onPrimary,
                    uncheckedTrackColor = colors.surfaceVariant,
                    uncheckedThumbColor = colors.onSurfaceVariant,
                    uncheckedBorderColor = colors.outline,
                    minHeight = 48.dp,
                    onCheckedChange = it.onCheckedChange,
                )
            }
            // policy is composed at this point in both modes; only the position of connection
            // changes.
            policy()
            // This condition is the opposite of the earlier one, so connection is composed exactly
            // once per pass.
            if (!creatingFolder) connection()
            // Footer notes are drawn in list order; an empty list adds nothing.
            footer.forEach { BasicText(it.text, Modifier.padding(it.padding), it.style) }
        }
    }
}

/** Sync method picker and file options of a folder pair. */
@Composable
fun SyncFolderEditorPolicy(
    mode: SyncPlan.Mode,
    managedExplanation: String?,
    methodExpanded: Boolean,
    options: SyncOptions,
    inheritsOptions: Boolean,
    textStyle: TextStyle,
    methodStyle: TextStyle,
    detailStyle: TextStyle,
    headingStyle: TextStyle,
    onMethodExpand: () -> Unit,
    onMethodSelect: (String) -> Unit,
    onOptions: (SyncOptions) -> Unit,
    onInheritOptions: (Boolean) -> Unit,
    onDefaults: () -> Unit,
) {
    // Any non-null managedExplanation marks the pair as managed: the picker is disabled and that
    // text replaces the mode's own description.
    val editable = managedExplanation == null
    SettingsSectionHeading("Sync method", headingStyle)
    SyncMethodPicker(
        label = mode.forLocalDevice(!editable).label,
        selected = mode.name,
        choices = SyncPlan.Mode.entries.map { SyncMethodChoice(it.name, it.label, it.description) },
        explanation = managedExplanation ?: mode.description,
        expanded = methodExpanded,
        enabled = editable,
        titleStyle = methodStyle,
        detailStyle = detailStyle,
        onExpand = onMethodExpand,
        onSelect = onMethodSelect,
    )
    // Options can be edited only when both conditions hold; for example, an editable pair that
    // inherits its options still shows them disabled.
    SyncFileOptionsContent(options, enabled = editable && !inheritsOptions, style = methodStyle, onChange = onOptions)
    // The flags are passed separately here, so the defaults row can react to inheritance even
    // while the options above are locked.
    SyncDefaultFileOptions(
        inheritsOptions,
        editable,
        textStyle,
        onInheritOptions,
        onDefaults,
    )
}

/** Confirms that an accepted folder may update sync rules automatically. */
@Composable
fun SyncFolderTrustConfirmation(peerName: String, folderName: String, onDismiss: () -> Unit, onTrust: () -> Unit) {
    // Tapping outside the dialog and pressing Cancel both call onDismiss; only the Trust button
    // calls onTrust.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onTrust) { Text("Trust") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Trust Cloud device?") },
        text = { Text("Trust changes from $peerName for $folderName?\n\nThe Cloud device can change this folder's sync method and deletion rules without asking again. Its rules may replace files or permanently delete them. Only this accepted folder is trusted; new folders and destination changes still require approval. You can turn trust off here at any time.") },
    )
}

/** Shows a saved-folder message, optionally offering to run the sync. */
@Composable
fun SyncFolderSavedDialog(message: String, onDismiss: () -> Unit, onRun: (() -> Unit)? = null) {
    // With onRun the confirm button reads "Run sync" and calls onRun; without it, the button reads
    // "OK" and calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onRun ?: onDismiss) { Text(if (onRun != null) "Run sync" else "OK") } },
        dismissButton = if (onRun != null) {
            { TextButton(onDismiss) { Text("Later") } }
        } else {
            // A null dismissButton tells AlertDialog to leave out the second button, so the dialog
            // shows only OK.
            null
        },
        title = { Text("Folder shared") },
        text = { Text(message) },
    )
}
