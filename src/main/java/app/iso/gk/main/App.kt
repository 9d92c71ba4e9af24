/*
 * Sets up the whole application process: WorkManager job IDs, a wrapper around every
 * SharedPreferences handed out by this Application, and, in onCreate, a fixed sequence of
 * subsystem installs followed by two background coroutines that restore saved state. Whenever
 * DocumentParserProcess.isolated() is true, onCreate, onTrimMemory and onLowMemory stop right
 * after their super call, and attachBaseContext keeps the base context unchanged. The companion
 * object holds mutable values shared by all code in the process. Entitlement changes from
 * ProAccess re-run the same schedule syncs that onCreate runs once at startup.
 */
package app.iso.gk.main

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.Log
import android.view.ActionMode
import android.view.Display

import androidx.compose.ui.ComposeUiFlags
import androidx.work.Configuration

import app.iso.gk.billing.ProAccess
import app.iso.gk.billing.ProBilling
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.NearbyShareConsent
import app.iso.gk.sync.QuickTapNfc
import app.iso.gk.sync.SyncAutoRun
import app.iso.gk.sync.SyncConnectionDebug
import app.iso.gk.sync.SyncDiagnostics
import app.iso.gk.sync.SyncRiskConsent
import app.iso.gk.sync.SyncSchedule
import app.iso.gk.ui.viewer.DocumentParserProcess
import app.iso.gk.utils.ActiveOperationDock
import app.iso.gk.utils.AlbumRenameRecovery
import app.iso.gk.utils.AppAppearance
import app.iso.gk.utils.AppDiagnostics
import app.iso.gk.utils.AppLock
import app.iso.gk.utils.AppNotifications
import app.iso.gk.utils.AutoOrganizeSchedule
import app.iso.gk.utils.BackupGuardedPreferences
import app.iso.gk.utils.BackupSchedule
import app.iso.gk.utils.CreatedAlbums
import app.iso.gk.utils.DuplicateDiagnostics
import app.iso.gk.utils.DuplicateScanCheckpoint
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.DuplicateScanHistory
import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.utils.EmptyFolderRestoreRecovery
import app.iso.gk.utils.EmptyRecycleRecovery
import app.iso.gk.utils.FavoritePinPolicy
import app.iso.gk.utils.ObvoToStorage
import app.iso.gk.utils.LocaleHelper
import app.iso.gk.utils.MusicCoverStore
import app.iso.gk.utils.ProfilePersistence
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.RecycleExitRecovery
import app.iso.gk.utils.RecycleMoveRecovery
import app.iso.gk.utils.StorageLayoutMigration
import app.iso.gk.utils.TransferAutomation
import app.iso.gk.utils.TransferFeedback
import app.iso.gk.utils.TransferQueueNotifications
import app.iso.gk.utils.ViewerPlaybackSettings
import app.iso.gk.utils.WorkCoordinator
import app.iso.gk.viewmodel.LibraryViewModel

import dagger.hilt.android.HiltAndroidApp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements Configuration.Provider so WorkManager takes its settings from
 * workManagerConfiguration.
 */
@HiltAndroidApp(Application::class)
class App : Hilt_App(), Configuration.Provider {

    /**
     * Process-wide state that lives as long as the process and is read and replaced directly by
     * callers.
     */
    companion object {
        var actionMode: ActionMode? = null
        var stories: List<Album> = emptyList()
        var mediaItems: List<MediaItemObj> = emptyList()
        var showMediaViewerThumbnailStrip: Boolean = false
        /**
         * The set reference never changes, so callers change selection by editing its contents in
         * place rather than assigning a new set.
         */
        val viewerSelectedMediaIds: MutableSet<String> = mutableSetOf()
        var viewerMultiSelectActive: Boolean = false

        var pendingMoveItems: List<MediaItemObj> = emptyList()
    }

    /**
     * Built on first access and then reused for the life of this App instance; Kotlin's default
     * lazy is synchronized, so concurrent first accesses still build one instance.
     */
    val libraryViewModel: LibraryViewModel by lazy { LibraryViewModel(this) }

    /**
     * Passed to ProAccess.observe so the auto-organize and sync schedules are re-synced whenever
     * the entitlement changes; a SyncSchedule failure is swallowed by runCatching.
     */
    private val organizerEntitlementChanged: () -> Unit = {
        AutoOrganizeSchedule.sync(this)
        DeviceSync.whenReady(this) { runCatching { SyncSchedule.sync(this) } }
    }
    /**
     * Keeps the handle returned by ProAccess.observe.
     */
    private var organizerEntitlementObserver: AutoCloseable? = null

    /**
     * Restricts WorkManager's JobScheduler IDs to the inclusive range 100000 to 199999, which is
     * 100,000 IDs; the getter builds a fresh Configuration on every read.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setJobSchedulerJobIdRange(100_000, 199_999)
            .build()

    /**
     * Every preferences file opened through this Application is passed through
     * BackupGuardedPreferences.wrap before the caller receives it.
     */
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences {
        return BackupGuardedPreferences.wrap(
            this,
            super.getSharedPreferences(name, mode)
        )
    }

    /**
     * Only ever sets the flag to false and never back to true. Example: on BAKLAVA with two
     * displays, neither supporting ARR, adaptive refresh is turned off; with no displays at all it
     * stays unchanged.
     */
    private fun configureComposeFrameRate() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.BAKLAVA) return
        val manager = getSystemService(DisplayManager::class.java)
        val displays = manager.displays
        // Turn off adaptive refresh only when no connected display supports ARR.
        if (displays.isEmpty() || displays.any(Display::hasArrSupport)) return
        ComposeUiFlags.isAdaptiveRefreshRateEnabled = false
    }

    override fun onCreate() {
        super.onCreate()
        // Everything after this line runs only when the process is not isolated, so none of these
        // subsystems are installed there.
        if (DocumentParserProcess.isolated()) return
        configureComposeFrameRate()
        ObvoToStorage.initialize(this)
        RecycleBinUtil.initialize(this)
        StorageLayoutMigration.install(this)
        AppAppearance.initialize(this)
        MusicCoverStore.prefs(this)
        AppDiagnostics.install(this)
        SyncDiagnostics.init(this)
        SyncConnectionDebug.install(this)
        SyncRiskConsent.install(this)
        SyncAutoRun.install(this)
        QuickTapNfc.install(this)
        NearbyShareConsent.install(this)
        ProBilling.install(this)
        organizerEntitlementObserver = ProAccess.observe(organizerEntitlementChanged)
        // These two calls do the same work as organizerEntitlementChanged, once, for the state at
        // startup.
        AutoOrganizeSchedule.sync(this)
        DeviceSync.whenReady(this) { runCatching { SyncSchedule.sync(this) } }
        WorkCoordinator.install(this)
        // replaceExisting = false keeps an already scheduled backup, and any scheduling failure is
        // dropped.
        runCatching { BackupSchedule.schedule(this, replaceExisting = false) }
        DuplicateScanCompletion.install(this)
        ViewerPlaybackSettings.install(this)
        AppLock.install(this)
        AppNotifications.register(this)
        TransferQueueNotifications.install(this)
        TransferFeedback.install(this)
        ActiveOperationDock.install(this)
        // The scope is not stored, so this work runs to completion on IO and cannot be cancelled
        // from here. A history failure is recorded and replaced by an empty list, and a
        // dismissed-set failure by an empty set. Session restores switch to Main, and
        // TransferAutomation is installed only after every history and checkpoint restore.
        CoroutineScope(SupervisorJob() + Dispatchers.IO + AppDiagnostics.coroutineHandler).launch {
            runCatching { DuplicateScanHistory.summaries(this@App) }
                .onFailure { error ->
                    DuplicateDiagnostics.mark(this@App, "history", "history.restore.error", error = error)
                }
                .getOrDefault(emptyList())
                .let { history ->
                    val dismissed = runCatching { DuplicateScanHistory.dismissed(this@App) }.getOrDefault(emptySet())
                    withContext(Dispatchers.Main) { DuplicateScanSession.restoreHistory(this@App, history, dismissed) }
                }
            // Not wrapped in runCatching, so an exception here ends the coroutine before
            // TransferAutomation is installed and reaches AppDiagnostics.coroutineHandler.
            DuplicateScanCheckpoint.forEachSaved(this@App) { saved ->
                withContext(Dispatchers.Main) { DuplicateScanSession.restorePaused(this@App, saved) }
            }
            withContext(Dispatchers.Main) { TransferAutomation.install(this@App) }
        }
        // Runs separately from the coroutine above, so the two can interleave. Each recovery step
        // is wrapped on its own, so one failure is reported and the following steps still run in
        // this order.
        CoroutineScope(SupervisorJob() + Dispatchers.IO + AppDiagnostics.coroutineHandler).launch {
            runCatching { ProfilePersistence.recover(this@App) }
                .onFailure { AppDiagnostics.report("profile.recovery.failed", it) }
            runCatching { AlbumRenameRecovery.recover(this@App) }
                .onFailure { error ->
                    Log.e("AlbumRenameRecovery", "Saved folder rename still needs recovery", error)
                }
            runCatching { RecycleMoveRecovery.recover(this@App) }
                .onFailure { AppDiagnostics.report("recycle.recovery.pending", it) }
            runCatching { EmptyFolderRestoreRecovery.recover(this@App) }
                .onFailure { AppDiagnostics.report("EmptyFolderRestore.recovery", it) }
            runCatching { EmptyRecycleRecovery.recover(this@App) }
                .onFailure { AppDiagnostics.report("empty.folder.recovery.pending", it) }
            runCatching { CreatedAlbums.recoverCleanup(this@App) }
                .onFailure { AppDiagnostics.report("folder.discovery.cleanup.pending", it) }
            runCatching { RecycleExitRecovery.recover(this@App) }
                .onFailure { AppDiagnostics.report("recycle.exit.recovery.pending", it) }
            // Unlike the steps above, a failure here is not caught locally and goes to
            // AppDiagnostics.coroutineHandler.
            FavoritePinPolicy.reconcile(this@App)
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (DocumentParserProcess.isolated()) return
        // Checks displays again on each memory callback, so a display change can still turn
        // adaptive refresh off later.
        configureComposeFrameRate()
        AppDiagnostics.memoryPressure(level)
    }

    @Suppress("DEPRECATION")
    override fun onLowMemory() {
        super.onLowMemory()
        if (DocumentParserProcess.isolated()) return
        configureComposeFrameRate()
        // Reports the most severe trim level, because onLowMemory carries no level of its own.
        AppDiagnostics.memoryPressure(android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
    }

    override fun attachBaseContext(base: Context) {
        // Called before onCreate, so locale wrapping applies from the start in every non-isolated
        // process.
        super.attachBaseContext(if (DocumentParserProcess.isolated()) base else LocaleHelper.onAttach(base))
    }
}
