/*
 * Shows the backup screen and mirrors the shared BackupRestoreModel's LiveData into Compose state,
 * so an operation in progress survives when the screen is recreated. Category checkboxes choose
 * what to back up or restore. The system document pickers pass the chosen URI to the model, and a
 * loaded backup waits in "staged" until the user restores it or cancels. The schedule rows edit
 * BackupSchedule preferences directly and reschedule after each change.
 */
package app.iso.gk.ui

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.iso.gk.database.GalleryDatabase
import app.iso.gk.utils.BackupProgress
import app.iso.gk.utils.BackupSchedule
import app.iso.gk.utils.DuplicateFolderSource
import app.iso.gk.utils.SettingsBackup
import app.obvoto.shared.screens.BackupOperationProgress
import app.obvoto.shared.screens.BackupScheduleContent
import app.obvoto.shared.screens.BackupSettingsStyle
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** Backs app data up to a .obvoto document and restores it after a preview. */
@AndroidEntryPoint(ThemedActivity::class)
class BackupRestoreActivity : Hilt_BackupRestoreActivity() {
    /**
     * Injected by Hilt during super.onCreate, which is why model is lazy and first read only after
     * that call.
     */
    @Inject lateinit var database: GalleryDatabase
    /**
     * Shared with the service, the banner and the scheduled job, so this screen attaches to any
     * run already in progress.
     */
    private val model by lazy { BackupRestoreModel.shared(application, database) }
    /**
     * Holds only the categories the user has toggled; untoggled ones use the default in chosen.
     */
    private val selected = mutableStateMapOf<SettingsBackup.Category, Boolean>()
    private var busy by mutableStateOf(false)
    private var status by mutableStateOf<String?>(null)
    private var progress by mutableStateOf<BackupProgress?>(null)
    private var staged by mutableStateOf<SettingsBackup.Staged?>(null)

    /**
     * An untoggled category counts as chosen unless it is FINGERPRINTS. On a fresh screen every
     * category except FINGERPRINTS is chosen, and ticking FINGERPRINTS stores true and adds it.
     */
    private fun chosen() = SettingsBackup.Category.entries.filter { selected[it] ?: (it != SettingsBackup.Category.FINGERPRINTS) }.toSet()

    /**
     * A null URI means the user left the picker, and nothing is saved.
     */
    private val createDocument = registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        uri?.let { model.save(it, chosen()) }
    }
    /**
     * Loading only stages and previews the backup; nothing is restored until the user confirms.
     */
    private val openDocument = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(model::load)
    }
    /** Bumped after each schedule change so the schedule rows read the settings again. */
    private var scheduleChanges by mutableStateOf(0)
    /**
     * A tree whose path cannot be resolved is ignored, and the folder setting keeps its old value.
     */
    private val folderTree = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        tree?.let { DuplicateFolderSource.path(this, it) }?.let { path -> setSchedule { putString("folder", path) } }
    }

    /**
     * commit writes synchronously, so schedule reads the new values; the counter bump then makes
     * the rows read them again.
     */
    private fun setSchedule(change: android.content.SharedPreferences.Editor.() -> Unit) {
        BackupSchedule.prefs(this).edit().apply(change).commit()
        BackupSchedule.schedule(this)
        scheduleChanges++
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each LiveData is copied into Compose state for as long as the activity's lifecycle is
        // active.
        model.busy.observe(this) { busy = it }
        model.status.observe(this) { status = it }
        model.operationProgress.observe(this) { progress = it }
        model.staged.observe(this) { staged = it }
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    // Remembered in the composition, so the replace choice resets when the
                    // activity is recreated.
                    val replace = remember { mutableStateMapOf<String, Boolean>() }
                    Column(
                        Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text("Backup & restore", style = MaterialTheme.typography.headlineMedium)
                        SettingsBackup.Category.entries.forEach { category ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The checked state comes from chosen, so defaults show as ticked;
                                // every box is locked while an operation runs.
                                Checkbox(category in chosen(), { selected[category] = it }, enabled = !busy)
                                Text(category.title)
                            }
                        }
                        // The file name carries the current time in milliseconds, and the button
                        // stays disabled when no category is chosen.
                        Button({ createDocument.launch("obvoTo-backup-${System.currentTimeMillis()}.obvoto") }, enabled = !busy && chosen().isNotEmpty()) {
                            Text("Back up to a file")
                        }
                        // Any MIME type is accepted because the backup is written as a generic
                        // octet stream.
                        OutlinedButton({ openDocument.launch(arrayOf("*/*")) }, enabled = !busy) { Text("Restore from a file") }
                        OutlinedButton(model::loadRecovery, enabled = !busy) { Text("Put back the data replaced by the last restore") }
                        // The progress value is divided by 1000 to give a fraction, so 250 shows
                        // as 0.25. Indeterminate progress passes null, and without a label the
                        // operation name is shown.
                        if (busy) BackupOperationProgress(progress?.takeUnless { it.indeterminate }?.value?.div(1000f), label = progress?.label() ?: model.activeOperationName)
                        status?.let { Text(it) }
                        // Reading scheduleChanges here makes this block recompose after each
                        // setSchedule.
                        scheduleChanges.let {
                            val colors = MaterialTheme.colorScheme
                            // Stored minutes are shown as a time: 545 gives "09:05".
                            val minutes = BackupSchedule.minutes(this@BackupRestoreActivity)
                            BackupScheduleContent(
                                BackupSchedule.enabled(this@BackupRestoreActivity), BackupSchedule.folder(this@BackupRestoreActivity),
                                "%02d:%02d".format(minutes / 60, minutes % 60), BackupSchedule.replace(this@BackupRestoreActivity), !busy, !busy,
                                BackupSettingsStyle(MaterialTheme.typography.bodyLarge, MaterialTheme.typography.bodyMedium, colors.primary, colors.onPrimary, colors.surfaceVariant, colors.onSurfaceVariant, colors.outline, colors.outlineVariant),
                                onSchedule = { on -> setSchedule { putBoolean("enabled", on) } },
                                onFolder = { folderTree.launch(null) }, onTime = {},
                                onReplace = { on -> setSchedule { putBoolean("replace", on) } },
                            ) {}
                        }
                        // Copied to a local value so it can be used as non-null inside the restore
                        // lambda.
                        val pending = staged
                        if (pending != null && !busy) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(replace["on"] == true, { replace["on"] = it })
                                Text("Replace current data instead of merging")
                            }
                            // Restores only the categories both present in the backup and chosen
                            // on screen: a backup holding A and B, with B and C chosen, restores
                            // only B.
                            Button({ model.restore(pending.categories.intersect(chosen()), replace["on"] == true) }) { Text("Restore this backup") }
                            // Drops the loaded backup without restoring anything.
                            OutlinedButton(model::discardStaged) { Text("Cancel") }
                        }
                    }
                }
            }
        }
    }
}
