/*
 * Hosts the navigation graph and drives the custom bottom bar. Tab taps, reselects, Back presses
 * and intent extras all turn into NavController moves, and after each one syncBottomTabSelection
 * recomputes the checked tab, item visibility, the Back callback and the tab spinner. Shared state
 * links these steps: tabVisits feeds Back through tab history, navLoadingStates caches loading per
 * tab, and two ValueAnimators drive the tab spinner and the scan/organizer pulse. Each intent
 * request is consumed by removing its extra, whether it arrives in onCreate or onNewIntent. Picker
 * modes hide the bar and turn Back into a cancelled result.
 */
package app.iso.gk.ui

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavOptions
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import app.iso.gk.R
import app.iso.gk.databinding.ActivityMainBinding
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncDiagnostics
import app.iso.gk.sync.SyncFolderRequests
import app.iso.gk.sync.SyncPairing
import app.iso.gk.sync.SyncPeers
import app.iso.gk.sync.SyncUnpair
import app.iso.gk.ui.edit.AlbumsDestinationSheet
import app.iso.gk.ui.mainnavigation.FavoritesFragment
import app.iso.gk.ui.mainnavigation.FilesFragment
import app.iso.gk.ui.mainnavigation.MusicAlbumsFragment
import app.iso.gk.ui.offcanvas.BottomBarOrganizationSheet
import app.iso.gk.ui.offcanvas.DeviceSyncFragment
import app.iso.gk.ui.offcanvas.DuplicateFinderSheet
import app.iso.gk.ui.offcanvas.ProfilesSheet
import app.iso.gk.ui.offcanvas.SettingsOffCanvas
import app.iso.gk.ui.offcanvas.SyncFolderRequestDialog
import app.iso.gk.ui.offcanvas.ThemeChooserSheet
import app.iso.gk.ui.offcanvas.folderReviewKey
import app.iso.gk.ui.viewer.FloatingMusicShortcut
import app.iso.gk.utils.AppAppearance
import app.iso.gk.utils.AutoOrganizeActivity
import app.iso.gk.utils.AutoOrganizeRunner
import app.iso.gk.utils.AutoOrganizeSchedule
import app.iso.gk.utils.BottomTabSelection
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.utils.FavoritesEntry
import app.iso.gk.utils.FilesEntry
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.GuidedSpotlight
import app.iso.gk.utils.HeaderBottomNavigationLink
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.LocaleHelper
import app.iso.gk.utils.MoveNotificationHelper
import app.iso.gk.utils.NavigationCustomization
import app.iso.gk.utils.ProfileAvatars
import app.iso.gk.utils.ResourceUtil
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.StartupTabs
import app.iso.gk.utils.TabVisitHistory
import app.iso.gk.utils.ToolNavigation
import app.iso.gk.utils.TransferProgress
import app.iso.gk.utils.TransferQueueNotifications
import app.iso.gk.utils.ViewerActionCircles
import app.iso.gk.utils.WorkCoordinator
import app.iso.gk.viewmodel.FavoritesViewModel
import app.iso.gk.viewmodel.LibraryViewModel
import app.iso.gk.viewmodel.MoveMediaViewModel
import app.obvoto.shared.screens.SyncPage
import app.obvoto.shared.screens.SyncRequestReviewKey
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.google.android.material.color.MaterialColors
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import kotlinx.coroutines.launch

/**
 * Main activity hosting the navigation graph and the bottom bar.
 *
 * Picker and move modes reuse this Activity, driven by intent extras such as
 * [EXTRA_MOVE_PICKER], [EXTRA_SOURCE_PICKER], [EXTRA_COPY_MODE] and
 * [EXTRA_START_MOVE_MODE].
 */
@AndroidEntryPoint(ThemedActivity::class)
open class MainActivity : Hilt_MainActivity() {

    /**
     * Set in onCreate before any other use; refreshBottomCustomization checks isInitialized
     * because it can be called earlier.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Id of the pair or unpair result whose Devices-page wait loop is running. While non-null,
     * showPairingSuccess returns at once, so only one loop runs; the loop clears it when it
     * finishes, times out or the activity stops being resumed.
     */
    private var pairingNavigation: String? = null
    /**
     * Folder-request dialog currently shown. It is kept so it can be closed when the request
     * changes, when Device Sync opens or in onDestroy.
     */
    private var syncFolderNoticeDialog: Dialog? = null
    /**
     * Key of the request the dialog was opened for. Repeated calls that find the same first
     * request leave the open dialog alone.
     */
    private var shownSyncFolderNotice: SyncRequestReviewKey? = null
    /**
     * Chooses whether the duplicates tab behaves as the Auto-organize shortcut: its icon, title,
     * badge source and the destination that openShortcutDestination opens.
     */
    private var organizerShortcut = false

    private val favoritesViewModel: FavoritesViewModel by viewModels()
    private val tutorialHandler = Handler(Looper.getMainLooper())
    /**
     * elapsedRealtime when all tutorial conditions were first seen true, or 0 while they are not.
     * Any failing tick or loss of window focus resets it.
     */
    private var tutorialReadySince = 0L
    /**
     * Polls once a second and shows the bottom-bar long-press tutorial after 45 continuous seconds
     * of readiness. Example: ready from 100 s on, the ticks at 101 s to 144 s wait and the tick at
     * 145 s shows it; a dialog opening at 130 s resets the clock to its next ready tick. Polling
     * ends once the seen flag is set or the spotlight is shown.
     */
    private val tutorialCheck = object : Runnable {
        override fun run() {
            if (isFinishing || isDestroyed) return
            val preferences = getSharedPreferences("viewer_tutorial", MODE_PRIVATE)
            if (preferences.getBoolean("bottom_bar_long_press_v1", false)) return
            // Ready means resumed, focused, bar on screen, no dialog fragment showing, and not in
            // a picker mode, where the bar is hidden.
            val ready = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                hasWindowFocus() &&
                binding.navView.isShown &&
                supportFragmentManager.fragments.none {
                    (it as? androidx.fragment.app.DialogFragment)?.dialog?.isShowing == true
                } &&
                !intent.getBooleanExtra(EXTRA_MOVE_PICKER, false) &&
                !intent.getBooleanExtra(EXTRA_SOURCE_PICKER, false)
            val now = SystemClock.elapsedRealtime()
            if (!ready) {
                tutorialReadySince = 0L
            } else {
                if (tutorialReadySince == 0L) tutorialReadySince = now
                // When showBottomBarTutorial returns false, the loop keeps going and retries every
                // second while ready.
                if (now - tutorialReadySince >= 45_000L && showBottomBarTutorial()) return
            }
            // Re-posting itself keeps exactly one pending run, because scheduleBottomBarTutorial
            // removes any queued one before posting.
            tutorialHandler.postDelayed(this, 1_000)
        }
    }
    /**
     * Read from the App instance on first use instead of viewModels(), so this activity observes
     * the application-held library state.
     */
    private val libraryViewModel: LibraryViewModel by lazy { (application as App).libraryViewModel }
    /**
     * Order of visited bottom tabs used by tabBack. It is saved in onSaveInstanceState and
     * restored in onCreate.
     */
    private val tabVisits = TabVisitHistory()
    /**
     * Tab whose spinner is running, or null. startBottomNavLoading stops the previous one first,
     * so at most one tab spins.
     */
    private var loadingNavItemId: Int? = null
    /**
     * Time of the last Back that showed the exit toast; 0 means no exit is pending.
     */
    private var exitBackAt = 0L

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // The mouse Back button acts as system Back; its release is consumed as well.
        if (event.actionButton == MotionEvent.BUTTON_BACK &&
            event.actionMasked.let { it == MotionEvent.ACTION_BUTTON_PRESS || it == MotionEvent.ACTION_BUTTON_RELEASE }
        ) {
            // Only the press triggers Back, so one click of the mouse button goes back exactly
            // once.
            if (event.actionMasked == MotionEvent.ACTION_BUTTON_PRESS) onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.dispatchGenericMotionEvent(event)
    }
    private var duplicateAnimator: ValueAnimator? = null
    private var navLoadingAnimator: ValueAnimator? = null
    /**
     * Last known loading state per tab id. It is kept for unselected tabs too, so the spinner can
     * start as soon as that tab becomes selected.
     */
    private val navLoadingStates = mutableMapOf<Int, Boolean>()
    /**
     * False until the favorites LiveData first emits. Until then the Favorites tab counts as
     * loading, even when no other loading flag is set.
     */
    private var favoritesLoaded = false
    private var favoritesRendering = false
    private var recycleBinItems: List<MediaItemObj> = emptyList()
    /**
     * The launchers are created as fields, so they are registered before the activity starts, as
     * the Activity Result API requires. The chosen tree URI, or null on cancel, goes straight to
     * the view model.
     */
    private val moveFolderPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { treeUri ->
            moveMediaViewModel.folderAccessGranted(treeUri)
        }
    /**
     * Result of the system write-permission prompt: RESULT_OK starts the move, and any other code,
     * a cancel included, reports denial.
     */
    private val movePermissionResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            LibraryDebugLog.mark(this, "move.write_permission.result", "result=${result.resultCode}")
            if (result.resultCode == RESULT_OK) moveMediaViewModel.beginMove()
            else moveMediaViewModel.permissionDenied()
        }

    internal val moveMediaViewModel: MoveMediaViewModel by viewModels()

    /**
     * Removing before posting keeps a single tutorialCheck in the queue and restarts polling at
     * once.
     */
    private fun scheduleBottomBarTutorial() {
        tutorialHandler.removeCallbacks(tutorialCheck)
        tutorialHandler.post(tutorialCheck)
    }

    override fun onResume() {
        super.onResume()
        // The extra is removed once handled, so later resumes with the same intent do not open the
        // queue again.
        if (intent.getBooleanExtra("showTransferQueue", false)) {
            intent.removeExtra("showTransferQueue")
            TransferQueueNotifications.showQueue(this)
        }
        // Every DeviceSync callback checks isFinishing and isDestroyed again, because the activity
        // may be gone by the time it runs.
        DeviceSync.whenReady(this) {
            if (!isFinishing && !isDestroyed) {
                showPairingSuccess()
                showSyncFolderNotice()
                SyncFolderRequests.flushAccepted(this)
            }
        }
        // Resume pairing when sync is enabled; failures are ignored here.
        DeviceSync.whenReady(this) {
            // Runs only when sync is enabled; runCatching drops any exception from resuming
            // pairing.
            if (!isFinishing && !isDestroyed && DeviceSync.enabled(this)) runCatching {
                SyncPairing.resumeOnAppOpen(this)
            }
        }
        // onStop removes the tutorial callback, so it is posted again on every resume.
        scheduleBottomBarTutorial()
        refreshBottomCustomization()
        // Deliver move notification receipts that were queued earlier.
        MoveNotificationHelper.flushReceipts(this)
        // Posted so the scan pulse is evaluated again after the bar has been laid out.
        binding.navView.post { refreshDuplicateAnimation() }
    }

    /**
     * Stops tutorial polling and the infinite pulse animator while the activity is not visible;
     * onResume starts both again.
     */
    override fun onStop() {
        tutorialHandler.removeCallbacks(tutorialCheck)
        tutorialReadySince = 0L
        stopDuplicateAnimation()
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Losing focus restarts the 45-second tutorial wait from zero.
        if (!hasFocus) tutorialReadySince = 0L
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        WorkCoordinator.interaction()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Night mode and theme are set before super.onCreate, so the views inflated afterwards use
        // them.
        AppCompatDelegate.setDefaultNightMode(SettingsSharedPrefs.getTheme(this))
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        // Content is laid out edge to edge, so the views must handle system-bar insets themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(binding.root)
        ViewerActionCircles.bindHeaders(this, binding.root)
        FloatingMusicShortcut(this, binding.floatingMusicShortcut)
        // Each change of SyncPairing.revision repeats the same checks as onResume: pairing result,
        // folder notice and accepted requests.
        SyncPairing.revision.observe(this) {
            DeviceSync.whenReady(this) {
                if (!isFinishing && !isDestroyed) {
                    showPairingSuccess()
                    showSyncFolderNotice()
                    SyncFolderRequests.flushAccepted(this)
                }
            }
        }
        // The tab order must be restored before visibility and selection are computed from the
        // menu.
        binding.navView.restoreTabOrder()
        updateLibraryTabVisibility()
        showOrganizerShortcut(savedInstanceState?.getBoolean("navigation.organizer.shortcut") ?: false)
        // Spinner and pulse are tied to item positions, so they are stopped before a reorder and
        // evaluated again one frame after it.
        binding.navView.beforeTabsReordered = {
            stopCurrentBottomNavLoading()
            stopDuplicateAnimation()
        }
        binding.navView.afterTabsReordered = {
            binding.navView.post {
                syncBottomTabSelection()
                refreshDuplicateAnimation()
            }
        }
        // Tab history is restored before setupNavigation attaches the destination listeners that
        // record the current tab. On a fresh start it is cleared afterwards, which drops anything
        // recorded during setup.
        savedInstanceState?.getIntArray("navigation.tab.visits")?.let(tabVisits::restore)
        setupNavigation()
        if (savedInstanceState == null) tabVisits.clear()
        // On a fresh start open the user's landing tab, except in picker modes
        // or when the Albums tab was requested explicitly.
        if (savedInstanceState == null &&
            !intent.getBooleanExtra(EXTRA_MOVE_PICKER, false) &&
            !intent.getBooleanExtra(EXTRA_SOURCE_PICKER, false) &&
            !intent.getBooleanExtra(EXTRA_START_ALBUMS_TAB, false)
        ) {
            val start = StartupTabs.landingId(this)
            // A Library landing tab needs no switch, so the selection changes only for other
            // landing tabs.
            if (start != R.id.libraryFragment) binding.navView.selectedItemId = start
        }
        syncBottomTabSelection()
        // Listeners and observers are attached before the intent handlers run, because those
        // handlers can change the selected tab.
        setListeners()
        setObservers()
        handleDeviceSync(intent)
        handleDuplicateResults(intent)
        handleStartAlbumsIntent(intent)
        handleMusicNavigation(intent)
        handleMoveIntent(intent)

        // Move-mode and source-picker modes shouldn't show the bottom nav
        // (the user is in the middle of a focused task) and should have a
        // system-back handled as "cancel" rather than default navigation.
        if (intent.getBooleanExtra(EXTRA_MOVE_PICKER, false) || intent.getBooleanExtra(
                EXTRA_SOURCE_PICKER, false
            )
        ) {
            // This callback is added after setupNavigation's tabBack, so the dispatcher calls it
            // first. tabBack is also kept disabled in these modes by syncBottomTabSelection.
            binding.navView.visibility = View.GONE
            onBackPressedDispatcher.addCallback(
                this, object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        setResult(RESULT_CANCELED)
                        finish()
                    }
                })
        }
        // Posted so the sheet opens after the first layout. pending() and the saved-state check
        // are evaluated again when it runs.
        if (AppAppearance.offerSetup(this)) binding.root.post {
            if (!isFinishing && !supportFragmentManager.isStateSaved && AppAppearance.pending(this)) {
                ThemeChooserSheet.show(supportFragmentManager, true)
            }
        }
        registerAppFont()
        // Auto-organize runs only outside the move and source picker modes.
        if (!intent.getBooleanExtra(EXTRA_MOVE_PICKER, false) && !intent.getBooleanExtra(EXTRA_SOURCE_PICKER, false)) {
            AutoOrganizeSchedule.sync(applicationContext)
            val runner = AutoOrganizeRunner(applicationContext, moveMediaViewModel)
            // repeatOnLifecycle runs the organizer each time the activity reaches STARTED and
            // cancels it whenever it drops below.
            lifecycleScope.launch {
                repeatOnLifecycle(Lifecycle.State.STARTED) { runner.runAutoOrganize(this@MainActivity) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent lets later reads of intent, in onResume and onResumeFragments, see the new
        // request.
        setIntent(intent)
        if (intent.getBooleanExtra("showTransferQueue", false)) {
            intent.removeExtra("showTransferQueue")
            TransferQueueNotifications.showQueue(this)
        }
        if (intent.getBooleanExtra("showTransferProgress", false)) {
            intent.removeExtra("showTransferProgress")
            // The transfer-progress request is handled only here, never from onCreate.
            TransferProgress.reveal()
        }
        handleDeviceSync(intent)
        handleDuplicateResults(intent)
        handleStartAlbumsIntent(intent)
        handleMusicNavigation(intent)
        handleMoveIntent(intent)
    }

    /** Shows the first pending folder request from a paired device, once per request. */
    private fun showSyncFolderNotice() {
        // Runs only while resumed and not finishing; a later call from onResume or a revision
        // change retries.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || isFinishing) return
        val navHost = supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment) as? androidx.navigation.fragment.NavHostFragment
            ?: return
        // No notice while Device Sync itself is open.
        if (navHost.navController.currentDestination?.id == R.id.deviceSyncFragment) return
        val config = DeviceSync.config(this)
        // Takes the first pending request across all peers in SyncPeers.views order. When none
        // remain, the dialog is closed and the key reset, so a later request shows again.
        val request = SyncPeers.views(config)
            .flatMap { SyncFolderRequests.pending(it) }
            .firstOrNull()
        if (request == null) {
            shownSyncFolderNotice = null
            dismissSyncFolderNotice()
            return
        }
        val key = request.folderReviewKey()
        if (shownSyncFolderNotice == key) return
        dismissSyncFolderNotice()
        shownSyncFolderNotice = key
        val requestId = key.id
        val pairId = key.peer
        // Falls back to "Paired device" when the peer object or its name is missing.
        val device = SyncPeers.view(config, pairId).optJSONObject("peer")?.optString("name", "Paired device") ?: "Paired device"
        // Choosing a folder routes through handleDeviceSync to the Sync page, carrying the request
        // id, the chosen name, the consent version and the peer id.
        syncFolderNoticeDialog = SyncFolderRequestDialog.show(this, device, request) { folderName ->
            val intent = Intent()
                .putExtra("showDeviceSync", true)
                .putExtra("sync.page", "Sync")
                .putExtra("sync.folderRequest", requestId)
                .putExtra("sync.folderName", folderName)
                .putExtra("sync.consent", SyncFolderRequests.consentVersion(request))
                .putExtra("sync.peer", request.getString("pair"))
            handleDeviceSync(intent)
        }
    }

    private fun dismissSyncFolderNotice() {
        syncFolderNoticeDialog?.dismiss()
        syncFolderNoticeDialog = null
    }

    /**
     * Shows a pending pair or unpair result once the Devices page of Device Sync
     * is visible.
     */
    private fun showPairingSuccess() {
        // Skips while not resumed, after state save, while a wait loop runs, or while
        // DuplicateScanCompletion already holds a pairing message.
        val visible = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        if (!visible || supportFragmentManager.isStateSaved || isFinishing || pairingNavigation != null ||
            DuplicateScanCompletion.hasPairingSuccess()
        ) return
        // A pending unpair completion takes priority, and pairing success is read only when there
        // is none. The !! calls rely on the check above guaranteeing one of the two.
        val unpairSuccess = SyncUnpair.pendingCompletion(DeviceSync.config(this))
        val success = if (unpairSuccess == null) SyncPairing.pendingSuccess(this) else null
        if (unpairSuccess == null && success == null) return
        val pending = unpairSuccess?.first ?: success!!.pairId
        val message = unpairSuccess?.second ?: success!!.message

        pairingNavigation = pending
        // Focus and the soft keyboard are dropped before switching to the Devices page.
        currentFocus?.clearFocus()
        WindowCompat.getInsetsController(window, window.decorView).hide(WindowInsetsCompat.Type.ime())
        val startedAt = SystemClock.elapsedRealtime()
        handleDeviceSync(
            Intent()
                .putExtra("showDeviceSync", true)
                .putExtra("sync.page", "Devices")
        )

        // Wait until the Devices page has been visible for two animation frames,
        // giving up after five seconds.
        var devicesFrames = 0
        // Counts consecutive animation frames in which the current DeviceSyncFragment reports its
        // Devices page visible; a frame without it resets the count. Example: visible, hidden,
        // visible, visible reaches 2 on the fourth frame.
        fun afterDevicesFrame() {
            if (isFinishing || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                pairingNavigation = null
                return
            }
            val devicesVisible = (supportFragmentManager
                .findFragmentById(R.id.main_nav_host_fragment) as? androidx.navigation.fragment.NavHostFragment)
                ?.childFragmentManager?.primaryNavigationFragment
                ?.let { it as? DeviceSyncFragment }?.isDevicesPageVisible() == true
            devicesFrames = if (devicesVisible) devicesFrames + 1 else 0
            if (devicesFrames < 2) {
                // Measured from startedAt. On timeout no message is shown; only a diagnostic event
                // with the receipt reference is logged.
                if (SystemClock.elapsedRealtime() - startedAt < 5_000) {
                    window.decorView.postOnAnimation { afterDevicesFrame() }
                } else {
                    pairingNavigation = null
                    SyncDiagnostics.event("pair.success_navigation_wait",
                        mapOf("receipt" to SyncDiagnostics.ref(pending)))
                }
                return
            }
            SyncDiagnostics.event("pair.success_devices_navigation",
                mapOf("receipt" to SyncDiagnostics.ref(pending)))
            pairingNavigation = null

            // Shows the message for 15,000 ms. The callback acknowledges the matching unpair or
            // pair result and then posts showPairingSuccess again, which picks up any further
            // pending result.
            DuplicateScanCompletion.pairingSuccess(message, pending, 15_000L,
                if (unpairSuccess != null) "Device unpaired" else "Device paired") {
                if (unpairSuccess != null) SyncUnpair.acknowledgeCompletion(applicationContext, pending)
                else SyncPairing.acknowledgeSuccess(applicationContext, pending)
                window.decorView.post { showPairingSuccess() }
            }
        }
        window.decorView.postOnAnimation { afterDevicesFrame() }
    }

    /** Opens Device Sync on the given page, optionally starting pairing. */
    internal fun openSyncFromSettings(page: String, pairing: Boolean) {
        // Builds the same extras that other callers use, so it shares handleDeviceSync's page
        // fallback and deferred navigation.
        val request = Intent().putExtra("showDeviceSync", true)
            .putExtra("sync.page", page).putExtra("sync.pairing", pairing)
        handleDeviceSync(request)
    }

    /** Navigates to Device Sync when the intent asks for it. */
    private fun handleDeviceSync(request: Intent) {
        if (!request.getBooleanExtra("showDeviceSync", false)) return
        // The flag is removed before posting, so handling the same Intent again does not navigate
        // twice.
        request.removeExtra("showDeviceSync")
        // Navigation is deferred to a later decor-view message. It is dropped when state is
        // already saved, because a fragment transaction is not allowed then.
        window.decorView.post {
            if (isFinishing || supportFragmentManager.isStateSaved) return@post
            val controller = findNavController(R.id.main_nav_host_fragment)
            val parsedPage = SyncPage.fromRoute(request.getStringExtra("sync.page"))
            // Settings and the folder editor can't be opened directly; fall back to Folders.
            val page = if (
                parsedPage == null || parsedPage == SyncPage.SETTINGS ||
                parsedPage == SyncPage.FOLDER_EDITOR
            ) SyncPage.FOLDERS else parsedPage
            // Missing extras become null arguments, and pairing defaults to false.
            val args = Bundle().apply {
                putString("page", page.route)
                putBoolean("pairing", request.getBooleanExtra("sync.pairing", false))
                putString("folderRequest", request.getStringExtra("sync.folderRequest"))
                putString("folderName", request.getStringExtra("sync.folderName"))
                putString("incomingMode", request.getStringExtra("sync.consent"))
                putString("peerId", request.getStringExtra("sync.peer"))
                putString("nfcCode", request.getStringExtra("sync.nfcCode"))
            }
            // Single top reuses a Device Sync destination that is already on top instead of
            // stacking another.
            controller.navigate(
                R.id.deviceSyncFragment, args,
                NavOptions.Builder().setLaunchSingleTop(true).build(),
            )
        }
    }

    /** Selects the bottom tab requested through the "music.navigate.tab" extra. */
    private fun handleMusicNavigation(request: Intent) {
        // A missing extra yields 0, which is not in the set, so the method returns. An unknown id
        // also returns and leaves the extra on the intent.
        val destinationId = request.getIntExtra("music.navigate.tab", 0)
        if (destinationId !in setOf(
                R.id.albumsFragment,
                R.id.libraryFragment,
                R.id.musicAlbumsFragment,
                R.id.favoritesFragment,
                R.id.duplicateActivityFragment,
                R.id.recycleBinNavItem,
                R.id.filesFragment,
                R.id.deviceSyncFragment,
                R.id.autoOrganizeFragment,
            )
        ) return
        // Consume the request so it isn't handled again.
        request.removeExtra("music.navigate.tab")
        val controller = findNavController(R.id.main_nav_host_fragment)
        // Only select the tab when it isn't already showing.
        if (controller.currentDestination?.id != destinationId) {
            binding.navView.selectedItemId = destinationId
        }
        // Runs even when the tab was already showing, so the bar always reflects the current
        // destination.
        syncBottomTabSelection()
    }

    /** Retries a pending duplicate-results request once fragments resume. */
    override fun onResumeFragments() {
        super.onResumeFragments()
        // handleDuplicateResults leaves requests on the intent while the activity is not resumed;
        // this retries them once fragments resume.
        handleDuplicateResults(intent)
    }

    /** Opens the Duplicate Finder sheet once for an "openDuplicateResults" request. */
    private fun handleDuplicateResults(request: Intent) {
        if (!request.getBooleanExtra("openDuplicateResults", false)) return
        binding.root.post {
            // Consume only once resumed; until then the request stays on the intent.
            if (!request.getBooleanExtra("openDuplicateResults", false) || isFinishing ||
                !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
                supportFragmentManager.isStateSaved
            ) return@post
            request.removeExtra("openDuplicateResults")
            // The scan id is selected only when the extra exists, so the -1 default is never
            // passed.
            if (request.hasExtra("duplicateScanId")) {
                DuplicateScanSession.select(request.getLongExtra("duplicateScanId", -1L))
            }
            // The tag check keeps a second Duplicate Finder sheet from opening.
            if (supportFragmentManager.findFragmentByTag("duplicate-finder") == null) {
                DuplicateFinderSheet().show(supportFragmentManager, "duplicate-finder")
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleHelper.onAttach(this)
        // Called only for configuration changes the activity handles itself. It reapplies the
        // locale and the tab visibility without recreation.
        updateLibraryTabVisibility()
    }

    /**
     * Copies the bundled bold font from raw resources into cacheDir on every onCreate, then
     * registers that directory with FFmpegKit as its font directory, with one font-name mapping,
     * so FFmpeg can load the font from there.
     */
    private fun registerAppFont() {
        val deletedCacheFolder = cacheDir
        val file = File(deletedCacheFolder, "roboto_bold.ttf")
        ResourceUtil.rawToFile(R.raw.roboto_bold, resources, file)
        FFmpegKitConfig.setFontDirectory(
            this, deletedCacheFolder.absolutePath, hashMapOf("MyFontName" to "Roboto Bold")
        )
    }

    private fun showBottomBarTutorial(): Boolean {
        // GuidedSpotlight reports whether it was shown. The step's action opens the same
        // customization sheet as a long press.
        val shown = GuidedSpotlight.show(
            this,
            this,
            listOf(
                GuidedSpotlight.Step(
                    "Touch. Hold. Customize.",
                    "Hold any icon below to choose and reorder your bottom-bar shortcuts.",
                    binding.navView,
                ),
            ),
            true,
            action = { binding.navView.onCustomizeLongPress?.invoke() },
        )
        // The seen flag is written only when the spotlight appeared, which also stops the polling
        // loop on its next run.
        if (shown) getSharedPreferences("viewer_tutorial", MODE_PRIVATE).edit()
            .putBoolean("bottom_bar_long_press_v1", true).apply()
        return shown
    }

    /**
     * Ignores the seen flag; a successful replay writes it again.
     */
    fun replayBottomBarTutorial() {
        showBottomBarTutorial()
    }

    private fun setListeners() {
        scheduleBottomBarTutorial()
        // Dismisses any spotlight first. The tag check keeps only one organization sheet open.
        binding.navView.onCustomizeLongPress = {
            GuidedSpotlight.dismiss(this)
            if (supportFragmentManager.findFragmentByTag("bottom-bar-organization") == null) {
                BottomBarOrganizationSheet().show(supportFragmentManager, "bottom-bar-organization")
            }
        }
        // Organizer activity changes can switch the pulse and the shortcut badge on or off.
        AutoOrganizeActivity.changes.observe(this) {
            refreshDuplicateAnimation()
            refreshShortcutNotification()
        }
        // onCreate calls setupNavigation before setListeners, so this reselect handler is
        // installed after the one set there.
        binding.navView.setOnItemReselectedListener { item ->
            if (item.itemId == R.id.deviceSyncFragment) {
                (supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment) as? androidx.navigation.fragment.NavHostFragment)
                    ?.childFragmentManager?.primaryNavigationFragment
                    ?.let { it as? DeviceSyncFragment }?.showPairs()
            }
            if (item.itemId == R.id.favoritesFragment) collapseFavoritesOnEntry()
            if (item.itemId == R.id.filesFragment) prepareFilesEntry()
            // The duplicates tab opens whichever shortcut destination is active.
            if (item.itemId == R.id.duplicateActivityFragment) {
                openShortcutDestination()
                return@setOnItemReselectedListener
            }
            val controller = findNavController(R.id.main_nav_host_fragment)
            // For any tab except Albums, reselecting from a nested screen pops to that tab's root.
            // If the root is not on the stack, NavigationUI navigates to it instead. Example: on a
            // screen opened from Favorites, reselecting Favorites pops to favoritesFragment.
            if (item.itemId != R.id.albumsFragment &&
                controller.currentDestination?.id != item.itemId
            ) {
                if (!controller.popBackStack(item.itemId, false)) {
                    NavigationUI.onNavDestinationSelected(item, controller)
                }
                return@setOnItemReselectedListener
            }
            // Reselecting Albums returns to the album list.
            if (item.itemId == R.id.albumsFragment) {
                LibraryDebugLog.mark(this, "main.nav.albums.reselect")
                openAlbumsList()
                syncBottomTabSelection()
            }
        }
    }

    /** Pops back to the Albums list, remembering the folder of the open album. */
    private fun openAlbumsList() {
        val controller = findNavController(R.id.main_nav_host_fragment)
        // getBackStackEntry throws when Albums is not on the stack; runCatching turns that into a
        // plain return.
        val albumsEntry = runCatching {
            controller.getBackStackEntry(R.id.albumsFragment)
        }.getOrNull() ?: return
        // Prefer the folder of the topmost open album (outside the recycle bin)
        // over the one already saved on the Albums entry.
        val liveAlbumFolder = controller.currentBackStack.value.asReversed().firstOrNull {
            it.destination.id == R.id.albumInfoFragment && it.arguments?.getBoolean("isRecycleBin") != true
        }?.arguments?.getString("albumFolderKey")
        // Example: a stack of albums, albumInfo for folder A, then albumInfo for the recycle bin
        // yields folder A. With no open album, the folder already saved on the entry is kept.
        val folder = liveAlbumFolder ?: albumsEntry.savedStateHandle.get<String>("albums.returnFolder")
        // Written to the Albums entry before the pop, so the Albums screen can read it once it is
        // on top again.
        if (folder != null) albumsEntry.savedStateHandle["albums.returnFolder"] = folder
        controller.popBackStack(R.id.albumsFragment, false)
    }

    private fun setObservers() {
        // contentIfNotHandled yields each request only once, so a value delivered again to a new
        // observer does not relaunch the picker.
        moveMediaViewModel.permissionForMoveFolder.observe(this) { request ->
            request.contentIfNotHandled?.let(moveFolderPermissionLauncher::launch)
        }
        moveMediaViewModel.permissionForMove.observe(this) { permission ->
            permission.contentIfNotHandled?.let { sender ->
                LibraryDebugLog.mark(this, "move.write_permission.launch")
                movePermissionResultLauncher.launch(IntentSenderRequest.Builder(sender).build())
            }
        }
        // Any change to media, album or favorites loading recomputes all three tab states
        // together.
        libraryViewModel.isLoadingMediaItemsMLD().observe(this) { refreshNavLoading() }
        libraryViewModel.isLoadingAlbumsMLD().observe(this) { refreshNavLoading() }
        favoritesViewModel.favorites.observe(this) {
            favoritesLoaded = true
            refreshNavLoading()
        }
        // Items are filtered through GalleryProfiles.recycled before count and description are
        // set. Visibility follows the customization setting and triggers a resync only when it
        // changes.
        libraryViewModel.recycleBinItems.observe(this) { items ->
            val visibleItems = GalleryProfiles.recycled(this, items)
            recycleBinItems = visibleItems
            binding.navView.recycleCount = visibleItems.size
            binding.navView.menu.findItem(R.id.recycleBinNavItem)?.contentDescription =
                "Recycle Bin, ${visibleItems.size} items"
            setBottomNavItemVisible(R.id.recycleBinNavItem, NavigationCustomization.recycleInBottom(this))
        }
    }

    // Exits on a second Back press within two seconds.
    private fun confirmExit() {
        // Example: Back at 10.0 s shows the toast; Back at 11.5 s finishes; Back at 12.5 s instead
        // shows the toast again and restarts the window.
        val now = SystemClock.elapsedRealtime()
        if (exitBackAt != 0L && now - exitBackAt < 2_000L) {
            finish()
            return
        }
        exitBackAt = now
        Toast.makeText(this, "Press Back again to exit", Toast.LENGTH_SHORT).show()
    }

    /**
     * Also called on every destination change and when returning to Albums, so a later Back starts
     * a fresh two-second window.
     */
    fun cancelPendingExit() {
        exitBackAt = 0L
    }

    private fun returnToAlbums() {
        cancelPendingExit()
        // Pops to Albums when it is on the stack, otherwise navigates to the Albums tab.
        if (!findNavController(R.id.main_nav_host_fragment).popBackStack(R.id.albumsFragment, false)) {
            navigateToBottomTab(binding.navView.menu.findItem(R.id.albumsFragment))
        }
        // Visit history is cleared, so tab history restarts from Albums.
        tabVisits.clear()
        syncBottomTabSelection()
    }

    /**
     * Visits and the shortcut flag are written before super so they travel in the saved bundle
     * that onCreate reads.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putIntArray("navigation.tab.visits", tabVisits.snapshot())
        outState.putBoolean("navigation.organizer.shortcut", organizerShortcut)
        super.onSaveInstanceState(outState)
    }

    private fun setupNavigation() {
        val navController = findNavController(R.id.main_nav_host_fragment)
        // Every destination change closes the selection off-canvas. dismissAllowingStateLoss
        // avoids an exception when state is already saved.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            supportFragmentManager.findFragmentByTag("selectionOffCanvas")
                ?.let { it as? androidx.fragment.app.DialogFragment }
                ?.dismissAllowingStateLoss()
            if (destination.id == R.id.deviceSyncFragment) dismissSyncFolderNotice()
            if (destination.id == R.id.albumsFragment) {
                LibraryDebugLog.mark(this, "main.nav.albums.destination")
            }
        }
        DuplicateScanSession.progress.observe(this) { refreshDuplicateAnimation() }
        // A scan-session change can also change the duplicates tab's visibility, its pulse and its
        // badge.
        DuplicateScanSession.changes.observe(this) {
            refreshDuplicateAnimation()
            setBottomNavItemVisible(
                R.id.duplicateActivityFragment,
                NavigationCustomization.initial(this).shown.contains(R.id.duplicateActivityFragment),
            )
            DuplicateScanSession.unreadCount()
            refreshShortcutNotification()
        }
        val isMovePicker = intent.getBooleanExtra(EXTRA_MOVE_PICKER, false)
        if (!isMovePicker && !intent.getBooleanExtra(EXTRA_SOURCE_PICKER, false)) {
            // The nav host must exist and already have its view here, as !! and requireView
            // assume.
            val navHostFragment = supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment)!!
            HeaderBottomNavigationLink(
                this,
                navHostFragment.childFragmentManager,
                binding.navView,
                navHostFragment.requireView(),
            )
        }
        binding.navView.setOnItemReselectedListener { item ->
            if (item.itemId == R.id.deviceSyncFragment) {
                (supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment) as? androidx.navigation.fragment.NavHostFragment)
                    ?.childFragmentManager?.primaryNavigationFragment
                    ?.let { it as? DeviceSyncFragment }?.showPairs()
            }
            if (item.itemId == R.id.favoritesFragment) collapseFavoritesOnEntry()
            if (item.itemId == R.id.filesFragment) prepareFilesEntry()
            if (item.itemId != R.id.libraryFragment) navController.popBackStack(item.itemId, false)
        }
        // Tapping the profile item activates the next profile; double tapping opens settings for
        // the active one.
        binding.navView.onProfileTap = { ProfilesSheet.activate(this, GalleryProfiles.next(this).id) }
        binding.navView.onProfileDoubleTap = {
            ProfilesSheet.showSettings(this, GalleryProfiles.active(this).id)
        }
        binding.navView.onMusicDoubleTap = {
            (supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment)
                as? androidx.navigation.fragment.NavHostFragment)
                ?.childFragmentManager?.primaryNavigationFragment
                ?.let { it as? MusicAlbumsFragment }?.returnToMusicAlbums()
        }
        // A double tap on Library acts like Back from Library, but only while Library is the
        // current destination.
        binding.navView.onLibraryDoubleTap = {
            if (navController.currentDestination?.id == R.id.libraryFragment) returnToAlbums()
        }
        // tabBack starts disabled; syncBottomTabSelection enables it only when the current
        // destination is the selected tab itself.
        onBackPressedDispatcher.addCallback(this, tabBack)
        navController.addOnDestinationChangedListener { _, destination, _ ->
            when (destination.id) {
                R.id.autoOrganizeFragment -> showOrganizerShortcut(true)
                R.id.duplicateActivityFragment -> showOrganizerShortcut(false)
            }
            // The Settings item shows only on these destinations and hides on all others.
            binding.navView.menu.findItem(R.id.bottomSettings)?.isVisible = destination.id in setOf(
                R.id.libraryFragment,
                R.id.albumsFragment,
                R.id.albumInfoFragment,
                R.id.favoritesFragment,
                R.id.recycleBinNavItem,
                R.id.autoOrganizeFragment,
                R.id.musicAlbumsFragment,
                R.id.duplicateActivityFragment,
                R.id.filesFragment,
                R.id.deviceSyncFragment,
            )
            // Any navigation cancels a pending exit and resyncs the checked tab.
            cancelPendingExit()
            syncBottomTabSelection()
        }
        // Returning false leaves the bar's selection unchanged. Tools opened by ToolNavigation,
        // Profiles, Settings and failed tab navigations all return false.
        binding.navView.setOnItemSelectedListener { menuItem ->
            if (ToolNavigation.open(this, menuItem.itemId)) return@setOnItemSelectedListener false
            if (menuItem.itemId == R.id.favoritesFragment) collapseFavoritesOnEntry()
            if (menuItem.itemId == R.id.filesFragment) prepareFilesEntry()
            if (menuItem.itemId == R.id.bottomProfiles) false
            else if (menuItem.itemId == R.id.bottomSettings) {
                // The "settings" tag check keeps a second settings sheet from opening.
                if (supportFragmentManager.findFragmentByTag("settings") == null) {
                    // Open settings on the page that fits the current screen.
                    when (navController.currentDestination?.id) {
                        R.id.autoOrganizeFragment -> SettingsOffCanvas().also {
                            it.arguments = Bundle().apply { putString("initialPage", "organizer") }
                        }.show(supportFragmentManager, "settings")
                        R.id.duplicateActivityFragment -> SettingsOffCanvas().also {
                            it.arguments = Bundle().apply { putString("initialPage", "duplicates") }
                        }.show(supportFragmentManager, "settings")
                        R.id.deviceSyncFragment -> SettingsOffCanvas.showSync(supportFragmentManager)
                        else -> {
                            // Other screens open their own menu, Music through showSettings and
                            // the rest by clicking their btnMenu view if they have one.
                            val screen = supportFragmentManager
                                .findFragmentById(R.id.main_nav_host_fragment)
                                ?.let { it as? NavHostFragment }?.childFragmentManager?.primaryNavigationFragment
                            if (screen is MusicAlbumsFragment) screen.showSettings()
                            else screen?.view?.findViewById<View>(R.id.btnMenu)?.performClick()
                        }
                    }
                }
                false
            } else {
                // With the organizer shortcut active, this tab opens the shortcut destination.
                if (menuItem.itemId == R.id.duplicateActivityFragment && organizerShortcut) {
                    openShortcutDestination()
                    return@setOnItemSelectedListener true
                }
                if (menuItem.itemId == R.id.albumsFragment) {
                    val current = navController.currentDestination
                    LibraryDebugLog.mark(
                        this,
                        "main.nav.albums.press",
                        "current=${current?.id}",
                    )
                }
                // Show the target tab's cached loading state on the first frame.
                binding.navView.post {
                    updateSelectedBottomNavLoading(binding.navView.selectedItemId)
                    refreshDuplicateAnimation()
                }
                val handled = navigateToBottomTab(menuItem)
                // A failed navigation stops that tab's spinner, so it never keeps spinning on an
                // unselected tab.
                if (!handled) stopBottomNavLoading(menuItem.itemId)
                // Resync the selected tab once navigation has settled.
                binding.navView.post { syncBottomTabSelection() }
                handled
            }
        }
    }

    /**
     * Records the tap with FilesEntry and collapses the Files screen only when it is the current
     * primary fragment.
     */
    fun prepareFilesEntry() {
        FilesEntry.tapped()
        (supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment)
            as? androidx.navigation.fragment.NavHostFragment)
            ?.childFragmentManager?.primaryNavigationFragment
            ?.let { it as? FilesFragment }?.collapseForEntry()
    }

    /**
     * Records the tap with FavoritesEntry and collapses groups only when the Favorites screen is
     * the current primary fragment.
     */
    private fun collapseFavoritesOnEntry() {
        FavoritesEntry.tapped()
        (supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment)
            as? androidx.navigation.fragment.NavHostFragment)
            ?.childFragmentManager?.primaryNavigationFragment
            ?.let { it as? FavoritesFragment }?.collapseGroupsForEntry()
    }

    /**
     * Navigates single top only when not already on the recycle bin, then resyncs the checked tab.
     */
    fun openRecycleBin() {
        val controller = findNavController(R.id.main_nav_host_fragment)
        if (controller.currentDestination?.id != R.id.recycleBinNavItem) {
            controller.navigate(
                R.id.recycleBinNavItem, null,
                NavOptions.Builder().setLaunchSingleTop(true).build(),
            )
        }
        syncBottomTabSelection()
    }

    /**
     * Does nothing until onCreate has set binding.
     */
    fun refreshBottomCustomization() {
        if (!::binding.isInitialized) return
        binding.navView.restoreTabOrder()
        syncBottomTabSelection()
    }

    /**
     * The tab order is restored before the arrangement's visibility is applied.
     */
    private fun updateLibraryTabVisibility() {
        binding.navView.restoreTabOrder()
        val currentDestination = findNavController(R.id.main_nav_host_fragment).currentDestination
        updateLibraryTabVisibility(currentDestination?.id == R.id.libraryFragment)
    }

    /**
     * Library and Albums items are visible exactly when the saved arrangement lists them as shown.
     */
    private fun updateLibraryTabVisibility(libraryActive: Boolean) {
        val arrangement = NavigationCustomization.initial(this)
        binding.navView.menu.findItem(R.id.libraryFragment)
            ?.isVisible = arrangement.shown.contains(R.id.libraryFragment)
        binding.navView.menu.findItem(R.id.albumsFragment)
            ?.isVisible = arrangement.shown.contains(R.id.albumsFragment)
    }

    /**
     * Enabled only on a tab root outside picker modes. Library goes to Albums, Albums asks to
     * exit, and any other tab returns to the previously visited tab.
     */
    private val tabBack = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            val controller = findNavController(R.id.main_nav_host_fragment)
            when (controller.currentDestination?.id) {
                // Library returns to Albums; Back on Albums asks to exit.
                R.id.libraryFragment -> returnToAlbums()
                R.id.albumsFragment -> confirmExit()
                else -> {
                    val currentId = controller.currentDestination?.id ?: return
                    // Ids of the currently visible menu items, passed to tabVisits.previous along
                    // with the landing tab id.
                    val visible = binding.navView.menu.let { menu ->
                        (0 until menu.size()).map { menu.getItem(it) }
                            .filter { it.isVisible }
                            .map { it.itemId }
                            .toSet()
                    }
                    // Go back to the previously visited visible tab, or exit when there is none.
                    val target = tabVisits.previous(currentId, StartupTabs.landingId(this@MainActivity), visible)
                    // With no earlier tab to return to, Back starts the exit confirmation.
                    if (target == null) {
                        confirmExit()
                        return
                    }
                    // The !! relies on previous returning an id that exists in the menu.
                    val item = binding.navView.menu.findItem(target)!!
                    // If the tab switch fails, Back falls through to the exit confirmation instead
                    // of doing nothing.
                    if (navigateToBottomTab(item)) {
                        syncBottomTabSelection()
                    } else {
                        confirmExit()
                    }
                }
            }
        }
    }

    private fun navigateToBottomTab(item: MenuItem): Boolean {
        // Navigate to a bottom tab; true when that tab ends up owning the back stack.
        val controller = findNavController(R.id.main_nav_host_fragment)
        // NavigationUI performs the main move; its result is combined with the back-stack owner
        // below.
        val returned = NavigationUI.onNavDestinationSelected(item, controller)
        // Selecting Albums also pops back to the album list and keeps the open album's folder.
        if (item.itemId == R.id.albumsFragment) openAlbumsList()
        val topLevel = (0 until binding.navView.menu.size()).map {
            binding.navView.menu.getItem(it).itemId
        }.toSet()
        // If the controller still sits on another top-level tab, the target is popped to, or
        // navigated to single top when it is not on the stack. Example: on Favorites, choosing
        // Files with no Files entry navigates to filesFragment.
        if (controller.currentDestination?.id in topLevel &&
            controller.currentDestination?.id != item.itemId && !controller.popBackStack(item.itemId, false)
        ) controller.navigate(
            item.itemId, null,
            NavOptions.Builder().setLaunchSingleTop(true).build(),
        )
        // The owning tab is derived by BottomTabSelection.owner from the ids on the back stack and
        // the bar's item ids.
        val owner = BottomTabSelection.owner(
            controller.currentBackStack.value.map { it.destination.id },
            topLevel,
        )
        // NavigationUI may return false although the back stack already belongs to this tab.
        return returned || owner == item.itemId
    }

    /**
     * Rebuilds the bar from the controller's state: checked tab, item visibility, profile icon,
     * Back enablement and spinner. It is called after almost every navigation, reorder and
     * visibility change.
     */
    private fun syncBottomTabSelection() {
        if (isFinishing || isDestroyed) return
        val navController = (supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment)
            as? NavHostFragment)?.navController ?: return
        val topLevel = (0 until binding.navView.menu.size()).map {
            binding.navView.menu.getItem(it).itemId
        }.toSet()
        val customization = NavigationCustomization.read(this)
        // On autoOrganizeFragment while it is not a shown tab, the Duplicates tab is checked.
        // Otherwise a top-level current destination is checked directly, else the tab that owns
        // the back stack; with neither, the method returns before changing anything.
        val selected = if (
            navController.currentDestination?.id == R.id.autoOrganizeFragment &&
            customization?.shown?.contains(R.id.autoOrganizeFragment) != true
        ) {
            R.id.duplicateActivityFragment
        } else {
            navController.currentDestination?.id?.takeIf { it in topLevel }
            ?: BottomTabSelection.owner(
                navController.currentBackStack.value.map { it.destination.id },
                topLevel,
            ) ?: return
        }
        // The profile item takes the active profile's avatar and color. The "app" avatar keeps the
        // default tint, and a profile without a color falls back to colorPrimary.
        val profile = GalleryProfiles.active(this)
        // The app avatar keeps the default tint; other profiles use their color.
        binding.navView.profileColor = (
            if (profile.avatar == "app") null
            else profile.color ?: MaterialColors.getColor(binding.navView, R.attr.colorPrimary)
        )
        binding.navView.menu.findItem(R.id.bottomProfiles)?.also {
            it.setIcon(ProfileAvatars.drawable(profile.avatar))
            it.isVisible = NavigationCustomization.profilesInBottom(this)
            it.contentDescription = "Profile: ${GalleryProfiles.active(this).name}. Tap to switch profiles; double tap to edit this profile."
        }
        updateLibraryTabVisibility(selected == R.id.libraryFragment)
        // Visibility is applied in order: recycle bin, then every optional tool hidden, then each
        // id in the arrangement's order shown or hidden by arrangement.shown. The arrangement
        // therefore wins for the ids it lists.
        binding.navView.menu.findItem(R.id.recycleBinNavItem)
            ?.isVisible = NavigationCustomization.recycleInBottom(this)
        NavigationCustomization.optionalTools.forEach { binding.navView.menu.findItem(it)?.isVisible = false }
        NavigationCustomization.initial(this).also { arrangement ->
            arrangement.order.forEach { id ->
                binding.navView.menu.findItem(id)?.isVisible = id in arrangement.shown
            }
        }
        showOrganizerShortcut(navController.currentDestination?.id == R.id.autoOrganizeFragment)
        binding.navView.checkTab(selected)
        // Records the checked tab so tabBack can return to it later.
        tabVisits.record(selected)
        // Example: on albumInfo opened from Albums, the current id differs from the checked tab,
        // so tabBack is off and the default Back pops albumInfo.
        tabBack.isEnabled = navController.currentDestination?.id == selected &&
            !intent.getBooleanExtra(EXTRA_MOVE_PICKER, false) &&
            !intent.getBooleanExtra(EXTRA_SOURCE_PICKER, false)
        // The spinner follows the newly checked tab's cached loading state.
        updateSelectedBottomNavLoading(selected)
    }

    private fun openShortcutDestination() {
        val controller = findNavController(R.id.main_nav_host_fragment)
        // The duplicates tab opens Auto-organize or Duplicates depending on the shortcut flag.
        val destination = if (organizerShortcut) R.id.autoOrganizeFragment else R.id.duplicateActivityFragment
        // Pops to the destination when it is on the stack, otherwise navigates to it single top.
        if (controller.currentDestination?.id != destination && !controller.popBackStack(destination, false)) {
            controller.navigate(
                destination, null,
                NavOptions.Builder().setLaunchSingleTop(true).build(),
            )
        }
        syncBottomTabSelection()
    }

    /**
     * The badge shows unread organizer activity in shortcut mode, otherwise whether any duplicate
     * scan results are unread.
     */
    private fun refreshShortcutNotification() {
        binding.navView.duplicateHasUpdates = (
            if (organizerShortcut) AutoOrganizeActivity.unread(this)
            else DuplicateScanSession.unreadCount() > 0
        )
    }

    // The organizer shortcut is always switched off; [active] is ignored.
    fun showOrganizerShortcut(@Suppress("UNUSED_PARAMETER") active: Boolean) {
        organizerShortcut = false
        // The icon and title follow the flag set just above; the badge and pulse are then
        // recomputed.
        binding.navView.menu.findItem(R.id.duplicateActivityFragment)?.let { item ->
            item.setIcon(if (organizerShortcut) R.drawable.ic_auto_organize else R.drawable.ic_duplicates)
            item.title = if (organizerShortcut) "Auto-organize" else "Duplicates"
        }
        refreshShortcutNotification()
        refreshDuplicateAnimation()
    }

    /**
     * Cancels the shared pulse animator and clears both animating flags on the bar.
     */
    private fun stopDuplicateAnimation() {
        duplicateAnimator?.cancel()
        duplicateAnimator = null
        binding.navView.duplicateScanAnimating = false
        binding.navView.organizerAnimating = false
    }

    private fun refreshDuplicateAnimation() {
        // A scan counts as running when its state exists, is running and is not paused.
        var duplicateScanRunning = DuplicateScanSession.runningRequests().any {
            val state = it.model.state.value
            state != null && state.running && !state.paused
        }
        // In shortcut mode the duplicates indicator follows the organizer instead of the scans.
        if (organizerShortcut) duplicateScanRunning = AutoOrganizeActivity.running
        val organizing = AutoOrganizeActivity.running
        if (!duplicateScanRunning && !organizing) {
            stopDuplicateAnimation()
            return
        }
        binding.navView.duplicateScanAnimating = duplicateScanRunning
        binding.navView.organizerAnimating = organizing
        // One infinite animator serves both indicators. The flags are updated on every call, but a
        // running animator is not restarted.
        if (duplicateAnimator?.isRunning == true) return
        // Loops linearly from 0 to 1 every NAV_LOADING_ANIMATION_DURATION_MS and feeds the value
        // to the bar's pulse progress.
        duplicateAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = NAV_LOADING_ANIMATION_DURATION_MS
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { binding.navView.duplicateScanProgress = it.animatedValue as Float }
            start()
        }
    }

    /**
     * Lets another screen keep the Favorites spinner running while it renders; every call
     * recomputes all tab states.
     */
    fun setFavoritesRendering(value: Boolean) {
        favoritesRendering = value
        refreshNavLoading()
    }

    private fun refreshNavLoading() {
        // A null media-loading value counts as loading, while a null albums value does not.
        // Example: before media items emit, all three tabs load; once media is false, Albums spins
        // only while album loading is true, and Favorites spins while it is unloaded or rendering.
        val libraryLoading = libraryViewModel.isLoadingMediaItemsMLD().value != false
        updateBottomNavLoading(R.id.libraryFragment, libraryLoading)
        updateBottomNavLoading(R.id.albumsFragment, libraryLoading || libraryViewModel.isLoadingAlbumsMLD().value == true)
        updateBottomNavLoading(R.id.favoritesFragment, libraryLoading || !favoritesLoaded || favoritesRendering)
    }

    /**
     * The state is cached for every tab, but only the selected tab starts spinning. An unselected
     * loading tab starts when updateSelectedBottomNavLoading later selects it.
     */
    private fun updateBottomNavLoading(itemId: Int, isLoading: Boolean) {
        navLoadingStates[itemId] = isLoading
        when {
            !isLoading -> stopBottomNavLoading(itemId)
            binding.navView.selectedItemId == itemId -> startBottomNavLoading(itemId)
        }
    }

    private fun updateSelectedBottomNavLoading(itemId: Int) {
        // Favorites counts as loading until its first emission, even without a cached true state.
        if (navLoadingStates[itemId] == true || (itemId == R.id.favoritesFragment && !favoritesLoaded)) {
            startBottomNavLoading(itemId)
        }
        else stopCurrentBottomNavLoading()
    }

    private fun startBottomNavLoading(itemId: Int) {
        // Only Library, Albums and Favorites ever spin.
        if (!isBottomNavLoadingItem(itemId)) return
        // Skips restarting when the same tab is already spinning.
        if (loadingNavItemId == itemId && navLoadingAnimator?.isRunning == true) return
        // The previous spinner is stopped before the visibility check, so choosing a hidden tab
        // still stops the old one.
        stopCurrentBottomNavLoading()
        if (binding.navView.menu.findItem(itemId)?.isVisible != true) return
        loadingNavItemId = itemId
        binding.navView.loadingItemId = itemId
        navLoadingAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = NAV_LOADING_ANIMATION_DURATION_MS
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            interpolator = LinearInterpolator()
            addUpdateListener { binding.navView.loadingProgress = it.animatedValue as Float }
            start()
        }
    }

    /**
     * Stops only when this tab is the one spinning; another tab's spinner is left alone.
     */
    private fun stopBottomNavLoading(itemId: Int) {
        if (loadingNavItemId == itemId) stopCurrentBottomNavLoading()
    }

    /**
     * Cancels the spinner animator and clears the loading item on both the bar and this activity.
     */
    private fun stopCurrentBottomNavLoading() {
        navLoadingAnimator?.cancel()
        navLoadingAnimator = null
        binding.navView.loadingItemId = null
        loadingNavItemId = null
    }

    private fun setBottomNavItemVisible(itemId: Int, isVisible: Boolean) {
        val menuItem = binding.navView.menu.findItem(itemId) ?: return
        // No change means no work, which avoids a resync loop from the recycle-bin and scan
        // observers.
        if (menuItem.isVisible == isVisible) return
        // Item positions change with visibility, so both animations stop until the posted resync.
        stopCurrentBottomNavLoading()
        stopDuplicateAnimation()
        menuItem.isVisible = isVisible
        // Resync the selected tab and animations after the menu has changed.
        binding.navView.post {
            // The post can run after teardown, so it checks that the activity is alive and the
            // root view is still attached.
            if (isFinishing || isDestroyed || !binding.root.isAttachedToWindow) return@post
            syncBottomTabSelection()
            refreshDuplicateAnimation()
        }
    }

    /**
     * The pending items are taken and cleared before the empty check, so they never start twice.
     * With none pending, the method returns before removing the extra. Otherwise it starts the
     * move, as a copy when EXTRA_COPY_MODE is set, and opens the album destination sheet.
     */
    private fun handleMoveIntent(intent: Intent?) {
        if (intent?.getBooleanExtra(EXTRA_START_MOVE_MODE, false) == true) {
            val selected = App.pendingMoveItems
            LibraryDebugLog.mark(this, "move.intent", "items=${selected.size}")
            App.pendingMoveItems = emptyList()
            if (selected.isEmpty()) return
            moveMediaViewModel.startMove(selected, intent.getBooleanExtra(EXTRA_COPY_MODE, false))
            AlbumsDestinationSheet.open(supportFragmentManager)
            intent.removeExtra(EXTRA_START_MOVE_MODE)
        }
    }

    /**
     * Selecting Albums here goes through the bar, the same way a tap would; the extra is removed
     * so it is handled once.
     */
    private fun handleStartAlbumsIntent(intent: Intent?) {
        if (intent?.getBooleanExtra(EXTRA_START_ALBUMS_TAB, false) == true) {
            LibraryDebugLog.mark(this, "main.nav.albums.intent")
            binding.navView.selectedItemId = R.id.albumsFragment
            intent.removeExtra(EXTRA_START_ALBUMS_TAB)
        }
    }

    /**
     * The dialog is dismissed and both infinite animators are cancelled before the activity goes
     * away.
     */
    override fun onDestroy() {
        dismissSyncFolderNotice()
        stopDuplicateAnimation()
        stopCurrentBottomNavLoading()
        super.onDestroy()
    }

    /**
     * The three tabs whose loading state is tracked by refreshNavLoading.
     */
    private fun isBottomNavLoadingItem(itemId: Int): Boolean =
        itemId == R.id.libraryFragment || itemId == R.id.albumsFragment || itemId == R.id.favoritesFragment

    companion object {
        /**
         * Intent extra keys for the picker, move and Albums start modes, shared with the
         * activities and screens that build these intents.
         */
        const val EXTRA_START_ALBUMS_TAB = "app.iso.gk.START_ALBUMS_TAB"
        const val EXTRA_MOVE_PICKER = "app.iso.gk.MOVE_PICKER"
        const val EXTRA_SOURCE_PICKER = "app.iso.gk.SOURCE_PICKER"
        const val EXTRA_COPY_MODE = "app.iso.gk.COPY_MODE"
        const val EXTRA_SOURCE_PATH = "app.iso.gk.SOURCE_PATH"
        const val EXTRA_MOVED_IDS = "app.iso.gk.MOVED_IDS"
        const val EXTRA_START_MOVE_MODE = "app.iso.gk.START_MOVE_MODE"
        const val EXTRA_DESTINATION_PICKER = "app.iso.gk.DESTINATION_PICKER"
        /**
         * Period of one 0-to-1 loop for both the tab spinner and the scan pulse.
         */
        private const val NAV_LOADING_ANIMATION_DURATION_MS = 850L
    }
}
