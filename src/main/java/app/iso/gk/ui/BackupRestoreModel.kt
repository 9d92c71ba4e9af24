/*
 * Keeps one process-wide instance that runs a single backup, preview or restore at a time on the
 * main dispatcher and publishes its busy flag, status, progress and staged backup as LiveData.
 * Every operation passes through begin and end: begin refuses while busy and shows the progress
 * banner, and end clears the flag and refreshes the operation dock. Screen operations start the
 * foreground service and put their outcome in status. The scheduled path shares the same busy gate
 * but reports only success or refusal to its caller.
 */
package app.iso.gk.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.iso.gk.database.GalleryDatabase
import app.iso.gk.utils.ActiveOperationDock
import app.iso.gk.utils.BackupOperationService
import app.iso.gk.utils.BackupProgress
import app.iso.gk.utils.BackupProgressBanner
import app.iso.gk.utils.SettingsBackup
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The one backup or restore that runs at a time, shared by the backup screen, its foreground
 * service, the progress banner and the scheduled backup job.
 */
class BackupRestoreModel private constructor(
    private val app: Application,
    private val db: GalleryDatabase,
) {
    companion object {
        /**
         * Written only inside the synchronized block of shared, and volatile so every thread sees
         * the instance.
         */
        @Volatile
        var current: BackupRestoreModel? = null
            private set

        /**
         * The first call creates the instance; later calls return it whatever arguments they pass.
         */
        fun shared(app: Application, db: GalleryDatabase): BackupRestoreModel =
            synchronized(this) { current ?: BackupRestoreModel(app, db).also { current = it } }
    }

    /**
     * Guards begin: while it is true, any new operation is refused.
     */
    private val busyMLD = MutableLiveData(false)
    val busy: LiveData<Boolean> = busyMLD
    private val statusMLD = MutableLiveData<String?>()
    val status: LiveData<String?> = statusMLD
    private val operationProgressMLD = MutableLiveData<BackupProgress?>()
    val operationProgress: LiveData<BackupProgress?> = operationProgressMLD
    /** A loaded backup waiting for the user to confirm its restore. */
    private val stagedMLD = MutableLiveData<SettingsBackup.Staged?>()
    val staged: LiveData<SettingsBackup.Staged?> = stagedMLD
    /**
     * Set by begin and never cleared, so it still names the last operation after that operation
     * ends.
     */
    var activeOperationName = ""
        private set
    /**
     * The SupervisorJob keeps one failed operation from cancelling the scope, and the Main
     * dispatcher makes the direct value writes below legal.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The most recently launched screen operation, which interrupt cancels.
     */
    private var job: Job? = null

    /**
     * Each operation gets its own SettingsBackup. Its callbacks use postValue because they may run
     * off the main thread.
     */
    private fun backup() = SettingsBackup(
        app, db,
        progress = { statusMLD.postValue(it) },
        onProgress = { operationProgressMLD.postValue(it) },
        onCategoryResult = { category, result -> statusMLD.postValue("${category.title}: $result") },
    )

    /**
     * Returns false and changes nothing while another operation holds the busy flag.
     */
    private fun begin(name: String): Boolean {
        if (busyMLD.value == true) return false
        activeOperationName = name
        operationProgressMLD.value = null
        busyMLD.value = true
        BackupProgressBanner.begin(app, name)
        return true
    }

    /**
     * Leaves status untouched, so the final message stays visible after the operation ends.
     */
    private fun end() {
        busyMLD.value = false
        operationProgressMLD.value = null
        ActiveOperationDock.refresh()
    }

    /**
     * A call made while busy is silently dropped; otherwise the foreground service starts before
     * the work is launched.
     */
    private fun run(name: String, block: suspend (SettingsBackup) -> String) {
        if (!begin(name)) return
        ContextCompat.startForegroundService(app, Intent(app, BackupOperationService::class.java))
        job = scope.launch {
            try {
                statusMLD.value = block(backup())
            } catch (e: CancellationException) {
                // Reached when interrupt cancels the job, so the run reports that it stopped
                // instead of failing.
                statusMLD.value = "$name stopped before it finished"
            } catch (e: Exception) {
                statusMLD.value = e.message ?: "$name failed"
            } finally {
                end()
            }
        }
    }

    /** Writes the chosen categories into the document at uri. */
    fun save(uri: Uri, categories: Set<SettingsBackup.Category>) = run("Backup") { it.save(uri, categories) }

    /** Loads a backup document and reports what restoring it would change. */
    fun load(uri: Uri) = run("Restore preview") { backup ->
        val staged = backup.stage(uri)
        // The previous staged backup is discarded only after the new one has loaded; if staging
        // throws, the old one stays.
        stagedMLD.value?.discard()
        stagedMLD.value = staged
        backup.preview(staged, staged.categories)
    }

    /** Loads the data saved just before the last restore, to put it back. */
    fun loadRecovery() = run("Restore preview") { backup ->
        val staged = backup.recovery()
        // Same replacement as in load, but with the data saved before the last restore.
        stagedMLD.value?.discard()
        stagedMLD.value = staged
        backup.preview(staged, staged.categories)
    }

    fun restore(categories: Set<SettingsBackup.Category>, replace: Boolean) {
        // Nothing happens when no backup is staged.
        val staged = stagedMLD.value ?: return
        run("Restore") { backup ->
            try {
                backup.restore(staged, categories, replace)
            } finally {
                // The staged backup is dropped whether the restore succeeds or throws, and its
                // discard runs on the IO dispatcher.
                stagedMLD.value = null
                withContext(Dispatchers.IO) { staged.discard() }
            }
        }
    }

    fun discardStaged() {
        stagedMLD.value?.discard()
        stagedMLD.value = null
    }

    fun interrupt() {
        // Does nothing when no operation has been launched.
        job?.cancel()
    }

    /** Runs the scheduled backup unless another operation is running; false asks for a retry. */
    suspend fun scheduled(block: suspend (SettingsBackup) -> Unit): Boolean {
        // Unlike run, this does not start the foreground service or set status. Exceptions from
        // block reach the caller after end has run.
        if (!begin("Scheduled backup")) return false
        try {
            block(backup())
        } finally {
            end()
        }
        return true
    }
}
