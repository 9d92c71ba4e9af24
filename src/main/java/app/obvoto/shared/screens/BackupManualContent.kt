/*
 * Builds the manual portable-backup settings screen in Compose. BackupManualSection draws things
 * in a fixed order: an optional heading, an intro slot, a toggle or checkbox row for each category
 * (with an optional result line and retry button), the action rows, and then a review slot. The
 * other composables here fill those slots. PortableBackupManualContent stacks several such
 * sections and maps every button to a PortableBackupAction sent through onAction. Most buttons are
 * enabled only when nothing is busy and at least one category is checked. A restore takes two
 * steps: the merge or replace button only records a pending mode, and onRestore is called from the
 * confirmation dialog.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import app.obvoto.shared.controls.SettingsActionRow
import app.obvoto.shared.controls.SettingsCheckboxRow
import app.obvoto.shared.controls.SettingsSectionHeading
import app.obvoto.shared.controls.SettingsToggleRow

/**
 * Draws each category as a toggle row when categoryToggles is true, and as a checkbox row
 * otherwise. Either way the row uses the category's own enabled flag and onChange callback. Empty
 * categories and actions lists add no rows, so a section can hold just a heading and its slots.
 */
@Composable
fun BackupManualSection(
    heading: String?, style: BackupSettingsStyle, categories: List<BackupCategoryOption> = emptyList(), actions: List<BackupManualAction> = emptyList(), categoryToggles: Boolean = false, intro: @Composable () -> Unit = {}, review: @Composable () -> Unit = {}
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The heading uses the detail text style, recoloured with the primary colour. Passing null
        // leaves it out, so callers can append headingless sections that read as part of the one
        // above.
        if (heading != null) SettingsSectionHeading(heading, style.detail.copy(color = style.primary))
        intro()
        for (option in categories) {
            // Only the toggle variant gets the surfaceVariant and outline colours and the minimum
            // height from toggleHeight.
            if (categoryToggles) {
                SettingsToggleRow(
                    option.label,
                    option.checked,
                    option.enabled,
                    style.title,
                    style.primary,
                    style.onPrimary,
                    style.surfaceVariant,
                    style.onSurfaceVariant,
                    style.outline,
                    minHeight = style.toggleHeight,
                    onCheckedChange = option.onChange
                )
            } else {
                SettingsCheckboxRow(
                    option.label,
                    option.checked,
                    option.enabled,
                    style.title,
                    style.primary,
                    style.onPrimary,
                    style.onSurfaceVariant,
                    onCheckedChange = option.onChange
                )
            }
            // The result line appears when there is non-blank result text or a retry callback.
            // With a retry callback alone, the text is empty but still takes the weighted width,
            // which pushes the button to the end. The 40dp start padding indents the line under
            // the row's label.
            if (!option.result.isNullOrBlank() || option.retry != null) Row(
                Modifier.fillMaxWidth().padding(start = 40.dp, end = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                BasicText(option.result.orEmpty(), Modifier.weight(1f), style.detail)
                // The retry button follows the category's enabled flag. Its icon has no
                // description, so the semantics contentDescription is what names the category,
                // e.g. "Rerun Notes backup" for a label of Notes.
                option.retry?.let {
                    TextButton(
                        onClick = it,
                        enabled = option.enabled,
                        modifier = Modifier.semantics { contentDescription = "Rerun ${option.label} backup" }) {
                        Icon(
                            Icons.Default.Refresh,
                            null,
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }
            }
        }
        // Every action becomes one row, with its own detail text, enabled state, chevron flag and
        // click handler.
        for (action in actions) SettingsActionRow(
            action.label,
            action.detail,
            style.title,
            style.detail,
            style.onSurfaceVariant,
            style.divider,
            action.enabled,
            action.chevron,
            onClick = action.perform
        )
        // The review slot is drawn after all action rows, so content placed there appears below
        // the section's buttons.
        review()
    }
}

/**
 * Shows the report above the summary, 8dp apart. A null or blank report is skipped and only the
 * summary is shown.
 */
@Composable
fun BackupReviewSummary(
    summary: String,
    style: TextStyle,
    report: String? = null,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        if (!report.isNullOrBlank()) BasicText(report, style = style)
        BasicText(summary, style = style)
    }
}

/**
 * The polite live region makes accessibility services announce a new message without interrupting
 * current speech.
 */
@Composable
fun BackupStatusMessage(
    message: String,
    style: TextStyle,
    modifier: Modifier = Modifier
) {
    BasicText(
        message,
        modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
        style
    )
}

/**
 * Lays out the backup section, an optional review section, the file actions, an optional restore
 * preview section and the restore dialog. busy, the staged state and the preview strings all come
 * from the caller. Local state is limited to the pending confirmation mode.
 */
@Composable
fun PortableBackupManualContent(
    style: BackupSettingsStyle,
    categories: List<BackupCategoryOption>,
    busy: Boolean,
    hasBackupAttempt: Boolean,
    hasRecovery: Boolean,
    hasStagedBackup: Boolean,
    backupReview: String?,
    restorePreview: String?,
    referenceAudit: String?,
    replace: Boolean,
    onReplace: (Boolean) -> Unit,
    onAction: (PortableBackupAction) -> Unit,
    onRestore: (Boolean) -> Unit
) {
    // This is false while busy even if categories are checked, and false for an empty category
    // list. For example, busy = true disables every save, review and restore button at once.
    val anySelected = !busy && categories.any { it.checked }
    // Pending restore confirmation (true = replace, false = merge); cleared whenever the preview changes.
    var confirmMode by remember(restorePreview) { mutableStateOf<Boolean?>(null) }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        BackupManualSection(
            "INCLUDE IN BACKUP", style, categories, buildList {
                // Offered only after an earlier attempt. It sends the same PREPARE action as the
                // main save button.
                if (hasBackupAttempt) add(
                    BackupManualAction(
                        "Rerun all",
                        "Save all checked options to a new backup file",
                        anySelected
                    ) { onAction(PortableBackupAction.PREPARE) })
                // While busy the label reads "Working…". The button is disabled at that point,
                // because anySelected is false whenever busy is true.
                add(
                    BackupManualAction(
                        if (busy) "Working…" else "Save backup",
                        "Save one portable file for Dev or Release",
                        anySelected
                    ) { onAction(PortableBackupAction.PREPARE) })
            })
        // Appears only when review text exists. The text goes in the intro slot, so it sits above
        // the "Save reviewed backup" action.
        backupReview?.let {
            BackupManualSection(
                "BACKUP REVIEW",
                style,
                actions = listOf(
                    BackupManualAction(
                        "Save reviewed backup",
                        "Save this gathered snapshot, then reopen it to verify every included option",
                        enabled = !busy
                    ) { onAction(PortableBackupAction.SAVE_REVIEWED) }),
                intro = { BackupReviewSummary(it, style.title, modifier = Modifier.padding(8.dp)) })
        }
        BackupManualSection(
            null, style, actions = buildList {
                // This save needs a checked category, like the other save buttons. The access,
                // load and recovery actions below depend only on busy.
                add(
                    BackupManualAction(
                        "Save new backup in a folder",
                        "For providers that cannot read a new file before writing. Creates a separate file and verifies it; existing backups are kept.",
                        anySelected
                    ) { onAction(PortableBackupAction.SAVE_IN_FOLDER) })
                add(
                    BackupManualAction(
                        "Manage file access",
                        "Grant access before restoring unavailable files",
                        !busy
                    ) { onAction(PortableBackupAction.MANAGE_ACCESS) })
                add(
                    BackupManualAction(
                        "Load backup",
                        "Choose a previously saved .obvoto file",
                        !busy
                    ) { onAction(PortableBackupAction.LOAD) })
                // Recovery loading is offered only when the caller reports that a recovery backup
                // exists.
                if (hasRecovery) add(
                    BackupManualAction(
                        "Load previous data",
                        "Recover the automatic backup from before the last restore",
                        !busy
                    ) { onAction(PortableBackupAction.LOAD_RECOVERY) })
                // Shown only while a backup is staged and no preview exists yet. Once
                // restorePreview arrives, this button disappears and the preview section below
                // takes over.
                if (hasStagedBackup && restorePreview == null) add(
                    BackupManualAction(
                        "Review selected categories",
                        enabled = anySelected
                    ) { onAction(PortableBackupAction.REVIEW) })
            })
        // The review slot stacks the preview summary (with any reference-audit report above it),
        // the replace toggle, and a headingless section holding the restore button. The button
        // copies the current replace value into confirmMode, so flipping the toggle afterwards
        // does not change a mode that is already pending.
        restorePreview?.let {
            BackupManualSection(
                "RESTORE PREVIEW",
                style,
                actions = listOf(
                    BackupManualAction(
                        "Check unavailable references",
                        "Read-only check of saved favorites and Starred locations on this device",
                        enabled = !busy
                    ) { onAction(PortableBackupAction.AUDIT_REFERENCES) }),
                review = {
                    BackupReviewSummary(
                        it,
                        style.title,
                        report = referenceAudit,
                        modifier = Modifier.padding(8.dp)
                    )
                    SettingsToggleRow(
                        "Replace selected categories instead of Merge",
                        replace,
                        !busy,
                        style.title,
                        style.primary,
                        style.onPrimary,
                        style.surfaceVariant,
                        style.onSurfaceVariant,
                        style.outline,
                        minHeight = style.toggleHeight,
                        onCheckedChange = onReplace
                    )
                    BackupManualSection(
                        null, style, actions = listOf(
                            BackupManualAction(
                                if (replace) "Replace from backup" else "Merge from backup",
                                "An automatic recovery backup is kept before restoring",
                                anySelected
                            ) { confirmMode = replace })
                    )
                })
        }
    }
    // The dialog is emitted outside the Column and only while a mode is pending. Its title follows
    // that mode, not the live toggle.
    confirmMode?.let { replaceMode ->
        BackupRestoreConfirmation(
            if (replaceMode) "Replace selected data?" else "Merge backup?",
            "Library originals stay in place. Selected tool data and attachment copies will be restored. Unavailable library references are skipped. Imported automation stays off until you review it. The selected settings will be applied.",
            {
                // The pending mode is cleared first, so the dialog closes either way. onRestore
                // runs only if a category is still checked and nothing is busy at confirm time. If
                // busy became true in the meantime, the confirm simply dismisses the dialog.
                confirmMode = null
                if (anySelected) onRestore(replaceMode)
            },
            { confirmMode = null },
            anySelected)
    }
}
