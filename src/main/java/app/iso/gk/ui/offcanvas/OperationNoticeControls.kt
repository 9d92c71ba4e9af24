/*
 * Adds toggle rows to a GroupedMenuUi, each reading its value through a lambda and saving changes
 * through a setter backed by TransferDialogPrefs or SyncPreferences. Every row goes through the
 * private toggle helper, which builds it with SharedToggleControls and then tags it. stages lays
 * out sectioned rows, while transfers and plugins add flat lists without sections. Some
 * preferences appear in more than one list, such as the automation key and sync visibility.
 */
package app.iso.gk.ui.offcanvas

import app.iso.gk.utils.TransferDialogPrefs
import app.obvoto.shared.controls.DialogPlugin
import app.obvoto.shared.controls.DialogStage
import com.google.android.material.switchmaterial.SwitchMaterial

/** Toggle rows for operation notices, transfer dialogs and plugin notifications. */
object OperationNoticeControls {
    private fun toggle(
        ui: GroupedMenuUi,
        title: String,
        state: () -> Boolean,
        set: (Boolean) -> Unit,
    ) {
        SharedToggleControls.add(
            ui,
            title,
            state,
            minHeight = 52,
            textReference = SwitchMaterial(ui.context).apply { textSize = 16f },
            change = { enabled ->
                set(enabled)
            },
        )
        // Tags whatever view is last in the column after the add, so this depends on the new row
        // being appended at the end.
        ui.column.getChildAt(ui.column.childCount - 1).tag = "operation.notice"
    }
    fun stages(ui: GroupedMenuUi) {
        // The nested loop gives one section per DialogPlugin and one row per DialogStage inside
        // it, so two plugins with three stages would give two sections and six rows, each tied to
        // its own plugin and stage pair.
        DialogPlugin.entries.forEach { plugin ->
            ui.sharedSection(plugin.label)
            DialogStage.entries.forEach { stage ->
                toggle(
                    ui,
                    stage.label,
                    { TransferDialogPrefs.stage(ui.context, plugin, stage) },
                ) { enabled ->
                    TransferDialogPrefs.setStage(ui.context, plugin, stage, enabled)
                }
            }
        }
        listOf(
            "note" to "Notes",
            "todo" to "To-do lists",
        ).forEach { (key, title) ->
            ui.sharedSection(title)
            toggle(
                ui,
                "Scheduled reminder",
                { TransferDialogPrefs.pluginEnabled(ui.context, "$key-reminder") },
            ) { enabled ->
                TransferDialogPrefs.setPluginEnabled(ui.context, "$key-reminder", enabled)
            }
        }
        ui.sharedSection("OTHER NOTICES")
        // The switch shows the opposite of the stored hidden flag, so turning it on stores hidden
        // as false.
        toggle(ui, "Sync pairing notices", { !app.iso.gk.sync.SyncPreferences.hidden(ui.context) }) { shown ->
            // Write each sync stage back with its current value before changing visibility.
            DialogStage.entries.forEach { stage ->
                TransferDialogPrefs.setStage(
                    ui.context,
                    DialogPlugin.SYNC,
                    stage,
                    TransferDialogPrefs.stage(ui.context, DialogPlugin.SYNC, stage),
                )
            }
            app.iso.gk.sync.SyncPreferences.setHidden(ui.context, !shown)
        }
        toggle(ui, "Automation suggestions", { TransferDialogPrefs.pluginEnabled(ui.context, "automation") }) { shown ->
            TransferDialogPrefs.setPluginEnabled(ui.context, "automation", shown)
        }
    }

    fun transfers(ui: GroupedMenuUi) {
        val context = ui.context
        toggle(ui, "Show Move dialogs", { TransferDialogPrefs.moveEnabled(context) }) { TransferDialogPrefs.setMoveEnabled(context, it) }
        toggle(ui, "Show Copy dialogs", { TransferDialogPrefs.copyEnabled(context) }) { TransferDialogPrefs.setCopyEnabled(context, it) }
        toggle(ui, "Show Delete dialogs", { TransferDialogPrefs.deletionEnabled(context) }) { TransferDialogPrefs.setDeletionEnabled(context, it) }
        toggle(ui, "Show Duplicate Scan notices", { TransferDialogPrefs.duplicateEnabled(context) }) { TransferDialogPrefs.setDuplicateEnabled(context, it) }
    }

    fun plugins(ui: GroupedMenuUi) {
        val context = ui.context
        toggle(ui, "Sync notifications", { !app.iso.gk.sync.SyncPreferences.hidden(context) }) { app.iso.gk.sync.SyncPreferences.setHidden(context, !it) }
        // Each key names the plugin-enabled preference, and the title builds the label, such as
        // "Quick Share notifications".
        listOf("quickshare" to "Quick Share", "organizer" to "Auto-organize", "automation" to "Automation").forEach { (key, title) ->
            toggle(ui, "$title notifications", { TransferDialogPrefs.pluginEnabled(context, key) }) { TransferDialogPrefs.setPluginEnabled(context, key, it) }
        }
    }
}
