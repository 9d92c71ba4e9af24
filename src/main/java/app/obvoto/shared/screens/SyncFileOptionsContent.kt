/*
 * Shows sync file options as a column of switch or checkbox rows. It keeps no copy of the options
 * and reports each edit through onChange. The SyncOptions overload maps six fields into a
 * SyncFileOptionsSelection and hands off to the selection overload, then copies the edited fields
 * back. The selection overload keeps two linked pairs consistent: excluding subfolders versus
 * deleting empty ones, and recycle-bin versus permanent delete. The name filter text lives in
 * remembered local state, so an empty field can be stored as "*" while still showing empty.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import app.iso.gk.sync.SyncOptions
import app.obvoto.shared.controls.SettingsCheckboxRow
import app.obvoto.shared.controls.SettingsToggleRow

/**
 * Fields of SyncOptions outside the selection come through unchanged via copy. onChange fires only
 * when the rebuilt options differ from value.
 */
@Composable
fun SyncFileOptionsContent(
    value: SyncOptions,
    enabled: Boolean,
    style: TextStyle,
    onChange: (SyncOptions) -> Unit,
) = SyncFileOptionsContent(
    value = SyncFileOptionsSelection(
        excludeHidden = value.excludeHidden,
        excludeSubfolders = value.excludeSubfolders,
        deleteEmpty = value.deleteEmpty,
        permanent = value.permanent,
        instant = value.instant,
        nameFilter = value.nameFilter,
    ),
    enabled = enabled,
    style = style,
    onChange = { selection ->
        val options = value.copy(
            excludeHidden = selection.excludeHidden,
            excludeSubfolders = selection.excludeSubfolders,
            deleteEmpty = selection.deleteEmpty,
            instant = selection.instant,
            permanent = selection.permanent,
            nameFilter = selection.nameFilter,
        )
        if (options != value) onChange(options)
    },
)

/**
 * checkboxes picks checkbox rows over switch rows. A false availability flag disables its row and
 * adds an "unavailable on Apple" suffix to the title.
 */
@Composable
fun SyncFileOptionsContent(
    value: SyncFileOptionsSelection,
    enabled: Boolean,
    style: TextStyle,
    onChange: (SyncFileOptionsSelection) -> Unit,
    checkboxes: Boolean = false,
    deleteEmptyAvailable: Boolean = true,
    instantAvailable: Boolean = true,
) {
    val scheme = MaterialTheme.colorScheme
    // remember has no key, so the field starts from the first nameFilter and keeps the user's raw
    // text after that. Only the effect below overwrites it.
    val filterInput = remember { mutableStateOf(value.nameFilter) }
    // Keeps the text field in step with a filter changed from outside.
    LaunchedEffect(value.nameFilter) {
        // Blank text counts as "*", matching what onValueChange stores. For example, with stored
        // filter "*" and an emptied field, "".ifBlank gives "*", the values match, and the field
        // stays empty. A blank external filter is ignored, so the last typed text survives turning
        // the filter off.
        if (value.nameFilter.isNotBlank() && value.nameFilter != filterInput.value.ifBlank { "*" }) {
            filterInput.value = value.nameFilter
        }
    }

    @Composable
    fun Option(
        title: String,
        checked: Boolean,
        enabledRow: Boolean = enabled,
        onChange: (Boolean) -> Unit,
    ) {
        // enabledRow defaults to enabled. A row that passes its own flag is enabled only when both
        // are true.
        val optionEnabled = enabled && enabledRow
        if (checkboxes) {
            SettingsCheckboxRow(
                title = title,
                checked = checked,
                enabled = optionEnabled,
                textStyle = style,
                active = scheme.primary,
                onActive = scheme.onPrimary,
                outline = scheme.onSurfaceVariant,
                onCheckedChange = onChange,
            )
        } else {
            SettingsToggleRow(
                title = title,
                checked = checked,
                enabled = optionEnabled,
                textStyle = style,
                checkedTrackColor = scheme.primary,
                checkedThumbColor = scheme.onPrimary,
                uncheckedTrackColor = scheme.surfaceVariant,
                uncheckedThumbColor = scheme.onSurfaceVariant,
                uncheckedBorderColor = scheme.outline,
                minHeight = 52.dp,
                onCheckedChange = onChange,
            )
        }
    }

    Column {
        Option("Exclude hidden files", value.excludeHidden) { onChange(value.copy(excludeHidden = it)) }
        Option("Exclude subfolders", value.excludeSubfolders) {
            // Turning exclusion on clears deleteEmpty. Turning it off leaves deleteEmpty as it
            // was.
            onChange(value.copy(excludeSubfolders = it, deleteEmpty = value.deleteEmpty && !it))
        }
        // Shown checked only while subfolders are included, so a stored true deleteEmpty reads as
        // off under exclusion.
        Option(
            "Delete empty subfolders".let { if (deleteEmptyAvailable) it else "$it · unavailable on Apple" },
            value.deleteEmpty && !value.excludeSubfolders,
            deleteEmptyAvailable,
        ) {
            // Turning this on clears excludeSubfolders. Turning it off leaves exclusion as it was.
            onChange(value.copy(excludeSubfolders = value.excludeSubfolders && !it, deleteEmpty = it))
        }
        // These two rows act as one radio choice. Unchecking either is ignored, and checking the
        // unchecked one flips permanent.
        Option("Delete — Move to Recycle Bin", !value.permanent) {
            if (it && value.permanent) onChange(value.copy(permanent = false))
        }
        Option("Delete permanently — Skip Recycle Bin", value.permanent) {
            if (it && !value.permanent) onChange(value.copy(permanent = true))
        }
        Option(
            "Instant upload".let { if (instantAvailable) it else "$it · unavailable on Apple" },
            value.instant,
            instantAvailable,
        ) {
            onChange(value.copy(instant = it))
        }
        // The hint needs both the stored flag and availability, so an unavailable row never shows
        // it.
        if (value.instant && instantAvailable) {
            Text("Watches for file, favorite, and pin changes while obvoTo is open. Sync starts when the paired device is reachable.", style = MaterialTheme.typography.bodySmall)
        }
        Option("Select files by name", value.nameFilter.isNotBlank()) {
            // Turning the filter on restores the last typed text, or "*" if it is blank. Turning
            // it off stores "", which also hides the text field.
            onChange(value.copy(nameFilter = if (it) filterInput.value.ifBlank { "*" } else ""))
        }
        if (value.nameFilter.isNotBlank()) {
            // Blank input is sent as "*". This keeps nameFilter non-blank, so the filter stays on
            // and this field stays visible while the user clears it.
            OutlinedTextField(
                value = filterInput.value,
                onValueChange = { input ->
                    filterInput.value = input
                    onChange(value.copy(nameFilter = input.ifBlank { "*" }))
                },
                enabled = enabled,
                textStyle = style,
                label = { Text("Name filter") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Shows an inherit switch or checkbox, followed by a command row that calls onDefaults. The
 * inherit control only reports its new state through onInherit. checkbox chooses the row style.
 */
@Composable
fun SyncDefaultFileOptions(
    inherited: Boolean,
    enabled: Boolean,
    style: TextStyle,
    onInherit: (Boolean) -> Unit,
    onDefaults: () -> Unit,
    checkbox: Boolean = false,
) {
    val scheme = MaterialTheme.colorScheme
    Column {
        if (checkbox) {
            SettingsCheckboxRow(
                title = "Use default sync options",
                checked = inherited,
                enabled = enabled,
                textStyle = style,
                active = scheme.primary,
                onActive = scheme.onPrimary,
                outline = scheme.onSurfaceVariant,
                onCheckedChange = onInherit,
            )
        } else {
            SettingsToggleRow(
                title = "Use default sync options",
                checked = inherited,
                enabled = enabled,
                textStyle = style,
                checkedTrackColor = scheme.primary,
                checkedThumbColor = scheme.onPrimary,
                uncheckedTrackColor = scheme.surfaceVariant,
                uncheckedThumbColor = scheme.onSurfaceVariant,
                uncheckedBorderColor = scheme.outline,
                minHeight = 56.dp,
                onCheckedChange = onInherit,
            )
        }
        // This button ignores enabled and stays clickable even when the switch above is disabled.
        SyncPairCommandButton(
            SyncPairCommand("Default sync options · App settings", onClick = onDefaults),
            style.copy(color = scheme.primary),
        )
    }
}
