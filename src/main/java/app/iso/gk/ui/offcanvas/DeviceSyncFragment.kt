/*
 * Drives the device sync screen. render() rebuilds the current page (Devices, Folders, History,
 * About or the folder editor) into the GroupedMenuUi column, mixing classic views with
 * ComposeViews themed from the view system's attributes, and every state change is followed by
 * another render(). Pairing runs through invitation codes, QR images, NFC and Bluetooth, and
 * SyncPairing's live data plus the config's pairPending and pairRequest objects decide which
 * connect or approval dialog is open. Folder pairs go from the picker result into a draft, then
 * the editor, then SyncControlEdits, and automatic runs are paused during setup and resumed
 * afterwards. Between renders, observers and a 5-second handler loop update progress, run buttons
 * and connection indicators in place, and onSaveInstanceState keeps drafts, picker state and
 * incoming requests across recreation.
 */
package app.iso.gk.ui.offcanvas

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.doOnLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import app.iso.gk.R
import app.iso.gk.billing.ProAccess
import app.iso.gk.billing.ProAccounts
import app.iso.gk.billing.ProRestoreSheet
import app.iso.gk.billing.ProSheet
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.QuickTapNfc
import app.iso.gk.sync.RemoteFolderBrowser
import app.iso.gk.sync.SyncActivity
import app.iso.gk.sync.SyncCategories
import app.iso.gk.sync.SyncConnectionRoute
import app.iso.gk.sync.SyncControlEdits
import app.iso.gk.sync.SyncDeviceCapacity
import app.iso.gk.sync.SyncDeviceRoles
import app.iso.gk.sync.SyncDiagnostics
import app.iso.gk.sync.SyncEncryptionIdentity
import app.iso.gk.sync.SyncFileHistory
import app.iso.gk.sync.SyncFileTrace
import app.iso.gk.sync.SyncFolderCloud
import app.iso.gk.sync.SyncFolderEditPolicy
import app.iso.gk.sync.SyncFolderEndpoints
import app.iso.gk.sync.SyncFolderDrafts
import app.iso.gk.sync.SyncDeviceNames
import app.iso.gk.sync.SyncFolderRemoval
import app.iso.gk.sync.SyncFolderRequests
import app.iso.gk.sync.SyncFolders
import app.iso.gk.sync.SyncInvitationPreview
import app.iso.gk.sync.SyncLimits
import app.iso.gk.sync.SyncNfcPairing
import app.iso.gk.sync.SyncOptionsJson
import app.iso.gk.sync.SyncPairIdentity
import app.iso.gk.sync.SyncPairing
import app.iso.gk.sync.SyncPairingWait
import app.iso.gk.sync.SyncPeerControl
import app.iso.gk.sync.SyncPeers
import app.iso.gk.sync.SyncPlan
import app.iso.gk.sync.SyncPlatform
import app.iso.gk.sync.SyncPreferences
import app.iso.gk.sync.SyncProfileIdentity
import app.iso.gk.sync.SyncPush
import app.iso.gk.sync.SyncReceivingFolder
import app.iso.gk.sync.SyncRoleLabels
import app.iso.gk.sync.SyncRunQueue
import app.iso.gk.sync.SyncRunnableFolders
import app.iso.gk.sync.SyncSchedule
import app.iso.gk.sync.SyncScheduleRules
import app.iso.gk.sync.SyncService
import app.iso.gk.sync.SyncStore
import app.iso.gk.sync.SyncTransferDirection
import app.iso.gk.sync.SyncTransport
import app.iso.gk.sync.SyncUnpair
import app.iso.gk.ui.DuplicateFolderPickerActivity
import app.iso.gk.ui.InlineFolderReorder
import app.iso.gk.ui.SharedSyncProgressView
import app.iso.gk.ui.SyncFileRow
import app.iso.gk.ui.custom.SwipeTabsLayout
import app.iso.gk.ui.custom.SyncDirectionView
import app.iso.gk.ui.openSharedDialog
import app.iso.gk.ui.showSharedDialog
import app.iso.gk.utils.AppDiagnostics
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.FileAccessPrompt
import app.iso.gk.utils.HistoryRecycleUndo
import app.iso.gk.utils.ObvoToStorage
import app.iso.gk.utils.QrCodeUtils
import app.iso.gk.utils.showMessage
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.SettingsActionRow
import app.obvoto.shared.controls.SettingsSectionHeading
import app.obvoto.shared.controls.withSharedSecondaryActions
import app.obvoto.shared.screens.SyncAboutContent
import app.obvoto.shared.screens.SyncAboutSection
import app.obvoto.shared.screens.SyncAddFolderPrompt
import app.obvoto.shared.screens.SyncConnectedDeviceRow
import app.obvoto.shared.screens.SyncConnectionVerification
import app.obvoto.shared.screens.SyncContentCategoryStrip
import app.obvoto.shared.screens.SyncDestinationChoice
import app.obvoto.shared.screens.SyncDeviceAction
import app.obvoto.shared.screens.SyncDeviceIdentity
import app.obvoto.shared.screens.SyncDeviceRenameDialog
import app.obvoto.shared.screens.SyncFolderActionRow
import app.obvoto.shared.screens.SyncFolderConnectionField
import app.obvoto.shared.screens.SyncFolderDeviceHeader
import app.obvoto.shared.screens.SyncFolderEditorActions
import app.obvoto.shared.screens.SyncFolderEditorLayout
import app.obvoto.shared.screens.SyncFolderEditorNote
import app.obvoto.shared.screens.SyncFolderEditorPolicy
import app.obvoto.shared.screens.SyncFolderEditorTrust
import app.obvoto.shared.screens.SyncFolderEndpointRow
import app.obvoto.shared.screens.SyncFolderEndpointsForm
import app.obvoto.shared.screens.SyncFolderPairActions
import app.obvoto.shared.screens.SyncFolderPairNotes
import app.obvoto.shared.screens.SyncFolderProgressSample
import app.obvoto.shared.screens.SyncFolderRemovalConfirmation
import app.obvoto.shared.screens.SyncFolderRoleIcon
import app.obvoto.shared.screens.SyncFolderSavedDialog
import app.obvoto.shared.screens.SyncFolderScheduleForm
import app.obvoto.shared.screens.SyncFolderSetupRun
import app.obvoto.shared.screens.SyncFolderTrustConfirmation
import app.obvoto.shared.screens.SyncFoldersEmptyState
import app.obvoto.shared.screens.SyncHistoryList
import app.obvoto.shared.screens.SyncHistoryReceiptCard
import app.obvoto.shared.screens.SyncHistoryRow
import app.obvoto.shared.screens.SyncHistoryRun
import app.obvoto.shared.screens.SyncIdentityBadge
import app.obvoto.shared.screens.SyncInlinePairActions
import app.obvoto.shared.screens.SyncInvitationConnectDialog
import app.obvoto.shared.screens.SyncManualInstantDialog
import app.obvoto.shared.screens.SyncManualInvitation
import app.obvoto.shared.screens.SyncNfcPairingActions
import app.obvoto.shared.screens.SyncPage
import app.obvoto.shared.screens.SyncPageFrame
import app.obvoto.shared.screens.SyncPairApproval
import app.obvoto.shared.screens.SyncPairApprovalDialog
import app.obvoto.shared.screens.SyncPairCommand
import app.obvoto.shared.screens.SyncPairCommandButton
import app.obvoto.shared.screens.SyncPairControls
import app.obvoto.shared.screens.SyncPairedDeviceCard
import app.obvoto.shared.screens.SyncPairedDevicesHeading
import app.obvoto.shared.screens.SyncPairedFolderCard
import app.obvoto.shared.screens.SyncPairingCodeSection
import app.obvoto.shared.screens.SyncPairingConnectionProgress
import app.obvoto.shared.screens.SyncPairingInvitationNotice
import app.obvoto.shared.screens.SyncPairingMethod
import app.obvoto.shared.screens.SyncPairingPanel
import app.obvoto.shared.screens.SyncPairingQrSection
import app.obvoto.shared.screens.SyncPeerPreference
import app.obvoto.shared.screens.SyncPeerPreferenceCard
import app.obvoto.shared.screens.SyncPeerSwitch
import app.obvoto.shared.screens.SyncPendingFolderRequestCard
import app.obvoto.shared.screens.SyncPullToRefresh
import app.obvoto.shared.screens.SyncQrInvitation
import app.obvoto.shared.screens.SyncReceivingFolderForm
import app.obvoto.shared.screens.SyncRequestReviewKey
import app.obvoto.shared.screens.SyncRunTarget
import app.obvoto.shared.screens.SyncSavedPairingRemovalConfirmation
import app.obvoto.shared.screens.SyncScrollingPage
import app.obvoto.shared.screens.SyncSetupPrompt
import app.obvoto.shared.screens.awaitSyncFolderSetupIdle
import app.obvoto.shared.screens.syncDeviceIdentityBadges
import app.obvoto.shared.screens.syncFolderDeviceExpanded
import app.obvoto.shared.screens.syncFolderEndpointDescription
import app.obvoto.shared.screens.syncFolderHasAcceptedDestination
import app.obvoto.shared.screens.syncFolderHasPendingEdit
import app.obvoto.shared.screens.syncFolderPairNotes
import app.obvoto.shared.screens.syncFolderProgressState
import app.obvoto.shared.screens.syncFolderResendCommand
import app.obvoto.shared.screens.syncHistoryRows
import app.obvoto.shared.screens.syncPairedDeviceSummary
import app.obvoto.shared.screens.syncPeerConnectionFeedback
import app.obvoto.shared.screens.syncRunCommand
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlin.Pair
import kotlin.jvm.internal.Ref
import kotlin.text.isBlank
import kotlin.text.startsWith
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Most fields below hold per-view state. onDestroyView clears it and render() rebuilds it, so
 * views built by one render are never reused by the next. Fields read through Compose state
 * recompose their hosts directly. Plain fields such as page take effect only when render() runs.
 */
class DeviceSyncFragment : Fragment() {
    companion object {
        const val TAG = "device-sync"
    }
    /**
     * Closer of the shared dialog that is open for pairing, either the invitation dialog or the
     * approval dialog. dismissPairingDialog invokes and clears it.
     */
    private var closePairApproval: (() -> Boolean)? = null
    /**
     * Sheet for an incoming Cloud folder change. It is paired with shownCloudChange, the id of the
     * change it shows, so render() opens each change only once.
     */
    private var cloudDialog: BottomSheetDialog? = null
    /**
     * Device limit that devices() last displayed. proChanged compares it with the current limit so
     * that a Pro change re-renders only when the limit actually moved.
     */
    private var displayedDeviceLimit: Int? = null
    /**
     * When true, the folder editor offers its Remove action. The options button toggles it.
     */
    private var editorActionsExpanded = false
    /**
     * Null for an ordinary folder edit. True or false marks a Cloud change proposal, where true
     * proposes this device as Cloud. saveFolderDraft then takes the proposal path instead of a
     * normal save.
     */
    private var folderDraftCloud: Boolean? = null
    /**
     * True while the draft is not stored yet. saveFolderDraft then calls saveNewFolder instead of
     * configureFolder, and no folder offer is delivered afterwards.
     */
    private var folderDraftNew = false
    private var folderDraftPeer: String? = null
    /**
     * Drag-to-reorder helper for the Devices or Folders list. render() disposes it and a page
     * builder recreates it, and render() returns early while a drag is in progress.
     */
    internal var folderReorder: InlineFolderReorder? = null
    private var folderRequestDialog: Dialog? = null
    /**
     * Automatic runs paused by pauseForFolderSetup. resumeFolderSetup restarts them, and the peer
     * and folder ids are saved in the bundle so a recreated fragment can still resume them.
     */
    private var folderSetupRun: SyncFolderSetupRun? = null
    private var historyError: String? = null
    /**
     * Elapsed-realtime time of the last history load. Zero forces history() to reload on its next
     * call.
     */
    private var historyLoadedAt = 0L
    private var historyLoading = false
    /**
     * The incoming* fields describe a folder request whose destination is being picked. They are
     * set by openFolderRequest or by launch arguments, and handlePickerResult consumes and clears
     * them.
     */
    private var incomingFolder: String? = null
    private var incomingFolderName: String? = null
    private var incomingMode: String? = null
    private var incomingPeer: String? = null
    /**
     * Invitation code currently shown. It is cleared on pause and on a transport change so a stale
     * code is not shown again. Typed or random codes also land here through
     * PairingModel.setPairCode.
     */
    private var invitation: String? = null
    private var invitationCreating = false
    private var localConnectionRow: DeviceConnectionRow? = null
    /**
     * Non-null only between onCreateView and onDestroyView. render() and renderIfAttached return
     * early without it.
     */
    internal var menu: GroupedMenuUi? = null
    private var methodExpanded = false
    /**
     * ComposeView built in onCreateView that hosts the swipeable native pages. It is hidden while
     * a full-page host for History or About covers it.
     */
    private var nativePageHost: ComposeView? = null
    private var nfc: SyncNfcPairing? = null
    /**
     * Set once an NFC value has arrived or a pairing is pending. While it is set, onResume and
     * pairingPanel do not restart NFC receiving.
     */
    private var nfcConsumed = false
    /**
     * Full-page ComposeView for History or About, added over the fragment root by showSyncPage.
     * Its tag tells render() which page it hosts.
     */
    private var pageHost: ComposeView? = null
    private var pairingDialog: AlertDialog? = null
    private var pickingReceivingFolder = false
    private var pickingSourcePeer: String? = null
    /**
     * Handle from ProAccess.observe. It is closed in onDestroyView so proChanged stops firing
     * after the view is gone.
     */
    private var proSubscription: AutoCloseable? = null
    private var remoteFoldersExpanded = false
    /**
     * Active (peer, folder) pair at the last render. updateFolderProgress compares it with the
     * live state to decide whether the Folders page must be rebuilt.
     */
    private var renderedActivePair : Pair<String, String>? = null
    /**
     * Set when the pairing panel is opened from the add action. scrollPairingIntoView consumes it
     * so the panel scrolls into view only once.
     */
    private var revealPairingOnLayout = false
    private var showPairActions = false
    /**
     * shownCloudChange, shownFolderRequest and shownPairing are the keys of the dialogs currently
     * open. Comparing against them stops each render from reopening the same dialog.
     */
    private var shownCloudChange: String? = null
    private var shownFolderRequest: SyncRequestReviewKey? = null
    private var shownPairing: String? = null
    /**
     * True from a transport switch until the old listeners have stopped. gate() silently ignores
     * actions while it is set.
     */
    private var transportChanging = false
    /**
     * Null when no notification permission request is pending. Otherwise it holds the includeCloud
     * choice to resume with once the permission result arrives.
     */
    private var waitingForNoticePermission: Boolean? = null
    /**
     * File rows of the Folders page, rebound in place by updateFolderProgress whenever the
     * activity state changes.
     */
    private val fileRows = mutableListOf<FileRow>()
    private var historyFiles: List<SyncFileTrace> = emptyList()
    /**
     * Number of file receipts requested. The older action raises it by 100 up to 2,000.
     */
    private var historyLimit = 100
    /**
     * Compose state, so SyncFullPage recomposes its tab row when render() switches between Devices
     * and Folders.
     */
    private var nativePageTab by mutableStateOf(SyncPage.FOLDERS)
    /**
     * Header composable captured from SyncFullPage by the AndroidView update. render() draws it in
     * a ComposeView at the top of the Devices and Folders column.
     */
    private var nativePageHeader by mutableStateOf<(@Composable () -> Unit)?>(null)
    private var historyContent by mutableStateOf(HistoryContent(emptyList(), emptyList()))
    /**
     * A plain field, not Compose state, so each assignment must be followed by render() to take
     * effect.
     */
    private var page = SyncPage.FOLDERS
    private var expandedHelp by mutableStateOf<SyncAboutSection?>(null)
    private var expandedPrompt by mutableStateOf<String?>(null)
    /**
     * Runs on every Pro change, but rebuilds only when the Devices page shows a device limit that
     * no longer matches SyncLimits.
     */
    private val proChanged: () -> Unit = {
        if (page == SyncPage.DEVICES &&
            displayedDeviceLimit != SyncLimits.currentDeviceLimit()) {
            render()
        }
    }
    private var folderDraft by mutableStateOf<SyncFolders.Folder?>(null)
    private var savingFolderDraft by mutableStateOf(false)
    private var expandedFolderActions by mutableStateOf<String?>(null)
    /**
     * Peer ids whose folder list the user toggled open or closed. syncFolderDeviceExpanded
     * combines this set with the running sync.
     */
    private val expandedPairDevices = mutableSetOf<String>()
    /**
     * Progress views keyed by (peer id, folder id). A later view for the same key replaces the
     * earlier one, and render() clears the map before rebuilding.
     */
    private val folderProgress = linkedMapOf<Pair<String, String>, FolderProgressViews>()
    /**
     * Run commands registered by folderRunControl. updateFolderProgress rebuilds each command
     * while keeping its click handler.
     */
    private val folderRunControls = mutableListOf<FolderRunControl>()
    private val directions = mutableListOf<DirectionView>()
    private val peerConnectionRows = linkedMapOf<String, DeviceConnectionRow>()
    /**
     * Text and spinner state of the connecting dialog, refreshed each second by
     * updateJoiningMessage.
     */
    private val joiningMessage = mutableStateOf("")
    private val joiningProgress = mutableStateOf(false)
    /**
     * Review keys of folder requests already opened once, so a dismissed request does not pop up
     * again on every render. showFolderRequest prunes it to the requests still pending.
     */
    private val shownFolderRevisions = mutableSetOf<SyncRequestReviewKey>()
    /**
     * Null means no method is chosen. The pairing panel then falls back to CODE for its selection.
     */
    private var pairMethod: SyncPairingMethod? = SyncPairingMethod.CODE
    /**
     * Registered when the fragment is constructed, as the Activity Result API requires before the
     * fragment starts. A cancelled pick gives a null Uri, which is ignored.
     */
    internal val galleryQrPicker = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> uri?.let { processGalleryQr(it) } }
    private var nfcMessage by mutableStateOf("Waiting for Cloud")
    /**
     * The grant result is passed on, but onNoticePermission creates the invitation whether or not
     * the permission was granted.
     */
    private val pairNoticePermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { onNoticePermission(it) }
    /**
     * Main-looper handler for the refresh loop, the connecting countdown and the transport-change
     * poll. onDestroyView removes all of its callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    // Re-polls the indicators and the pairing state every 5 seconds while the fragment is added.
    private val refresh = object : Runnable {
        override fun run() {
            if (isAdded) {
                updateIndicators()
                // Pairing state is polled only while device sync is enabled. The indicators update
                // every time regardless.
                if (DeviceSync.enabled(requireContext())) {
                    SyncPairing.refresh(requireContext())
                }
                // Reposts itself, so the loop lasts from onResume until onPause removes it or the
                // fragment is detached.
                handler.postDelayed(this, 5_000L)
            }
        }
    }
    private val reorderHandles = mutableSetOf<String>()
    /**
     * Reorder state shared by every InlineFolderReorder created here. It outlives the helpers that
     * render() disposes.
     */
    private val reorderState = InlineFolderReorder.State()
    // Bluetooth runtime permissions, requested together.
    private val bluetoothPermissions = arrayOf(
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.BLUETOOTH_SCAN
    )
    /**
     * Requests all three Bluetooth permissions together. bluetoothPermissionResult retries the
     * switch when nothing was denied.
     */
    private val bluetoothPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        bluetoothPermissionResult(result)
    }
    /**
     * Folder picker launched by pickFolder. One launcher serves three flows, and
     * handlePickerResult uses the picking* and incoming* fields to tell them apart.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handlePickerResult(this, result)
    }
    /**
     * The setup prompts are read from assets the first time the About page renders and kept for
     * the fragment's lifetime.
     */
    private val syncSetupPrompts: List<SyncSetupPrompt> by lazy { loadSyncSetupPrompts() }
    /**
     * Returns (peer id, folder id) while a sync is active, otherwise null. The pair may hold null
     * ids only as SyncActivity.State supplies them.
     */
    private fun activePair(state: SyncActivity.State):  Pair<String, String>? {
        return if (state.active) state.peerId to state.folderId else null
    }
    /**
     * Stops every direction animation before forgetting the views, so no animation keeps running
     * on a detached view.
     */
    private fun clearDirections() {
        for (direction in directions) {
            direction.view.stop()
        }
        directions.clear()
    }
    // Quick shares never count as a running folder sync.
    private fun folderRunTarget(state: SyncActivity.State): SyncRunTarget? = SyncRunTarget.active(
        state.active && !state.quickShare,
        state.peerId,
        state.folderId
    )
    /**
     * True when the running folder sync falls inside SyncRunTarget(peer, folder), as decided by
     * includes. A null folder is the device-wide Run sync target built in folders().
     */
    private fun running(
        state: SyncActivity.State,
        peer: String,
        folder: String?
    ): Boolean = folderRunTarget(state)?.let { SyncRunTarget(peer, folder).includes(it) } == true
    /**
     * Builds a run command and registers it in folderRunControls. updateFolderProgress can then
     * refresh its label and state as runs start, queue and finish.
     */
    private fun folderRunControl(peer: String, folder: String?, name: String, canRun: Boolean, run: () -> Unit): FolderRunControl {
        val target = SyncRunTarget(peer, folder)
        // Tapping a running folder stops the sync; otherwise the run goes through the gate.
        val constructed = syncRunCommand(
            target,
            name,
            canRun,
            folderRunTarget(SyncActivity.current)
        ) {
            // The running state is read again at click time, not at build time, so the same button
            // stops a run that started after the page was drawn.
            if (running(SyncActivity.current, peer, folder)) {
                safely { DeviceSync.stop() }
            } else {
                gate { run() }
            }
        }
        // The command lives in a MutableState, so composables reading command.value recompose when
        // updateFolderProgress swaps in a new command.
        return FolderRunControl(target, name, canRun, mutableStateOf(constructed)).also(folderRunControls::add)
    }
    // Hosts shared pair commands in Compose, themed from the view system's Material attributes.
    private fun pairControlHost(content: @Composable (TextStyle, TextStyle) -> Unit): ComposeView {
        // These TextViews are never attached. They only give MaterialColors.getColor a themed
        // context, and their text size and typeface are copied into the Compose styles.
        val label = TextView(requireContext()).apply { textSize = 14f }
        val secondaryLabel = TextView(requireContext()).apply { textSize = 13f }
        fun color(attr: Int) = Color(MaterialColors.getColor(label, attr))
        val primary = color(R.attr.colorPrimary)
        val scheme = lightColorScheme(
            primary = primary,
            onPrimary = color(R.attr.colorOnPrimary),
            primaryContainer = color(R.attr.colorPrimaryContainer),
            onPrimaryContainer = color(R.attr.colorOnPrimaryContainer),
            surfaceVariant = color(R.attr.colorSurfaceVariant),
            onSurfaceVariant = color(R.attr.colorOnSurfaceVariant),
            outline = color(R.attr.colorOutline),
            background = color(R.attr.colorSurface),
            surface = color(R.attr.colorSurface),
            onSurface = color(R.attr.colorOnSurface),
        ).withSharedSecondaryActions()
        // The first style passed to content is the 14sp label in its theme text color. The second
        // is the 13sp secondary label drawn in the primary color, so callers pick (style, action)
        // or (_, style) by position.
        return ComposeView(requireContext()).apply {
            tag = "sync.shared.commands"
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                val density = LocalDensity.current
                fun style(view: TextView, textColor: Color) = TextStyle(
                    color = textColor,
                    fontSize = with(density) { view.textSize.toSp() },
                    fontFamily = FontFamily(view.typeface),
                )
                MaterialTheme(colorScheme = scheme) {
                    content(style(label, Color(label.currentTextColor)), style(secondaryLabel, primary))
                }
            }
        }
    }
    /**
     * Updates live sync feedback without rebuilding the page: file rows, direction arrows, run
     * commands and progress bars. It falls back to a full render when the running pair changed on
     * the Folders page.
     */
    private fun updateFolderProgress(state: SyncActivity.State) {
        // A start or stop changes which device sections syncFolderDeviceExpanded opens, so the
        // page is rebuilt. A drag in progress is not interrupted; the next render() records the
        // new pair instead.
        if (page == SyncPage.FOLDERS &&
            renderedActivePair != activePair(state) &&
            !(folderReorder?.isDragging ?: false)
        ) {
            renderedActivePair = activePair(state)
            render()
            return
        }
        // A row shows the current file trace only when the trace belongs to its peer and folder
        // and touches its side. The second bind argument is true when the row is the sending side.
        fileRows.forEach { row ->
            val trace = state.fileTrace?.takeIf {
                state.peerId == row.peer && state.folderId == row.folder &&
                    (it.sourceLocal == row.local || it.destinationLocal == row.local)
            }
            row.view.bind(trace, trace != null && trace.sourceLocal == row.local)
        }
        directions.forEach {
            // An arrow animates only for the running pair and only when the transfer direction is
            // send or receive. Otherwise it keeps the sender value it was built with.
            val live = running(state, it.peer, it.folder) &&
                setOf("send", "receive").contains(state.transferDirection)
            // Example: with direction "receive", the local endpoint gets sender false and the
            // paired endpoint gets sender true. With "send" the roles swap.
            val sender = if (live) {
                if (it.local) state.transferDirection == "send" else state.transferDirection != "send"
            } else it.sender
            it.view.bind(sender, live && it.local && isResumed)
        }
        // Run requests waiting for a peer, converted to run targets so syncRunCommand can mark
        // those folders as queued.
        val requests = (SyncPush.pendingRequests.value ?: emptySet()).map {
            SyncRunTarget(it.peerId, it.mappingId)
        }
        val selected = folderRunTarget(state)
        // A busy flag from either the activity state or DeviceSync lets syncRunCommand disable
        // other folders while anything transfers.
        val transferring = state.active || DeviceSync.isTransferring()
        folderRunControls.forEach {
            it.command.value = syncRunCommand(
                target = it.target,
                name = it.name,
                eligible = it.canRun,
                active = selected,
                pending = requests,
                busy = transferring,
                onClick = it.command.value.onClick
            )
        }
        // Compact bars inside device rows appear only during an active run. Full bars on folder
        // cards also show the last status of their pair.
        folderProgress.forEach { (key, widget) ->
            val applies = state.folderId == key.second && state.peerId == key.first &&
                (!widget.compact || state.active)
            widget.progress.direction?.let { arrow ->
                val selected = SyncTransferDirection.from(state)
                val visible = applies && selected != SyncTransferDirection.NONE
                arrow.visibility = if (visible) View.VISIBLE else View.INVISIBLE
                arrow.bind(selected == SyncTransferDirection.SEND, visible && isResumed)
            }
            // The preparing flag comes from the status text: any detail containing "Preparing" or
            // starting with "Checking".
            val preparing = state.detail.contains("Preparing") ||
                state.detail.startsWith("Checking")
            val progress = syncFolderProgressState(
                active = state.active,
                status = state.detail,
                sample = SyncFolderProgressSample(
                    completed = state.completed,
                    total = state.total,
                    bytes = state.bytes,
                    totalBytes = state.totalBytes,
                    preparing = preparing,
                    incoming = state.incoming,
                ),
                complete = state.complete,
                showStatus = !widget.compact && state.fileTrace == null,
            )
            widget.progress.bind(applies, progress)
        }
    }
    private fun addFolderProgress(
        target: LinearLayout,
        peer: String,
        folder: String,
        name: String? = null,
        compact: Boolean = false,
    ) {
        // Full width and wrap-content height. The bar sizes itself to its compact or full layout.
        target.addView(createFolderProgress(peer, folder, name, compact), LinearLayout.LayoutParams(-1, -2))
    }
    private fun createFolderProgress(
        peer: String,
        folder: String,
        name: String? = null,
        compact: Boolean = false,
    ): SharedSyncProgressView {
        val view = SharedSyncProgressView(requireContext(), name.orEmpty(), compact)
        // Registering the view under (peer, folder) is what lets updateFolderProgress find and
        // update it later.
        folderProgress[peer to folder] = FolderProgressViews(view, compact)
        return view
    }
    private fun addDeviceProgress(row: DeviceConnectionRow, cfg: JSONObject) {
        // Adds one compact progress bar per folder of the peer to the device row's details column.
        // getJSONObject throws when the config has no peer object.
        val peer = cfg.getJSONObject("peer").getString("id")
        SyncFolders.list(cfg).forEach {
            addFolderProgress(row.details, peer, it.id, it.name, compact = true)
        }
    }

    // ── Connect dialog ────────────────────────────────────────────────────────
    private fun dismissPairingDialog() {
        // Closes both kinds of pairing dialog: the classic connecting dialog and any shared dialog
        // reached through closePairApproval.
        pairingDialog?.dismiss()
        pairingDialog = null
        closePairApproval?.invoke()
        closePairApproval = null
    }
    private fun processGalleryQr(uri: Uri) {
        // Decoding runs on the IO dispatcher in the view lifecycle scope, so leaving the page
        // cancels it. The result, which may be null, is handed to showGalleryQrResult on the main
        // thread.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val raw = QrCodeUtils.decodeQrFromUri(requireContext(), uri)
            val key = QrCodeUtils.extractDeviceKey(raw)
            withContext(Dispatchers.Main) { showGalleryQrResult(this@DeviceSyncFragment, key) }
        }
    }
    /**
     * A detected key goes to the invitation review. The manual entry button opens the same dialog
     * empty.
     */
    private fun openQrScanner() {
        QrScannerSheet.show(childFragmentManager,
            onKeyDetected = { reviewScannedInvitation(it) },
            onManualEntryRequested = { showManualEntryDialog() })
    }
    private fun showManualEntryDialog() {
        showInvitationDialog()
    }
    /**
     * Previewing may throw for an unreadable invitation. safely turns that into the error dialog
     * instead of opening the connect dialog.
     */
    internal fun reviewScannedInvitation(scanned: String) = safely {
        showInvitationDialog(scanned, SyncPairing.invitationPreview(scanned))
    }
    /**
     * Wraps Compose content for a classic AlertDialog, inside a ScrollView so long text stays
     * reachable.
     */
    private fun pairingDialogBody(content: @Composable (TextStyle) -> Unit): View {

        val compose = pairControlHost { small, _ ->
            Column(
                modifier = Modifier.padding(start = 24.dp, top = 8.dp, end = 24.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                content(small)
            }
        }.apply { id = View.generateViewId() }
        // The dialog window is outside the fragment's view tree, so the lifecycle and saved state
        // owners are set explicitly for the ComposeView to compose.
        compose.setViewTreeLifecycleOwner(viewLifecycleOwner)
        compose.setViewTreeSavedStateRegistryOwner(requireActivity())
        return ScrollView(requireContext()).apply { addView(compose) }
    }
    private fun showInvitationDialog(
        initial: String = "",
        scanned: SyncInvitationPreview? = null
    ) {
        // The closer is stored in closePairApproval, so a pairing step that opens later can
        // dismiss this dialog.
        showSharedDialog(
            requireActivity(), viewLifecycleOwner, "sync-connect-invitation"
        ) { close ->
            closePairApproval = close
            showInvitationDialogContent(initial, scanned) { close() }
        }
    }
    private val nfcMessageState = mutableStateOf("")
    @Composable
    private fun showInvitationDialogContent(
        endpoint: String,
        preview: SyncInvitationPreview?,
        onDone: () -> Unit
    ) {
        val pair = remember(SyncPairing) { SyncPairing::invitationPreview }
        // The connect lambda ignores the progress callback and goes through connectInvitation,
        // which also handles Bluetooth invitations.
        val connect: suspend (String, (Int) -> Unit) -> Unit = remember(this, preview) {
            { code, _ -> connectInvitation(code) }
        }
        val done = remember(onDone) { { onDone() } }
        SyncInvitationConnectDialog(endpoint, preview, pair, connect, done)
    }
    private fun nfcController(): SyncNfcPairing {
        // The controller is created once per view and kept in nfc until onDestroyView closes it.
        // The first callback updates the status text, the second handles a received value.
        return nfc ?: SyncNfcPairing(
            requireActivity(),
            { nfcMessage = it },
            { value ->
                nfcConsumed = true
                safely {
                    // Values starting with the prefix tested here are connected as pairing
                    // invitations. Every other value goes to QuickTapNfc as a quick share.
                    if (value.startsWith("JGS2:")) {
                        SyncPairing.invitationName(value)
                        connectInvitation(value)
                    } else QuickTapNfc.receive(requireActivity(), value)
                }
            }
        ).also { nfc = it }
    }
    // Failures while refreshing the account are ignored; cancellation still propagates.
    internal suspend fun refreshPairingAccess() {
        // Lets callers refresh the Pro account before pairing without an error escaping.
        try {
            ProAccounts.refreshNow()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
    }
    private fun onNoticePermission(granted: Boolean) {
        // A result with no pending request, such as one delivered after recreation, is ignored.
        val included = waitingForNoticePermission ?: return
        waitingForNoticePermission = null
        // The permission result can arrive after the view was destroyed, so nothing is created
        // then.
        if (!isAdded || view == null) return
        generateInvitation(included)
    }
    /**
     * Creates an invitation, first asking once for notification permission on Android 13 and later
     * unless SyncPreferences.hidden reports true. The request is remembered in the
     * pairing-notifications preferences, so it is never asked twice.
     */
    private fun createInvitation(includeCloud: Boolean = false) {
        // Ignores a second tap while a code is being created or the permission dialog is still
        // open.
        if (invitationCreating || waitingForNoticePermission != null) return
        val app = requireContext()
        val prompt = requireContext().getSharedPreferences("pairing-notifications", Context.MODE_PRIVATE)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            !SyncPreferences.hidden(app) &&
            ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED &&
            !prompt.getBoolean("asked", false)
        ) {
            prompt.edit().putBoolean("asked", true).apply()
            waitingForNoticePermission = includeCloud
            pairNoticePermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        generateInvitation(includeCloud)
    }
    private fun generateInvitation(includeCloud: Boolean) {
        // Creates the invitation off the main thread. invitationCreating blocks repeats, and the
        // panel shows its creating labels in the meantime.
        if (invitationCreating) return
        val app = requireContext().applicationContext
        invitationCreating = true
        // Clearing the old code and rendering first shows the creating state before the slow call
        // starts.
        invitation = null
        render()
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val code = withContext(Dispatchers.IO) {
                    SyncPairing.create(app, includeCloud)
                }
                // The code is kept only if the view still exists, so a result arriving after the
                // page closed is dropped.
                if (isAdded && view != null) invitation = code
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Rethrowing inside safely reuses the shared error dialog for the failure.
                if (isAdded && view != null) safely { throw e }
            } finally {
                // Runs on success, failure and cancellation, so the create buttons are never left
                // disabled.
                invitationCreating = false
                if (isAdded && view != null) render()
            }
        }
    }
    override fun onResume() {
        super.onResume()
        // Everything waits for DeviceSync to be ready. The fragment may have paused by then, hence
        // the check just below.
        DeviceSync.whenReady(requireContext()) {
            if (!isAdded || !isResumed) return@whenReady
            // NFC receiving restarts only when the NFC method is open on the Devices page and no
            // value was received yet.
            if (pairMethod == SyncPairingMethod.NFC && showPairActions &&
                page == SyncPage.DEVICES && !nfcConsumed
            ) {
                handler.post { nfcController().receive() }
            }
            updateFolderProgress(SyncActivity.current)
            // Starts the 5-second refresh loop that onPause stops.
            handler.post(refresh)
            if (DeviceSync.enabled(requireContext())) safely { DeviceSync.start(requireContext()) }
        }
    }
    override fun onPause() {
        nfc?.stop()
        directions.forEach { it.view.stop() }
        folderProgress.values.forEach { it.progress.direction?.stop() }
        // Drops the shown invitation, so returning to the screen does not show an old code again.
        invitation = null
        handler.removeCallbacks(refresh)
        super.onPause()
    }
    private fun bluetoothPermissionResult(result: Map<String, Boolean>) {
        // A permission counts as denied only when the result lacks it and it is still not granted,
        // so a permission granted earlier still passes.
        val denied = bluetoothPermissions.any { permission ->
            result[permission] != true &&
                requireContext().checkSelfPermission(permission) !=
                PackageManager.PERMISSION_GRANTED
        }
        // On denial, render() redraws the tabs back to the saved transport. Otherwise the
        // Bluetooth switch is retried.
        if (denied) {
            render()
        } else safely { changeTransport(SyncTransport.Mode.BLUETOOTH) }
    }
    /**
     * Switches the sync transport: stops sync and its service, rewrites the config, then waits in
     * changeTransportReady until every listener has stopped before starting again.
     */
    private fun changeTransport(mode: SyncTransport.Mode) {
        // On Android 12 and later, Bluetooth needs runtime permissions. The switch resumes from
        // bluetoothPermissionResult after they are granted.
        if (mode == SyncTransport.Mode.BLUETOOTH && Build.VERSION.SDK_INT >= 31 &&
            bluetoothPermissions.any {
                requireContext().checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
            }
        ) {
            bluetoothPermission.launch(bluetoothPermissions)
            return
        }
        // Throws IllegalStateException while a transfer runs; the caller's safely shows the
        // message.
        check(!DeviceSync.isTransferring()) { "Wait until the current sync finishes" }
        val saved = requireContext()
        // Choosing the mode that is already active only updates the default transport, without
        // restarting anything.
        if (SyncTransport.mode(saved) == mode) {
            DeviceSync.configure(saved) { it.put("defaultTransport", mode.name) }
            render()
            return
        }
        // Blocks gate() actions until changeTransportReady clears the flag.
        transportChanging = true
        DeviceSync.stop()
        requireContext().stopService(Intent(requireContext(), SyncService::class.java))
        DeviceSync.configure(saved) {
            applyTransportMode(mode, it)
        }
        invitation = null
        // Online presence from the old transport no longer applies, so it is emptied until the new
        // one reports.
        SyncPairing.online.value = emptyMap()
        // The 100 ms delay gives the stop calls time to take effect before polling starts. The
        // view check skips the poll if the page closed.
        handler.postDelayed({
            if (!isAdded || view == null) return@postDelayed
            changeTransportReady(this)
        }, 100L)
    }
    // Stores the chosen transport in the config and drops any pending pairing state.
    private fun applyTransportMode(mode: SyncTransport.Mode, config: JSONObject) {
        config.put("transport", mode.name)
        config.put("defaultTransport", mode.name)
        config.remove("pairInvite")
        config.remove("pairPending")
        config.remove("pairRequest")
    }
    // Waits until every sync listener has stopped, then starts the changed connection
    // if one is available.
    private fun changeTransportReady(self: DeviceSyncFragment) {
        if (!self.isAdded) return
        // Polls every 100 ms for as long as the service, the sync engine or the pairing listener
        // is still running.
        if (SyncService.running || DeviceSync.isRunning() || SyncPairing.isListening()) {
            self.handler.postDelayed({ changeTransportReady(self) }, 100)
            return
        }
        self.transportChanging = false
        self.render()
        // Sync is restarted only when the new transport has a local address. Otherwise the
        // indicators keep showing no connection.
        if (self.connectionAvailable()) self.safely { DeviceSync.start(self.requireContext()) }
    }
    // Whether any available transport has a local address.
    private fun connectionAvailable(): Boolean = SyncTransport.availableModes.any {
        SyncTransport.address(requireContext(), it) != null
    }
    // A Bluetooth invitation needs the sender's hardware address, so the user picks it
    // from the bonded phones.
    fun connectInvitation(
        value: String,
        scanned: Boolean = false,
        confirmOnConnect: Boolean = scanned
    ) {
        // Non-Bluetooth invitations are imported directly. confirmOnConnect defaults to the
        // scanned flag.
        if (!SyncPairing.bluetoothInvitation(value)) {
            DeviceSync.importInvitation(requireContext(), value, confirmOnConnect = confirmOnConnect)
            return
        }
        // A Bluetooth invitation waits for the user to pick the sender's bonded phone, whose
        // address goes along with the import.
        chooseBluetoothPeer("Choose the phone that sent this invitation") {
            DeviceSync.importInvitation(requireContext(), value, it, confirmOnConnect)
        }
    }
    // Lets the user pick a bonded Bluetooth phone and passes its address to selected.
    private fun chooseBluetoothPeer(title: String, selected: (String) -> Unit) {
        // Entries are (label, address) pairs. Labels fill the list and the chosen entry's address
        // goes to selected.
        val bonded = SyncTransport.bonded(requireContext())
        // With no bonded phones there is nothing to choose, so the user is sent to the system
        // Bluetooth settings instead.
        if (bonded.isEmpty()) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("Pair phones in Android first")
                .setMessage("Open Bluetooth settings on both phones, pair them, then return here and enter the obvoTo invitation. obvoTo still requires matching-code approval.")
                .setPositiveButton("Bluetooth settings") {
                    _, _ -> startActivity(Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS))
                }
                .setNegativeButton("Cancel", null)
                .show()
            return
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(title)
            .setItems(bonded.map { it.first }.toTypedArray()) { _, which ->
                safely { selected(bonded[which].second) }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
    // Handles the folder picker result for the draft's receiving folder, an incoming
    // folder request, or the source of a new folder pair.
    private fun handlePickerResult(self: DeviceSyncFragment, result: ActivityResult) {
        // A cancelled picker gives a null path. Each branch below treats null as a cancel.
        val path = if (result.resultCode == Activity.RESULT_OK) {
            result.data?.getStringExtra("app.iso.gk.SOURCE_PATH")
        } else {
            null
        }
        // Branch 1: the editor asked for a receiving folder. The canonical path replaces the draft
        // path and the editor page reopens.
        if (self.pickingReceivingFolder) {
            self.pickingReceivingFolder = false
            if (path != null) self.safely {
                val draft = self.folderDraft
                    ?: error("Reopen the folder pair before selecting its destination")
                // Only a received folder without a tool may have its receiving folder moved.
                // Otherwise check throws and safely shows the error.
                check(draft.received && draft.tool.isBlank())
                self.folderDraft = draft.copy(
                    path = File(path).canonicalPath,
                )
                self.page = SyncPage.FOLDER_EDITOR
                self.render()
            }
            return
        }
        // Branch 2: an incoming folder request is being accepted. The fields are cleared first, so
        // a failure below does not leave the picker bound to the request.
        val requestId = self.incomingFolder
        if (requestId != null) {
            val requestName = self.incomingFolderName
            val requestPeer = self.incomingPeer ?: ""
            val requestMode = self.incomingMode ?: ""
            // A missing peer or mode falls back to an empty string in the key.
            val requestKey = SyncRequestReviewKey(requestPeer, requestId, requestMode)
            self.incomingFolder = null
            self.incomingFolderName = null
            self.incomingPeer = null
            self.incomingMode = null
            // Forgetting the key lets the request dialog open again. After a cancel, the render()
            // below reopens it through showFolderRequest.
            self.shownFolderRevisions.remove(requestKey)
            self.shownFolderRequest = null
            if (path == null) {
                self.render()
                return
            }
            // Accepts the request only if it is still the latest revision from its peer.
            val context = self.requireContext().applicationContext
            // SyncControlEdits.submit runs the block below and then calls back; a null result is
            // treated as success and returns to the Folders page. The callback checks the view
            // because it may arrive after the page closed.
            SyncControlEdits.submit(context, {
                if (self.view != null) {
                    if (it == null) self.page = SyncPage.FOLDERS else self.requireContext().showMessage(it)
                    self.render()
                }
            }, false) {
                // The config is read again inside the edit. requireCurrent stops the acceptance
                // when the peer sent a newer revision while the picker was open.
                val current = requestKey.latestIn(self.pendingFolderRequests(DeviceSync.config(context))) {
                    it.folderReviewKey()
                }
                requestKey.requireCurrent(current?.folderReviewKey())
                SyncFolderRequests.accept(context, requestKey.id, path, requestName, requestKey.peer, requestKey.revision)
            }
            return
        }
        // Branch 3: a source folder for a new pair. A cancel resumes the paused automatic runs
        // because no draft will be created.
        val sourcePeerId = self.pickingSourcePeer
        self.pickingSourcePeer = null
        if (sourcePeerId == null) return
        if (path != null) self.newFolderDraft(sourcePeerId, path)
        else self.resumeFolderSetup()
    }
    /**
     * Restores saved state, chooses the first page, and builds a SwipeTabsLayout holding a
     * ComposeView whose AndroidView reuses one backdrop around the GroupedMenuUi scroll view.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        saved: Bundle?
    ): View {
        // Each restored key matches what onSaveInstanceState writes.
        pickingReceivingFolder = saved?.getBoolean("pickingReceivingFolder") == true
        pickingSourcePeer = saved?.getString("pickingSourcePeer")
        // A paused setup run is restored only when both its peer and its id list were saved.
        val restoredRunPeer = saved?.getString("folderSetupPeer")
        val restoredRunIds = saved?.getStringArrayList("folderSetupIds")
        folderSetupRun =
            if (restoredRunPeer != null && restoredRunIds != null) {
                SyncFolderSetupRun(restoredRunPeer, restoredRunIds)
            } else {
                null
            }
        // containsKey separates a missing Cloud flag (null, ordinary edit) from a saved false.
        folderDraftCloud =
            if (saved?.containsKey("draftCloud") == true) {
                saved.getBoolean("draftCloud")
            } else {
                null
            }
        folderDraftPeer = saved?.getString("draftPeer")
        folderDraftNew = saved?.getBoolean("draftNew") == true
        saved?.getString("draftFolder")?.let {
            // The draft was saved as a one-element folders array. SyncFolders.list parses it back,
            // and a bad entry leaves the draft null.
            folderDraft = SyncFolders.list(JSONObject().put("folders", JSONArray(it))).firstOrNull()
        }
        /* Saved state wins over the launch arguments once the fragment has been recreated. */
        incomingPeer = if (saved != null) saved.getString("incomingPeer") else arguments?.getString("peerId")
        incomingMode = if (saved != null) saved.getString("incomingMode") else arguments?.getString("incomingMode")
        incomingFolderName =
            if (saved != null) saved.getString("incomingFolderName") else arguments?.getString("folderName")
        incomingFolder =
            if (saved != null) saved.getString("incomingFolder") else arguments?.getString("folderRequest")
        val route = saved?.getString("page") ?: arguments?.getString("page")
        /* A route naming an About section opens that section on the About page. */
        val section = SyncAboutSection.entries.firstOrNull { it.title == route }
        val shown: SyncPage
        // Page order: a pairing launch or an NFC code opens Devices; a route naming an About
        // section opens About with it expanded; otherwise the route's page is used, or the current
        // page if there is no route.
        if (arguments?.getBoolean("pairing") == true) shown = SyncPage.DEVICES
        else if (arguments?.getString("nfcCode") != null) shown = SyncPage.DEVICES
        else if (section != null) {
            expandedHelp = section
            shown = SyncPage.ABOUT
        } else {
            // SETTINGS is dropped here because Settings opens in an off-canvas, not as a page of
            // this fragment.
            shown = SyncPage.fromRoute(route)
                ?.takeIf { it != SyncPage.SETTINGS }
                ?: page
        }
        page = shown

        // The second argument is passed as true. The UI object supplies the scroll view and column
        // that every page builder fills.
        val ui = GroupedMenuUi(requireContext(), true)
        menu = ui

        val backdrop = FrameLayout(ui.context)
        backdrop.addView(ui.scroll, FrameLayout.LayoutParams(-1, -1))
        // This ComposeView draws the page frame and pull-to-refresh around the classic menu views,
        // held in the backdrop.
        val previous = ComposeView(ui.context).apply {
            tag = "sync.native.viewport"
            // Disposed with the view tree lifecycle, so the composition lives as long as the
            // fragment's view.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                SyncFullPage(ui, nativePageTab) { body, header ->
                    val onRefresh = remember(this@DeviceSyncFragment, ui) {
                        // Pull-to-refresh suspends in refreshSyncAndRender until the refresh
                        // completes.
                        suspend { refreshSyncAndRender(this@DeviceSyncFragment, ui) }
                    }
                    // The factory always returns the one backdrop, so the existing menu views are
                    // reused instead of being inflated again. Switching to or from a page without
                    // pull-to-refresh moves it to a new holder before the old one is removed.
                    val pageFactory = remember(backdrop) {
                        { _: Context -> backdrop.also { (it.parent as? ViewGroup)?.removeView(it) } }
                    }
                    // Each update stores the frame's header so render() can place it at the top of
                    // the scroll column.
                    val pageUpdate = remember(this@DeviceSyncFragment, header) {
                        { _: FrameLayout -> nativePageHeader = header }
                    }
                    SyncPullToRefresh(
                        page = nativePageTab,
                        modifier = body,
                        refresh = onRefresh,
                    ) { pullModifier ->
                        AndroidView(
                            factory = pageFactory,
                            modifier = pullModifier,
                            update = pageUpdate,
                        )
                    }
                }
            }
        }
        nativePageHost = previous
        // The swipe layout becomes the root. render() feeds it the tab routes, and a swipe sets
        // page and re-renders.
        val swipe = SwipeTabsLayout(requireContext())
        swipe.addView(previous, FrameLayout.LayoutParams(-1, -1))
        return swipe
    }
    /**
     * Releases everything bound to the destroyed view: the Pro subscription, NFC, reorder, row
     * registries, handler callbacks and every open dialog.
     */
    override fun onDestroyView() {
        proSubscription?.close()
        proSubscription = null
        displayedDeviceLimit = null
        nfc?.close()
        nfc = null
        folderReorder?.dispose()
        folderReorder = null
        folderProgress.clear()
        folderRunControls.clear()
        fileRows.clear()
        clearDirections()
        // Passing null removes every pending callback, including the refresh loop, the countdown
        // and the transport poll.
        handler.removeCallbacksAndMessages(null)
        // Dismissing here prevents dialogs from outliving the view that created them.
        dismissPairingDialog()
        cloudDialog?.dismiss(); cloudDialog = null; shownCloudChange = null
        folderRequestDialog?.dismiss()
        folderRequestDialog = null
        shownFolderRequest = null
        shownFolderRevisions.clear()
        shownPairing = null
        localConnectionRow = null
        peerConnectionRows.clear()
        pageHost = null
        nativePageHost = null
        nativePageHeader = null
        menu = null
        super.onDestroyView()
    }
    /**
     * Writes the state that onCreateView reads back under the same keys.
     */
    override fun onSaveInstanceState(out: Bundle) {
        // A paused setup run is saved as its peer plus folder ids, so a recreated fragment can
        // still resume it.
        folderSetupRun?.let { run ->
            out.putString("folderSetupPeer", run.peer)
            out.putStringArrayList("folderSetupIds", ArrayList(run.folderIds))
        }
        out.putString("pickingSourcePeer", pickingSourcePeer)
        // Written only when non-null, so a restore can tell a missing flag from false.
        folderDraftCloud?.let { out.putBoolean("draftCloud", it) }
        out.putBoolean("pickingReceivingFolder", pickingReceivingFolder)
        out.putBoolean("draftNew", folderDraftNew)
        out.putString("draftPeer", folderDraftPeer)
        // The draft goes through SyncFolders.write so it is stored in the same JSON form that the
        // restore parses.
        folderDraft?.let { draft ->
            out.putString(
                "draftFolder",
                JSONObject()
                    .also { SyncFolders.write(it, listOf(draft)) }
                    .getJSONArray("folders")
                    .toString(),
            )
        }
        out.putString("page", page.route)
        out.putString("incomingMode", incomingMode)
        out.putString("incomingFolder", incomingFolder)
        out.putString("incomingFolderName", incomingFolderName)
        out.putString("incomingPeer", incomingPeer)
        super.onSaveInstanceState(out)
    }
    /**
     * Registers back handling and live-data observers, and applies launch arguments only on a
     * fresh start so recreation does not repeat them.
     */
    override fun onViewCreated(view: View, state: Bundle?) {
        // The launch peer is selected only on the first creation.
        if (state == null) arguments?.getString("peerId")?.let { safely { DeviceSync.selectPeer(requireContext(), it) } }
        // Back closes the folder editor; on any other page it is passed on to the activity.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : androidx.activity.OnBackPressedCallback(true) {
                // Back on the editor page closes the draft. Anywhere else, this callback is
                // disabled for a moment and back is dispatched again, so the activity or an
                // earlier callback handles it.
                override fun handleOnBackPressed() {
                    if (page == SyncPage.FOLDER_EDITOR) { closeFolderEditor(); return }
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            },
        )
        // A pairing launch opens the add-device panel on the Devices page chosen in onCreateView.
        if (state == null && arguments?.getBoolean("pairing") == true) showPairActions = true
        // Posting defers the NFC-delivered invitation until the view is fully set up.
        if (state == null) arguments?.getString("nfcCode")?.let { code -> handler.post { safely { connectInvitation(code) } } }
        proSubscription = ProAccess.observe(proChanged)
        // The first render happens before the observers below attach, so the page is built even
        // before any live data emits.
        render()
        // A transport change still in progress resumes its readiness poll on the new view.
        if (transportChanging) changeTransportReady(this)
        // An incoming folder opens the folder picker once the view is attached.
        if (state == null && incomingFolder != null) view.post { if (isAdded) pickFolder() }
        // Activity changes and pending run requests both refresh only the in-place progress views.
        SyncActivity.state.observe(viewLifecycleOwner) { state -> updateFolderProgress(state) }
        SyncPush.pendingRequests.observe(viewLifecycleOwner) { updateFolderProgress(SyncActivity.current) }
        // Status changes rebuild only the History page, whose run summaries depend on them.
        DeviceSync.status.observe(viewLifecycleOwner) { if (page == SyncPage.HISTORY) render() }
        // Pairing availability, online presence and the joined invitation refresh the indicators
        // and the pairing step live.
        SyncPairing.availability.observe(viewLifecycleOwner) { updateIndicators() }
        // A change in the joining invitation opens, updates or closes the connecting dialog once
        // DeviceSync is ready.
        SyncPairing.joining.observe(viewLifecycleOwner) {
            DeviceSync.whenReady(requireContext()) { if (isAdded && getView() != null) showPairingStep(DeviceSync.config(requireContext())) }
        }
        SyncPairing.online.observe(viewLifecycleOwner) { updateIndicators() }
        // Pairing revisions rebuild every page except the editor, so an open draft is not rebuilt
        // while being edited.
        SyncPairing.revision.observe(viewLifecycleOwner) {
            if (this.page != app.obvoto.shared.screens.SyncPage.FOLDER_EDITOR) render()
        }
    }
    /**
     * Leaves any draft and returns to the Folders page.
     */
    fun showPairs() {
        folderDraft = null
        page = SyncPage.FOLDERS
        render()
    }
    /**
     * True only when the Devices page is selected and the root view is shown and laid out.
     */
    fun isDevicesPageVisible(): Boolean {
        return page == SyncPage.DEVICES && view?.isShown == true && view?.isLaidOut == true
    }
    internal fun close() {
        NavHostFragment.findNavController(this).navigateUp()
    }
    private fun toast(text: String) = Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show()
    /**
     * The tag check keeps repeated taps from stacking several Pro sheets.
     */
    private fun pro() {
        val tag = "obvoto-pro"; if (parentFragmentManager.findFragmentByTag(tag) == null) ProSheet().show(parentFragmentManager, tag)
    }
    /**
     * Runs the action and shows any failure in a Device sync dialog. Messages starting with
     * "Verify your Pro account" add a Pro account button. A SyncFolders.Overlap adds Clear, which
     * removes the overlapping folder from the peer and reopens the folder picker.
     */
    private fun safely(peerId: String? = null, action: () -> Unit) {
        runCatching(action).onFailure { error ->
                MaterialAlertDialogBuilder(requireContext()).setTitle("Device sync").setMessage((error.message ?: "Unable to continue") + if (error is SyncFolders.Overlap) "\n\nClear removes only this folder from sync. Your files and device pairing stay intact." else "").setPositiveButton("OK", null).apply { if ((error.message ?: "").startsWith("Verify your Pro account")) setNeutralButton("Pro account") { _, _ -> ProRestoreSheet().show(parentFragmentManager, "pro-restore") }; if (error is SyncFolders.Overlap) setNegativeButton("Clear") { _, _ ->
                    safely {
                        // The overlap is cleared from the peer passed in, or the selected peer
                        // when none was given.
                        val application = requireContext().applicationContext; val peerId = peerId ?: SyncPeers.selected(DeviceSync.config(application))
                        // Removes the overlapping folder from the peer's config, then reopens the folder picker.
                        SyncControlEdits.submit(application, { result ->
                            // Reports back only while the view still exists.
                            if (view != null) result?.let { message -> showMessage(requireContext(), message) } ?: run { pickingSourcePeer = peerId; page = SyncPage.FOLDERS; render(); pickFolder() }
                        }, false) { DeviceSync.configureFolder(application, peerId, error.folder.id) { selected -> val kept = SyncFolders.list(selected).filterNot { it.id == error.folder.id && it.path == error.folder.path }; SyncFolders.write(selected, kept) } }
                    }
                } }.show()
        }
    }
    /**
     * The single entry point for user actions: it does nothing while the transport is changing and
     * otherwise reports failures through safely.
     */
    private fun gate(action: () -> Unit) {
        if (transportChanging) return
        safely(action = action)
    }
    private fun info(menu: GroupedMenuUi, text: String) {
        // Plain info text with 16dp side and 10dp vertical padding.
        menu.column.addView(TextView(requireContext()).apply { this.text = text; setPadding(menu.dp(16), menu.dp(10), menu.dp(16), menu.dp(10)) })
    }
    private fun confirmed(config: org.json.JSONObject): Boolean {
        // A pairing counts as confirmed only when both the peer and pairedHost objects exist and
        // agree on id and key.
        val peer = config.optJSONObject("peer") ?: return false; val host = config.optJSONObject("pairedHost") ?: return false
        // Example: peer {id:a, key:k} with pairedHost {id:a, key:k} gives true; a differing key or
        // a missing pairedHost gives false.
        return peer.optString("id") == host.optString("id") && peer.optString("key") == host.optString("key")
    }
    /**
     * A text-only button with a 48dp minimum touch height, 8dp side padding and the primary text
     * color.
     */
    private fun compactButton(label: String, action: () -> Unit): MaterialButton {
        return MaterialButton(requireContext()).apply {
            text = label
            isAllCaps = false
            textSize = 13f
            minWidth = 0
            minimumWidth = 0
            minHeight = (48 * resources.displayMetrics.density).toInt()
            setPadding((8 * resources.displayMetrics.density).toInt(), 0, (8 * resources.displayMetrics.density).toInt(), 0)
            // A value of 0 is a transparent tint, so only the text shows.
            backgroundTintList = android.content.res.ColorStateList.valueOf(0)
            setTextColor(MaterialColors.getColor(this, app.iso.gk.R.attr.colorPrimary))
            setOnClickListener { action() }
        }
    }
    // Settings opens in the settings off-canvas; every other page renders here.
    internal fun selectSyncPage(destination: SyncPage) {
        if (destination == SyncPage.SETTINGS) {
            SettingsOffCanvas.showSync(parentFragmentManager, true)
            return
        }
        page = destination
        render()
    }
    @Composable
    private fun SyncFullPage(
        ui: GroupedMenuUi,
        page: SyncPage,
        content: @Composable (Modifier, @Composable () -> Unit) -> Unit,
    ) {
        val context = ui.context
        // An off-screen TextView and MaterialButton supply the theme's text color, size and
        // typefaces for the page frame.
        val line = remember(context) { TextView(ui.context).apply { textSize = 22f } }
        val button = remember(ui.context) { MaterialButton(ui.context) }
        // Text styles are taken from the classic views so the page matches the native screens
        val color = Color(line.currentTextColor)
        val contentStyle = TextStyle(
            color = color,
            fontSize = with(LocalDensity.current) { line.textSize.toSp() },
            fontFamily = FontFamily(line.typeface),
        )
        val metaStyle = TextStyle(fontFamily = FontFamily(button.typeface))
        // The frame gets the active page, a selector that switches pages, a Back header action
        // that navigates up, and the accent taken from the button's primary color.
        SyncPageFrame(
            page, contentStyle, SyncPageSelector(this),
            {
                HeaderAction("Back", ::close) {
                    Icon(
                        painterResource(R.drawable.ic_go_back),
                        null,
                        Modifier.size(24.dp), color,
                    )
                }
            },
        inlineHeader = true, tabsStyle = metaStyle, accent = Color(MaterialColors.getColor(button, R.attr.colorPrimary)), body = content)
    }
    /**
     * Shows a full page over the native pages. If the root is not a FrameLayout, nothing is added.
     */
    private fun showSyncPage(host: ComposeView) {
        val root = view as? FrameLayout ?: return
        pageHost = host
        // Hiding the native host keeps it composed, so returning to Devices or Folders reuses it.
        nativePageHost?.visibility = View.GONE
        root.addView(host, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
    /**
     * Rebuilds the current page and then settles dialogs. The pairing step, a Cloud folder change
     * or a folder request may be opened or closed, except when the editor page returns early.
     */
    internal fun render() {
        (view as? SwipeTabsLayout)?.pages(
            if (page == SyncPage.FOLDER_EDITOR) emptyList() else SyncPage.tabs.map { it.route },
            page.route,
        ) { route ->
            if (page == SyncPage.FOLDER_EDITOR) Unit else page = SyncPage.fromRoute(route) ?: page
            render()
        }
        val ui = menu
        // Until DeviceSync is ready, only a loading line is shown, and a render is queued for when
        // it becomes ready.
        if (!DeviceSync.uiReady(requireContext())) {
            ui?.apply {
                column.removeAllViews()
                info(this, "Loading Sync settings…")
                DeviceSync.whenReady(requireContext()) { render() }
            }
            return
        }
        // A rebuild in the middle of a drag would drop the dragged view, so the render is skipped.
        folderReorder?.takeIf(InlineFolderReorder::isDragging)?.let { return }
        // Recording the pair here lets updateFolderProgress tell when the next activity change
        // needs a rebuild.
        renderedActivePair = activePair(SyncActivity.current)
        // NFC keeps listening only while the NFC method is open on the Devices page.
        if (page != SyncPage.DEVICES || !showPairActions || pairMethod != SyncPairingMethod.NFC)
            nfc?.stop()
        if (ui == null) return
        val cfg = DeviceSync.config(requireContext())
        // A History page already on screen only refreshes its content state; an About page already
        // on screen is kept as it is.
        val nativeHistory = page == SyncPage.HISTORY && pageHost?.tag == "sync.history.list"
        val fullPage = page == SyncPage.ABOUT && pageHost?.tag == "sync.about.page"
        if (nativeHistory) { history(ui, cfg) }
        else {
        if (!fullPage) {
            (pageHost?.parent as? ViewGroup)?.removeView(pageHost)
            pageHost = null
            nativePageHost?.visibility = View.VISIBLE
            // Forgets every view registered by the previous render, so updateFolderProgress never
            // updates detached views.
            folderReorder?.dispose(); folderReorder = null; folderProgress.clear(); folderRunControls.clear(); fileRows.clear(); clearDirections()
            localConnectionRow = null
            peerConnectionRows.clear()
            ui.column.removeAllViews()
            // The editor returns straight from render(), so pairing, Cloud and folder request
            // dialogs are not shown over a draft.
            if (page == SyncPage.FOLDER_EDITOR) {
                nativePageTab = page
                return folderEditor(ui)
            }
            // Devices and Folders get the frame header that the native viewport stored in
            // nativePageHeader.
            if (page == SyncPage.DEVICES || page == SyncPage.FOLDERS) {
                nativePageTab = page
                ui.column.addView(ComposeView(ui.context).apply {
                    setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
                    setContent { nativePageHeader?.invoke() }
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }

            when (page) {
                SyncPage.DEVICES -> devices(ui, cfg)
                SyncPage.FOLDERS -> pairs(ui, cfg)
                SyncPage.HISTORY -> history(ui, cfg)
                SyncPage.ABOUT -> about(ui)
                SyncPage.SETTINGS, SyncPage.FOLDER_EDITOR -> Unit
            }
        }
        }
        // Runs on every page except the editor, which returned above.
        showPairingStep(cfg)
        // Only the first incoming Cloud change across all peers is handled, paired with the
        // selected peer id of its config.
        val incoming = buildList {
            SyncPeers.views(cfg).forEach { peer ->
                SyncFolderCloud.incoming(peer).forEach { add(SyncPeers.selected(peer) to it) }
            }
        }.firstOrNull()
        if (incoming == null) {
            cloudDialog?.dismiss(); cloudDialog = null; shownCloudChange = null
        } else if (shownCloudChange != incoming.second.getString("id")) {
            shownCloudChange = incoming.second.getString("id"); cloudDialog?.dismiss()
            cloudDialog = SyncFolderCloudSheet.show(
                requireContext(),
                incoming.first,
                incoming.second.getString("folder"),
            ) { draft, delete ->
                ExecutorResult.io {
                    DeviceSync.acceptCloudFolder(
                        requireContext(),
                        incoming.second,
                        incoming.first,
                        draft,
                        delete,
                    )
                }.success { ok -> if (ok) toast("✅ ${incoming.second.getString("folder")} is syncing") }
                    .error { toast("⛔ ${it.message ?: it.javaClass.simpleName}") }
                // The sheet callback returns null after starting the acceptance. Completion is
                // reported by toast.
                null
            }
        }
        // A folder request is offered only when no Cloud change is waiting, so the two prompts
        // never stack.
        if (incoming == null) showFolderRequest(cfg)
    }
    private fun selectRoute(route: String) {
        SyncPage.fromRoute(route)?.let { selectSyncPage(it) }
    }
    // The view may not exist yet when state observers fire.
    private fun renderIfAttached() {
        // Observers can fire before onCreateView or after onDestroyView; both checks skip
        // rendering then.
        if (isAdded && menu != null) {
            render()
        }
    }
    private fun editCloudFolder(peer: Pair<String, *>, draft: SyncFolders.Folder, cloudHere: Boolean) {
        // Opening the editor throws while the folder is running; safely shows that.
        safely {
            openCloudEditor(peer.first, draft, cloudHere)
        }
    }
    private fun deviceIcon(m: GroupedMenuUi, platform: String): ImageView = ImageView(requireContext()).apply {
        val color = MaterialColors.getColor(m.column, R.attr.colorPrimary)
        // Unknown platforms get the generic phone icon.
        setImageResource(
            when (SyncPlatform.normalized(platform)) {
                "android" -> R.drawable.ic_platform_android
                "ios" -> R.drawable.ic_platform_apple
                "macos" -> R.drawable.ic_platform_mac
                "windows" -> R.drawable.ic_platform_windows
                else -> R.drawable.ic_scan_phone
            }
        )
        contentDescription = SyncPlatform.label(platform)
        imageTintList = ColorStateList.valueOf(color)
        setPadding(m.dp(8), m.dp(8), m.dp(8), m.dp(8))
        background = GradientDrawable().apply {
            cornerRadius = m.dp(14).toFloat()
            // The background is the primary color at alpha 30 out of 255 behind the tinted icon.
            setColor(ColorUtils.setAlphaComponent(color, 30))
        }
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }
    /**
     * The second flag is always false here. Secure folder and dev app badges use the app's gold
     * and red colors.
     */
    private fun deviceBadges(secureFolder: Boolean, devApp: Boolean): List<SyncIdentityBadge> =
        syncDeviceIdentityBadges(
            secureFolder,
            false,
            devApp,
            Color(requireContext().getColor(R.color.sync_secure_profile_gold)),
            Color.Unspecified,
            Color(requireContext().getColor(R.color.sync_dev_profile_red)),
        )
    private fun deviceIdentity(name: String, detail: String, secureFolder: Boolean, devApp: Boolean): View {
        val context = requireContext()
        // Unattached text views supply the platform text appearance for the Compose styles.
        val titleProbe = TextView(context).apply { textSize = 18f }
        val detailProbe = TextView(context).apply { textSize = 12f }
        val badges = deviceBadges(secureFolder, devApp)
        // Compose identity block whose text styles come from the two probe TextViews.
        return ComposeView(context).apply {
            tag = "sync.shared.identity"
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                val density = LocalDensity.current
                fun style(view: TextView): TextStyle = TextStyle(
                    color = Color(view.currentTextColor),
                    fontFamily = FontFamily(view.typeface),
                    fontSize = with(density) { view.textSize.toSp() },
                )
                SyncDeviceIdentity(
                    name,
                    detail,
                    style(titleProbe),
                    style(detailProbe),
                    badges = badges,
                    detailTop = 0.dp,
                )
            }
        }
    }
    /**
     * Builds a device row with icon, identity, feedback line, an optional extra slot and a Refresh
     * link. Tapping the identity renames the device when rename is given.
     */
    private fun deviceRow(
        m: GroupedMenuUi,
        name: String,
        detail: String,
        platform: String = "unknown",
        secureFolder: Boolean = false,
        devApp: Boolean = false,
        beforeRefresh: @Composable () -> Unit = {},
        rename: (() -> Unit)? = null,
    ): DeviceConnectionRow {
        val row = DeviceConnectionRow(requireContext())

        // Refreshing first checks that the chosen transport has a local address. Otherwise a
        // dialog explains how to connect.
        fun refreshConnection() {
            gate {
                if (!connectionAvailable()) {
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle("Connect ${SyncTransport.mode(requireContext()).label}")
                        .setMessage("Connect both devices using the selected mode, then press Refresh again.")
                        .setPositiveButton("OK", null)
                        .show()
                } else {
                    // Feedback and availability text are set before discovery starts, so the user
                    // sees the check begin immediately.
                    row.feedback.value = "Connecting\u2026 Checking the paired device"
                    SyncPairing.availability.value = "Checking connection\u2026"
                    // Start the sync service before refreshing so discovery is running.
                    DeviceSync.start(requireContext())
                    SyncPairing.refresh(requireContext(), true)
                }
            }
        }

        row.setPadding(0, m.dp(12), 0, m.dp(12))
        val icon = deviceIcon(m, platform)
        // The probes set the 16sp title and 12sp detail sizes that the Compose styles copy.
        val titleProbe = TextView(requireContext()).apply { textSize = 16f }
        val badges = deviceBadges(secureFolder, devApp)
        val accent = Color(MaterialColors.getColor(m.column, R.attr.colorPrimary))
        val detailProbe = TextView(requireContext()).apply { textSize = 12f }
        val content = ComposeView(row.context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                val density = LocalDensity.current
                fun style(view: TextView): TextStyle = TextStyle(
                    color = Color(view.currentTextColor),
                    fontFamily = FontFamily(view.typeface),
                    fontSize = with(density) { view.textSize.toSp() },
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AndroidView(factory = { icon })
                    Column(
                        Modifier
                            .weight(1f)
                            .clickable(enabled = rename != null) { rename?.invoke() }
                            .padding(horizontal = 12.dp)
                    ) {
                        SyncDeviceIdentity(
                            name,
                            detail,
                            style(titleProbe),
                            style(detailProbe),
                            badges = badges,
                            detailTop = 0.dp,
                        )
                        // The row's feedback state is read during composition, so updateIndicators
                        // changes it without rebuilding the row.
                        val feedback = row.feedback.value
                        if (!feedback.isNullOrEmpty()) {
                            BasicText(feedback, style = style(detailProbe).copy(color = accent))
                        }
                    }
                    beforeRefresh()
                    BasicText(
                        "Refresh",
                        Modifier
                            .clickable { refreshConnection() }
                            .padding(8.dp),
                        style = style(detailProbe).copy(color = accent),
                    )
                }
            }
        }
        row.addView(
            content,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        return row
    }
    /** Text style taken from a TextView's color, size and typeface. */
    private fun deviceRowTextStyle(density: Density, view: TextView): TextStyle = TextStyle(
        color = Color(view.currentTextColor),
        fontSize = with(density) { view.textSize.toSp() },
        fontFamily = FontFamily(view.typeface),
    )
    /**
     * Dims the refresh icon to 38% alpha while a connection check is running.
     */
    private fun tintIcon(accent: Color, row: DeviceConnectionRow, iconView: ImageView) {
        iconView.imageTintList = ColorStateList.valueOf(
            accent.copy(alpha = if (row.checking.value) 0.38f else 1f).toArgb(),
        )
    }
    /**
     * Lays out a connected-device row from the row's three states. Refresh marks the row checking,
     * and updateIndicators then sets checking and feedback again from SyncPairing for rows in
     * peerConnectionRows.
     */
    @Composable
    private fun deviceRowContent(
        iconView: ImageView,
        row: DeviceConnectionRow,
        label: String,
        kicker: String,
        accent: Color,
        onRename: (() -> Unit)?,
        titleView: TextView,
        detailView: TextView,
        actions: List<SyncDeviceAction>,
        footer: @Composable () -> Unit,
    ) {
        val density = LocalDensity.current
        val titleStyle = deviceRowTextStyle(density, titleView)
        val detailStyle = deviceRowTextStyle(density, detailView)
        val connected by row.connected
        val checking by row.checking
        val feedback by row.feedback
        SyncConnectedDeviceRow(
            name = label,
            detail = kicker,
            nameStyle = titleStyle,
            detailStyle = detailStyle,
            online = connected,
            checking = checking,
            statusLabel = if (kicker == "This device") "This device" else "Paired device",
            refreshLabel = "Refresh connection",
            onRefresh = {
                row.checking.value = true
                row.feedback.value = "Connecting… Checking connection"
                updateIndicators()
            },
            artwork = {
                AndroidView(
                    factory = { iconView },
                    modifier = Modifier.size(width = 40.dp, height = 44.dp),
                )
            },
            refreshIcon = {
                AndroidView(
                    factory = { context ->
                        ImageView(context).apply {
                            setImageResource(android.R.drawable.ic_popup_sync)
                            importantForAccessibility =
                                android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
                        }
                    },
                    modifier = Modifier.size(24.dp),
                    update = { view -> tintIcon(accent, row, view) },
                )
            },
            statusIcon = {
                Box(
                    Modifier
                        .size(10.dp)
                        .background(if (row.connected.value) Color.Green else Color.Red, CircleShape),
                )
            },
            trailingActions = { SyncInlinePairActions(actions, detailStyle) },
            feedback = feedback,
            nameAction = if (onRename == null) null else {
                {
                    AndroidView(
                        factory = { context ->
                            ImageButton(context).apply {
                                setImageResource(R.drawable.ic_edit)
                                contentDescription = "Rename " + label
                                background = null
                                setImageTintList(ColorStateList.valueOf(accent.toArgb()))
                                setOnClickListener { onRename() }
                            }
                        },
                        modifier = Modifier.size(44.dp),
                    )
                }
            },
            modifier = Modifier.padding(start = 4.dp),
            identityDetails = {
                AndroidView(
                    factory = { row.details },
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            beforeRefresh = footer,
        )
    }
    /** Rename dialog for one paired device. */
    private fun renameDevice(peer: String?, currentName: String) {
        // The application context and lifecycle owner are captured before the dialog opens. A null
        // peer renames this device, as the local row on the Devices page does.
        val appContext = requireContext()
        val lifecycleOwner = viewLifecycleOwner
        showSharedDialog(requireActivity(), lifecycleOwner, "sync.rename.device") { close ->
            SyncDeviceRenameDialog(
                initial = currentName,
                onDismiss = { close() },
                onSave = { name ->
                    val trimmedName = name.trim()
                    SyncDeviceNames.rename(appContext, peer, trimmedName) { error ->
                        if (error != null) {
                            appContext.showMessage(error)
                        } else {
                            android.widget.Toast.makeText(
                                appContext,
                                R.string.settings_sync_renamed,
                                android.widget.Toast.LENGTH_SHORT,
                            ).show()
                            close()
                            if (view != null) render()
                        }
                    }
                },
            )
        }
    }
    /**
     * Sets connection indicators in place. The local row summarizes the network and the paired
     * devices; each peer row shows its own online, checking and retry state.
     */
    private fun updateIndicators() {
        val available = connectionAvailable()
        localConnectionRow?.run {
            connected.value = available
            // The local row's summary is replaced only when it already shows feedback. The cases
            // are tried in order, so no network wins over everything else.
            if (feedback.value != null) feedback.value = when {
                !available -> "No network connection"
                peerConnectionRows.keys.any { SyncPairing.connectionStatus(it).checking } ->
                    "Connecting… Checking paired devices"
                peerConnectionRows.isEmpty() -> "Network available · add a device to pair"
                peerConnectionRows.keys.any { !SyncPairing.connectionStatus(it).connected } ->
                    "Network available · see each device’s connection status below"
                else -> "Paired devices connected"
            }
        }
        // Retry times are compared on the elapsed-realtime clock. retryAt is read on the same
        // clock.
        val now = SystemClock.elapsedRealtime()
        peerConnectionRows.forEach { (peer, row) ->
            row.connected.value = SyncPairing.online.value?.get(peer) == true
            val status = SyncPairing.connectionStatus(peer)
            row.checking.value = status.checking
            // Rounds up to whole seconds. A retry 1,500 ms away gives (1500 + 999) / 1000 = 2, one
            // exactly 1,000 ms away gives 1, and one already due gives 0.
            val retrySeconds = if (status.retryAt > now) (status.retryAt - now + 999) / 1_000L else 0L
            row.feedback.value = syncPeerConnectionFeedback(
                status.connected, status.checking, retrySeconds,
            )
        }
    }
    private fun updateJoiningMessage() {
        // Nothing happens when no invitation is being joined.
        val j = SyncPairing.joining.value ?: return
        val now = System.currentTimeMillis()
        val remaining = SyncPairingWait.seconds(j.deadline, now)
        // A failure message replaces the countdown. Zero seconds left reports the expiry while the
        // current attempt closes.
        joiningMessage.value = j.failure ?: run {
            if (remaining == 0L) {
                "Invitation expired. Waiting for the current connection attempt to close…"
            } else {
                // Example: 125 seconds left gives "2:05 remaining", with seconds padded to two
                // digits.
                val timeStatus =
                    "${remaining / 60}:${"${remaining % 60}".padStart(2, '0')} remaining"
                val waitStatus = if (j.attempt > 1) {
                    "Retrying connection automatically…"
                } else {
                    "Contacting the sending device…"
                }
                "$timeStatus\n\n$waitStatus\n\nKeep obvoTo open on both devices. The matching-code confirmation will appear automatically once connected."
            }
        }
        // The spinner shows only while waiting normally: no failure and time left.
        joiningProgress.value = j.failure == null && remaining > 0L
        if (j.failure != null) pairingDialog?.setTitle("Pairing needs attention")
    }
    /**
     * Chooses the pairing dialog for the current state. Joining an invitation shows a countdown
     * dialog; an unconfirmed pending pair or an outgoing request shows the approval dialog;
     * otherwise any pairing dialog closes.
     */
    private fun showPairingStep(cfg: JSONObject) {
        SyncPairing.joining.value?.let { j ->
            val dialogKey = "connecting:${j.id}"
            // The dialog is rebuilt only for a new joining id. Later calls only refresh its
            // message state.
            if (shownPairing != dialogKey) {
                dismissPairingDialog()
                shownPairing = dialogKey
                updateJoiningMessage()
                val content = pairingDialogBody { style ->
                    SyncPairingConnectionProgress(
                        message = joiningMessage.value,
                        working = joiningProgress.value,
                        style = style,
                    )
                }
                // Cancel abandons the join. Outside touches and back cannot close it, because it
                // is not cancelable.
                pairingDialog = MaterialAlertDialogBuilder(requireContext())
                    .setTitle(
                        if (j.failure != null) "Pairing needs attention" else "Connecting to ${j.name}"
                    )
                    .setView(content)
                    .setNegativeButton("Cancel") { _, _ ->
                        SyncPairing.cancelJoining(requireContext())
                    }
                    .setCancelable(false)
                    .show()
                // Refresh the countdown every second while this dialog is the one shown.
                handler.post(object : Runnable {
                    override fun run() {
                        if (!isAdded || shownPairing != dialogKey) return
                        updateJoiningMessage()
                        handler.postDelayed(this, 1000)
                    }
                })
            }
            // Runs on every call, so title and text follow failures even when the dialog is not
            // rebuilt.
            updateJoiningMessage()
            return
        }
        // A confirmed pending pair needs no approval and is ignored.
        val pending = cfg.optJSONObject("pairPending")?.takeIf { !it.optBoolean("confirmed") }
        val request = cfg.optJSONObject("pairRequest")
        // Once approval is needed, NFC stops and is marked consumed so it does not start again.
        if (pairMethod == SyncPairingMethod.NFC && (pending != null || request != null)) {
            nfcConsumed = true
            nfc?.stop()
        }
        // The key includes the accepted flag. Example: pending key k moving from not accepted to
        // accepted gives a new key, so the dialog reopens with the new approval state.
        val key = when {
            pending?.takeIf { !it.optBoolean("confirmed") } != null -> {
                "enter:${pending.optString("key")}${pending.optBoolean("receiverAccepted")}"
            }
            request != null -> "copy:${request.optString("key")}${request.optBoolean("accepted")}"
            else -> null
        }
        if (key == null) {
            dismissPairingDialog()
            shownPairing = null
            return
        }
        // The same key means the right dialog is already open.
        if (shownPairing == key) return
        dismissPairingDialog()
        shownPairing = key
        val incoming = pending != null
        // One of pending or request is non-null here, because a null key returned above.
        val payload = pending ?: checkNotNull(request)
        // Incoming pairings read the invite from the config's pairInvite. Outgoing ones read it
        // from the request payload.
        val invite = if (incoming) cfg.getJSONObject("pairInvite") else payload.getJSONObject("invite")
        val approval = SyncPairApproval.current(
            incoming,
            payload.optBoolean(if (incoming) "receiverAccepted" else "accepted"),
        )
        val title = if (incoming) {
            payload.getString("name")
        } else {
            invite.getString("name")
        }
        val code = payload.getString("code")
        val details = buildList {
            if (incoming) {
                // The scanner is labeled Cloud or Node from the invite's scannerCloud flag.
                val scannerKind = if (invite.optBoolean("scannerCloud")) "Cloud" else "Node"
                add("$scannerKind: ${payload.getString("name")}\n${payload.getString("receiverDeviceId")}")
                add(
                    "This device: ${DeviceSync.deviceName(requireContext())}\n" +
                        invite.getString("senderDeviceId")
                )
            } else {
                add("Sender: ${invite.getString("name")}\n${invite.getString("senderDeviceId")}")
                add(
                    "This device: ${DeviceSync.deviceName(requireContext())}\n" +
                        payload.getString("receiverDeviceId")
                )
            }
        }
        val context = requireContext()
        // openSharedDialog returns the closer, kept so dismissPairingDialog can close this dialog
        // later.
        closePairApproval = openSharedDialog(
            requireActivity(),
            viewLifecycleOwner,
            "sync.pair.approve",
        ) { closeDialog ->
            val onApprove: suspend () -> Unit = remember(
                incoming,
                context,
                code,
                payload,
                closeDialog,
                this@DeviceSyncFragment,
            ) {
                suspend { pairingApprovalAction(closeDialog, incoming, context, code, payload) }
            }
            // Only the outgoing side can copy the confirmation code.
            val onCopy: (() -> Unit)? = if (incoming) {
                null
            } else {
                remember(code, context) {
                    {
                        val clip = ClipData.newPlainText("obvoTo confirmation code", code)
                        // From Android 13, the clip is flagged sensitive so the system clipboard
                        // preview hides the code.
                        if (Build.VERSION.SDK_INT >= 33) {
                            clip.description.extras =
                                PersistableBundle()
                                    .apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
                        }
                        context.getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
                        DuplicateScanCompletion.success(
                            "Confirmation code copied",
                            "Compare it on the other phone",
                        )
                    }
                }
            }
            SyncPairApprovalDialog(
                name = title,
                code = code,
                identities = details,
                approval = approval,
                onDismiss = { closeDialog() },
                onAccept = onApprove,
                onCopyCode = onCopy,
            )
        }
    }
    /**
     * Accepts the pairing shown in the approval dialog: the inviting device checks the code of the
     * pending request, the joining device approves its own request; the dialog closes once done.
     */
    private suspend fun pairingApprovalAction(closeDialog: () -> Boolean, incoming: Boolean, context: Context, code: String, payload: JSONObject) {
        // The incoming side confirms the code on the IO dispatcher. A failure propagates to the
        // dialog's accept handler.
        if (incoming) {
            withContext(Dispatchers.IO) { SyncPairing.confirm(context, code, payload.getString("key")) }
        } else {
            // Turns approveJoining's callback into a suspension. A non-null callback value is an
            // error message, thrown below.
            val error = suspendCancellableCoroutine { done ->
                SyncPairing.approveJoining(context, payload.getString("key")) { done.resume(it) }
            }
            if (error != null) throw IllegalStateException(error)
        }
        // Reached only after success, so a failed approval leaves the dialog open.
        closeDialog()
    }
    /**
     * Asks before forgetting a saved pairing. Removal runs only when close() returns true, so it
     * cannot run twice.
     */
    private fun confirmDeviceRemoval(id: String, name: String) {
        showSharedDialog(
            requireActivity(),
            viewLifecycleOwner,
            "sync-remove-pairing",
        ) { close ->
            SyncSavedPairingRemovalConfirmation(
                deviceName = name,
                onDismiss = { close() },
                onConfirm = {
                    if (close()) safely { SyncUnpair.removeSaved(requireContext(), id) }
                },
            )
        }
    }
    /**
     * Drag handle tinted with the primary text color. InlineFolderReorder decides when handles are
     * revealed.
     */
    private fun reorderHandle(m: GroupedMenuUi) =
        ImageButton(requireContext()).apply {
            setImageResource(R.drawable.ic_drag_handle)
            contentDescription = "Drag to reorder"
            background = null
            imageTintList = ColorStateList.valueOf(
                MaterialColors
                    .getColor(m.column, android.R.attr.textColorPrimary)
            )
        }
    /**
     * Builds the Devices page: transport tabs, this device's row, the device-limit note, one
     * reorderable card per paired device, then the pairing panel or a full-capacity notice.
     */
    private fun devices(m: GroupedMenuUi, cfg: JSONObject) {
        val devices = SyncPeers.views(cfg)
        // The shown limit is remembered so proChanged re-renders when Pro changes it.
        val deviceLimit = SyncLimits.currentDeviceLimit().also { displayedDeviceLimit = it }

        m.column.addView(TextView(requireContext()).apply {
            text = "Connections"
            textSize = 14f
            setPadding(0, m.dp(12), 0, m.dp(4))
        })
        // Tab ids are SyncTransport.Mode names, and valueOf throws for any other id; safely
        // reports that.
        m.column.addView(SyncConnectionTabs.create(requireContext(), SyncTransport.mode(requireContext()).name) { id ->
            safely { changeTransport(SyncTransport.Mode.valueOf(id)) }
        })
        val local = DeviceSync.deviceName(requireContext())
        // This device's label joins its name, the role suffix gathered from every peer's local
        // roles, and the work profile label.
        val localRow = deviceRow(
            m, local + SyncRoleLabels.suffix(devices.flatMap { SyncDeviceRoles.roles(it, local = true) }) + SyncProfileIdentity.label(false, SyncProfileIdentity.workProfile(requireContext())), "This device", "android", SyncProfileIdentity.secureFolder(), false
        ) { renameDevice(null, local) }
        localConnectionRow = localRow
        m.column.addView(localRow)
        m.column.addView(
            pairControlHost { _, style -> SyncDeviceLimitMessage(devices.size, deviceLimit, style) },
            LinearLayout.LayoutParams(-1, -2)
        )
        // Saving a new device order stores it and re-renders. Cancelling just re-renders.
        folderReorder = InlineFolderReorder(
            scroll = m.scroll,
            column = m.column,
            save = { ids ->
                gate {
                    DeviceSync.reorderDevices(requireContext(), ids)
                    render()
                }
            },
            cancel = { render() },
            revealed = reorderHandles,
            state = reorderState,
            stateKey = "Devices"
        )
        devices.forEach { peer ->
            val obj = peer.getJSONObject("peer")
            val id = obj.getString("id")
            // A blocked pairing disables Run sync and Browse shared folders and changes the
            // summary line.
            val blocked = SyncUnpair.blocked(peer, id)
            val roles = SyncDeviceRoles.roles(peer, local = false)
            val title = obj.optString("name", "Paired device")
            val enabled = SyncPeerControl.enabled(peer)
            // Per-row flag passed to PeerSwitch. It disables the switch while its change is being
            // saved.
            val switchState = mutableStateOf(false)
            val suffix = SyncRoleLabels.suffix(roles)
            val row = deviceRow(
                m,
                title + suffix + SyncProfileIdentity.label(false, obj.optBoolean("workProfile")),
                syncPairedDeviceSummary(SyncTransport.preferred(requireContext(), obj).label, SyncFolders.list(peer).size, blocked, SyncRoleLabels.managedByPeer(roles)),
                obj.optString("platform", "unknown"),
                obj.optBoolean("secureFolder"),
                obj.optBoolean("devApp"),
                { PeerSwitch(title, enabled, switchState, blocked, id) }
            ) { renameDevice(id, title) }
            addDeviceProgress(row, peer)
            // Registered so updateIndicators can refresh this row's online state.
            peerConnectionRows[id] = row
            // Tapping a device selects it and opens its folder pairs.
            row.setOnClickListener {
                gate {
                    DeviceSync.selectPeer(requireContext(), id)
                    page = SyncPage.FOLDERS
                    render()
                }
            }
            // Folder items are built only when the card content is first composed
            val folderItems = lazy { SyncPeerFolderItems.from(requireContext(), obj, cfg) }
            val card = pairControlHost { _, style ->
                val primary = Color(MaterialColors.getColor(row, android.R.attr.textColorPrimary))
                SyncPairedDeviceCard(
                    dividerColor = Color(MaterialColors.getColor(row, android.R.attr.textColorSecondary)).copy(alpha = 0.12f),
                    identity = { AndroidView(factory = { row }, modifier = Modifier.fillMaxWidth()) },
                    commands = {
                        SyncInlinePairActions(
                            buildList {
                                // Run sync needs the peer enabled, the pairing not blocked, and at
                                // least one runnable folder.
                                add(SyncPairCommand("Run sync", enabled && !blocked && SyncRunnableFolders.ids(peer).isNotEmpty(), onClick = { gate { runDevice(id) } }))
                                add(SyncPairCommand("Browse shared folders", !blocked, onClick = {
                                    val browser = RemoteFolderBrowser(this@DeviceSyncFragment, id)
                                    browser.show()
                                }))
                                add(SyncPairCommand("Remove pairing", tint = MaterialTheme.colorScheme.error, onClick = {
                                    confirmDeviceRemoval(id, title)
                                }))
                                // The Bluetooth device choice appears only in Bluetooth mode and
                                // only for pairings that are not blocked.
                                if (!blocked && SyncTransport.mode(requireContext()) == SyncTransport.Mode.BLUETOOTH) {
                                    add(SyncPairCommand("Choose Bluetooth device", onClick = {
                                        safely {
                                            chooseBluetoothPeer("Bluetooth device for $title") { address ->
                                                SyncTransport.bindBluetooth(requireContext(), id, address)
                                                SyncPairing.refresh(requireContext(), true)
                                                render()
                                            }
                                        }
                                    }))
                                }
                            },
                            style,
                        )
                    },
                ) {
                    SyncExpandableFolderList(items = folderItems.value, style = style, accent = primary)
                }
            }
            card.tag = "sync.devices.card:$id"
            // The card is registered under the peer id, with the row passed in as well.
            folderReorder?.add(card, id, reorderHandle(m), row)
            m.column.addView(card, LinearLayout.LayoutParams(-1, -2))
        }
        // The pairing panel shows only below the device limit. At the limit, a capacity notice
        // replaces it.
        if (devices.size < deviceLimit) {
            val waiting = SyncPairIdentity.waitingForJoin(
                copied = cfg.optJSONObject("pairInvite")?.optBoolean("copied") == true,
                used = cfg.optJSONObject("pairInvite")?.optBoolean("used") == true,
                confirmed = cfg.optJSONObject("pairPending")?.optBoolean("confirmed") == true
            )
            pairingPanel(
                menu = m,
                status = cfg,
                waiting = waiting
            )
        } else {
            info(m, SyncDeviceCapacity.fullMessage(deviceLimit))
        }
        // Progress and indicators are applied right away, because the new views start out blank.
        updateFolderProgress(SyncActivity.current)
        updateIndicators()
    }
    /**
     * Acts on SyncDeviceCapacity's decision: PAIR toggles the pairing panel, UPGRADE opens the Pro
     * sheet, FULL only re-renders.
     */
    private fun addDevice(devices: List<JSONObject>) {
        val fragment = this@DeviceSyncFragment
        val deviceLimit = SyncLimits.currentDeviceLimit()
        when (SyncDeviceCapacity.addAction(devices.size, deviceLimit)) {
            SyncDeviceCapacity.AddAction.PAIR -> {
                // Opening the panel also asks for a scroll to it after layout. Closing it stops
                // NFC.
                fragment.showPairActions = !fragment.showPairActions
                fragment.revealPairingOnLayout = fragment.showPairActions
                if (!fragment.showPairActions) fragment.nfc?.stop()
                fragment.render()
            }
            SyncDeviceCapacity.AddAction.UPGRADE -> fragment.pro()
            SyncDeviceCapacity.AddAction.FULL -> fragment.render()
        }
    }
    @Composable
    private fun PairedDevicesHeading(
        devices: List<JSONObject>,
        deviceLimit: Int,
        label: TextStyle,
        command: TextStyle,
        onHeadingAction: () -> Unit,
    ) {
        SyncPairedDevicesHeading(
            devices.size,
            deviceLimit,
            label,
            command,
            label,
            { addDevice(devices) },
            onHeadingAction,
        )
    }
    @Composable
    private fun PeerSwitch(
        name: String?,
        enabled: Boolean,
        updating: MutableState<Boolean>,
        locked: Boolean,
        peer: String?,
    ) {
        // The switch is disabled while a change is saving or the pairing is locked. Both marks are
        // cleared when the change completes.
        SyncPeerSwitch(
            name!!,
            enabled,
            !updating.value && !locked,
        ) { checked ->
            updating.value = true
            // Rendering after the result shows the stored state, or the error, even if the switch
            // was toggled optimistically.
            DeviceSync.setPeerEnabled(requireContext(), peer!!, checked) { error ->
                updating.value = false
                if (isAdded) {
                    if (error != null) requireContext().showMessage(error)
                    render()
                }
            }
        }
    }
    private fun renamePeer(peer: String, name: String?) {
        renameDevice(peer, name!!)
    }
    /** Derives the code both devices show to confirm the pairing; the decoded key is wiped afterwards. */
    private fun verificationCode(device: JSONObject, status: JSONObject): String? =
        runCatching {
            // Any decode or lookup failure makes runCatching return null instead of a code.
            val key = SyncStore.decode(device.getString("key"))
            try {
                SyncEncryptionIdentity.verificationCode(
                    key!!,
                    status.getString("pushDeviceId"),
                    device.getString("deviceId"),
                )
            } finally {
                // The decoded key bytes are zeroed even when building the code fails.
                key!!.fill(0)
            }
        }.getOrNull()
    @Composable
    private fun ConnectionVerification(style: TextStyle, color: Color, code: Lazy<String?>) {
        SyncConnectionVerification(
            code.value,
            style.copy(color = color),
            Modifier.padding(horizontal = 12.dp),
        )
    }
    /**
     * Closes every method, clearing the selection, stopping NFC and resetting the consumed mark.
     */
    private fun showPairingMethods() {
        pairMethod = null
        stopPairingMethod(value = false)
        render()
    }
    private fun showPairingMethod(m: SyncPairingMethod) {
        pairMethod = m
        // Only a non-NFC choice stops a running NFC session.
        if (m != SyncPairingMethod.NFC) stopPairingMethod(value = false)

        render()
    }
    /**
     * value true also clears the method. The consumed mark is reset unless the NFC method stays
     * selected.
     */
    private fun stopPairingMethod(value: Boolean = true) {
        if (value) pairMethod = null
        nfc?.stop()
        if (pairMethod != SyncPairingMethod.NFC) viewModel.clearPairedDeviceEvents()
    }
    /** What the pairing panel's actions change: the code typed or made up, and the QR and NFC runs. */
    private inner class PairingModel {
        /**
         * Code typed or generated in the panel. applyPairingCode connects it trimmed.
         */
        private var pairCode = ""
        fun clearPairedDeviceEvents() { nfcConsumed = false }
        /**
         * The QR flow selects its method and creates an invitation that includes Cloud, unlike the
         * code section.
         */
        fun startQrPairing(method: SyncPairingMethod) { pairMethod = method; createInvitation(true) }
        /**
         * A non-blank code is also shown as the current invitation, so the code section displays
         * it.
         */
        fun setPairCode(code: String) { pairCode = code; invitation = code.takeIf { it.isNotBlank() } }
        fun startPairedDeviceNfc() { nfcConsumed = false }
        /** A code read over NFC is connected as an invitation, as a typed one is. */
        fun applyPendingQrPairing() = applyPairingCode()
        fun applyPairingCode() = connectInvitation(pairCode.trim())
    }
    private val viewModel = PairingModel()
    /**
     * Asking for availability creates the NFC controller if it does not exist yet.
     */
    private fun nfcAvailable() = nfcController().let { it.supported && it.enabled }
    private fun nfcBusy() = nfc?.active == true
    /** The pairing panel of the devices page. */
    private class GallerySyncPairingState(
        val showActions: Boolean, val availableMethods: List<SyncPairingMethod>, val method: SyncPairingMethod?,
        val nfcSession: SyncNfcPairing?, val waiting: Boolean, val pendingPairing: JSONObject?, val pairRequested: Boolean,
        val codeStyle: TextStyle, val actionStyle: TextStyle, val secondaryColor: Color,
    )
    private class GallerySyncDeviceSyncState(
        val unsupportedText: String, val showAdd: Boolean, val showHeading: Boolean, val pairing: GallerySyncPairingState,
        val onPairingMethod: () -> Unit, val onSelectPairingMethod: (SyncPairingMethod) -> Unit, val onStartQrPairing: () -> Unit,
        val onRandomPairingCode: () -> Unit, val onShareNfc: () -> Unit, val onJoinNfc: () -> Unit, val onCancelPairing: () -> Unit,
        val onCodeEdited: (String) -> Unit, val onPairCode: () -> Unit,
    )
    /**
     * Only state.pairing is read here; its fields are passed positionally as the panel's request,
     * confirmation, waiting and NFC arguments.
     */
    @Composable
    private fun GallerySyncDeviceSyncScreen(devices: List<JSONObject>, deviceLimit: Int, state: GallerySyncDeviceSyncState, secondaryColor: Color) {
        val pairing = state.pairing
        pairingPanelContent(
            pairing.availableMethods.map { it to (it.label to it.label) }, pairing.pendingPairing, pairing.pairRequested,
            secondaryColor, pairing.waiting, pairing.nfcSession, pairing.codeStyle, pairing.actionStyle,
        )
    }
    /**
     * Builds the pairing panel from the config. A pending request or an existing request adds its
     * notice, and NFC is wired only while that method is open.
     */
    private fun pairingPanel(menu: GroupedMenuUi, status: JSONObject, waiting: Boolean) {
        val pending = status.optJSONObject("pairPending")?.takeUnless { it.optBoolean("confirmed") }
        val requested = status.optJSONObject("pairRequest") != null
        // The controller exists only while the NFC method is open, so other methods never create
        // one.
        val pairing =
            if (
                showPairActions &&
                pairMethod == SyncPairingMethod.NFC
            ) {
                nfcController()
            } else {
                null
            }
        val secondary =
            Color(
                MaterialColors.getColor(
                    menu.column,
                    android.R.attr.textColorSecondary,
                ),
            )
        // Both method flags are passed as true.
        val methods = SyncPairingMethod.available(true, true)
        val content =
            pairControlHost { style, action ->
                GallerySyncDeviceSyncScreen(
                    devices = emptyList(),
                    deviceLimit = 1,
                    state =
                        GallerySyncDeviceSyncState(
                            unsupportedText = getString(R.string.sync_unavailable),
                            showAdd = false,
                            showHeading = false,
                            pairing =
                                GallerySyncPairingState(
                                    showActions = showPairActions,
                                    availableMethods = methods,
                                    method = pairMethod,
                                    nfcSession = pairing,
                                    waiting = waiting,
                                    pendingPairing = pending,
                                    pairRequested = requested,
                                    codeStyle = style,
                                    actionStyle = action,
                                    secondaryColor = secondary,
                                ),
                            onPairingMethod = { showPairingMethods() },
                            onSelectPairingMethod = { selected ->
                                showPairingMethod(selected)
                            },
                            onStartQrPairing = {
                                stopPairingMethod(value = false)
                                viewModel.startQrPairing(method = SyncPairingMethod.QR)
                                render()
                            },
                            onRandomPairingCode = {
                                stopPairingMethod(value = false)
                                viewModel.setPairCode(SyncQrPairing.randomCode())
                            },
                            onShareNfc = { nfcController().invite() },
                            onJoinNfc = {
                                if (nfcAvailable() && !nfcBusy()) {
                                    // Reception restarts with the consumed mark reset. A pending
                                    // code is connected if the controller is active after
                                    // receive().
                                    viewModel.startPairedDeviceNfc()
                                    val controller = nfcController()
                                    lifecycleScope.launch {
                                        val joined =
                                            if (controller.run { receive(); active }) {
                                                runCatching { viewModel.applyPendingQrPairing() }.isSuccess
                                            } else {
                                                false
                                            }
                                        // If reading or connecting fails, the NFC method closes
                                        // and the panel is redrawn without scrolling.
                                        if (!joined) {
                                            stopPairingMethod()
                                            revealPairingOnLayout = false
                                            render()
                                        }
                                    }
                                }
                            },
                            onCancelPairing = {
                                stopPairingMethod()
                                render()
                            },
                            onCodeEdited = { text -> viewModel.setPairCode(text) },
                            onPairCode = { viewModel.applyPairingCode() },
                        ),
                    secondaryColor = secondary,
                )
            }
        menu.column.addView(
            content,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        // The scroll waits for layout plus one post so the panel has its final height.
        if (revealPairingOnLayout) {
            content.doOnLayout {
                content.post {
                    scrollPairingIntoView(content, menu)
                }
            }
        }
        // NFC starts after the frame is posted and only if the conditions still hold then.
        if (pairing != null) {
            handler.post {
                if (
                    isAdded &&
                    isResumed &&
                    pairMethod == SyncPairingMethod.NFC &&
                    showPairActions &&
                    !nfcConsumed
                ) {
                    pairing.receive()
                }
            }
        }
    }
    private fun scrollPairingIntoView(content: View, menu: GroupedMenuUi) {
        if (!revealPairingOnLayout) return
        // Skips if another layout is pending; the height is not final yet.
        if (!content.isLaidOut || content.isLayoutRequested) return
        revealPairingOnLayout = false
        // The margin is added above and below the panel so it does not sit flush with the screen
        // edge.
        val margin = resources.getDimensionPixelSize(R.dimen.menu_pairing_top_margin)
        content.requestRectangleOnScreen(
            Rect(0, -margin, 0, content.height + margin),
            false,
        )
    }
    // Pairing panel content: method picker, pending-request notice and the code, QR and NFC controls.
    @Composable
    private fun pairingPanelContent(
        methods: List<Pair<SyncPairingMethod, Pair<String, String>>>,
        pairingRequest: JSONObject?,
        showConfirmation: Boolean,
        accent: Color,
        invitationShared: Boolean,
        pairing: SyncNfcPairing?,
        style: TextStyle,
        actionStyle: TextStyle,
    ) {
        // Selection falls back to CODE when no method is set. Switching is blocked while an
        // invitation is being created.
        SyncPairingPanel(
            methods = methods.map { it.first },
            selected = pairMethod ?: SyncPairingMethod.CODE,
            visible = showPairActions,
            busy = invitationCreating,
            onSelect = { next ->
                if (!invitationCreating && pairMethod != next) {
                    // A switch stops NFC, resets the consumed mark and drops the current code, so
                    // the new method starts clean.
                    nfc?.stop()
                    nfcConsumed = false
                    invitation = null
                    pairMethod = next
                    render()
                }
            },
            heading = { label ->
                SettingsSectionHeading(
                    label,
                    actionStyle.copy(fontSize = 12.sp),
                )
            },
            beforeActions = {
                val findText: String? = when {
                    // A pending request wins over the confirmation prompt. Tapping either clears
                    // shownPairing so showPairingStep opens the dialog again.
                    pairingRequest != null -> "${pairingRequest.optString("name", "Device")} wants to connect"
                    showConfirmation -> "Show confirmation code"
                    else -> null
                }
                if (findText != null) {
                    SettingsActionRow(
                        title = findText,
                        detail = if (pairingRequest != null) "Compare codes and accept" else "Compare with the original phone",
                        titleStyle = style.copy(fontSize = 16.sp),
                        detailStyle = style.copy(
                            color = accent,
                            fontSize = 12.sp
                        ),
                        chevronColor = style.color,
                        dividerColor = accent.copy(alpha = 0.12f),
                        onClick = {
                            shownPairing = null
                            showPairingStep(DeviceSync.config(requireContext()))
                        },
                    )
                } else if (showPairActions || invitationShared) {
                    // With an invitation shared, the notice shows the wait. Otherwise it invites
                    // creating or scanning one.
                    SyncPairingInvitationNotice(
                        text = if (invitationShared) {
                            "Invitation shared · waiting for the other device (10-minute limit)"
                        } else {
                            "Create or scan an invitation to add a device"
                        },
                        style = style,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    )
                }
            },
            code = {
                ManualPairingControls(style)
            },
            qr = { active ->
                QrPairingControls(style, active)
            },
            nfc = {
                if (pairing != null) {
                    SyncNfcPairingActions(
                        nfcMessage,
                        pairing.supported,
                        style,
                        style.copy(fontSize = 16.sp),
                        {
                            gate {
                                nfcConsumed = false
                                pairing.invite()
                            }
                        },
                        pairing::settings,
                    )
                }
            },
            keepQrInvitationVisible = invitation != null,
        )
    }
    @Composable
    private fun ManualPairingControls(style: TextStyle) {
        val currentInvitation = invitation
        val creating = invitationCreating
        // The create button stays disabled while a code is being created. Creating here leaves
        // Cloud out.
        SyncPairingCodeSection(
            if (creating) "Creating code…" else "Create code",
            style,
            style,
            creating,
            !creating,
            { safely { createInvitation() } },
            { safely { showManualEntryDialog() } },
            true,
        ) {
            ManualPairingControls(
                code = currentInvitation,
                style = style,
            )
        }
    }
    @Composable
    private fun ManualPairingControls(code: String?, style: TextStyle) {
        code?.let {
            // The code is both copied and shared, and either path first calls SyncPairing.copied.
            SyncManualInvitation(it, "Valid for 10 minutes. Copy this private invitation to the other device.", style, remember(this, it) {{ safely { copyPairingCode(it) } }}, remember(this, it) {{
                safely {
                    SyncPairing.copied(requireContext(), it)
                    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, it)
                    }, "Share pairing code"))
                }
            }})
        }
    }
    @Composable
    private fun QrPairingControls(style: TextStyle, showActions: Boolean) {
        val qrCode = invitation
        // Shows, scans or reads a QR invitation. Show creates an invitation with Cloud included,
        // and every action is disabled while one is being created.
        SyncPairingQrSection(
            showLabel = if (invitationCreating) "Creating QR code…" else "Show QR code", imageLabel = "Choose image", textStyle = style, actionStyle = style, canShow = !invitationCreating,
            onShow = remember(this) {{ safely { createInvitation(true) } }}, onScan = remember(this) {{ safely { openQrScanner() } }},
            onChooseImage = remember(this) {{ safely { galleryQrPicker.launch("image/*") } }}, onEnterCode = remember(this) {{ safely { showManualEntryDialog() } }},
            canScan = !invitationCreating, filled = true,
            showActions = showActions, showIcon = { PairingIcon(R.drawable.ic_qr_code) }, scanIcon = { PairingIcon(R.drawable.ic_qr_code_scanner) },
            imageIcon = { PairingIcon(R.drawable.ic_photo_library) },
        ) {
            // The QR bitmap is 600 px and rebuilt only when the code changes. A null bitmap leaves
            // the image empty and makes sharing do nothing.
            qrCode?.let { value ->
                val mainQr = remember(value) { QrCodeUtils.generateQrBitmap(value, 600) }
                SyncQrInvitation(
                    mainQr?.asImageBitmap(),
                    getString(R.string.qr_pair_expiry),
                    style,
                    remember(this, mainQr, value) { {
                        // The closing action clears the code and re-renders, hiding the QR.
                        safely { mainQr?.let { SyncPairing.copied(requireContext(), value); QrCodeUtils.shareQrCode(requireContext(), it, value) } }
                    }},
                    remember(this, value) {{ safely { copyPairingCode(value) } }},
                    remember(this) {{ invitation = null; render() }},
                )
            }
        }
    }
    @Composable
    private fun PairingIcon(iconRes: Int) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
    }
    /**
     * Marks the code as copied, puts it on the clipboard flagged sensitive from Android 13, and
     * confirms with a message.
     */
    private fun copyPairingCode(code: String) {
        SyncPairing.copied(requireContext(), code)
        val clip = ClipData.newPlainText("Private obvoTo invitation", code)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            clip.description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
        }
        requireContext().getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
        requireContext().showMessage("Pairing code copied to clipboard")
    }
    /**
     * handlePickerResult decides from the picking fields what the chosen path is for.
     */
    private fun pickFolder() = picker.launch(Intent(requireContext(), DuplicateFolderPickerActivity::class.java))
    /**
     * Requests from unconfirmed pairings are ignored.
     */
    private fun pendingFolderRequests(cfg: JSONObject) =
        SyncPeers.views(cfg).filter(::confirmed).flatMap(SyncFolderRequests::pending)
    private fun showFolderRequest(cfg: JSONObject) {
        // Skipped while a request's destination is being picked, so its dialog does not reopen
        // over the picker.
        if (incomingFolder != null) return
        val pending = pendingFolderRequests(cfg)
        // Forgets keys whose requests are gone, so the set only holds requests still pending.
        shownFolderRevisions.retainAll(pending.map { it.folderReviewKey() }.toSet())
        val shown = shownFolderRequest
        // With a dialog open, the pending entry latestIn matches to the shown key decides: a
        // different key reopens the dialog for that entry, the same key keeps it, and no match
        // closes it.
        if (folderRequestDialog?.isShowing == true && shown != null) {
            val current = shown.latestIn(pending, JSONObject::folderReviewKey)
            if (current != null) {
                if (current.folderReviewKey() != shown) openFolderRequest(cfg, current)
                return
            }
            folderRequestDialog?.dismiss()
            folderRequestDialog = null
            shownFolderRequest = null
        }
        // No pending requests means nothing to show.
        val request = pending.firstOrNull() ?: run { shownFolderRequest = null; return }
        // Each request key opens automatically once. After a dismissal it waits for the pending
        // card to be tapped.
        if (request.folderReviewKey() !in shownFolderRevisions) openFolderRequest(cfg, request)
    }
    private fun openFolderRequest(cfg: JSONObject, request: JSONObject) {
        val pair = request.getString("pair")
        val key = request.folderReviewKey()
        // Recording the key before showing stops the next render from opening the same request
        // again.
        shownFolderRevisions += key
        shownFolderRequest = key
        folderRequestDialog?.dismiss()
        // Accepting stores the request on the incoming* fields with its consent version as the
        // mode, then opens the picker for its destination.
        folderRequestDialog = SyncFolderRequestDialog.show(
            requireContext(),
            SyncPeers.view(cfg, pair).getJSONObject("peer").optString("name", "Paired device"),
            request,
        ) { name ->
            incomingPeer = pair
            incomingFolder = request.getString("id")
            incomingFolderName = name
            incomingMode = SyncFolderRequests.consentVersion(request)
            pickFolder()
        }
    }
    /**
     * Describes each folder and its destination on two lines. Example: path /x whose remote entry
     * has a blank path and name Photos gives "/x\n↓ Photos".
     */
    private fun folderSummary(cfg: JSONObject): String {
        val folders = SyncFolders.list(cfg)
        if (folders.isEmpty()) return "No folders added"
        val remote = cfg.optJSONArray("remoteFolders") ?: JSONArray()
        fun destination(folder: SyncFolders.Folder): CharSequence {
            val item = (0 until remote.length()).map { remote.getJSONObject(it) }
                .firstOrNull { it.optString("id") == folder.remoteId }
            // A blank remote path falls back to its name. With no remote entry, a blank remoteId
            // reads as not selected; otherwise it waits for the peer.
            val name = item?.optString("path")?.ifBlank { item.optString("name") }?.toString()
                ?: if (folder.remoteId.isBlank()) "Destination not selected"
                else "Waiting for the paired device to report its folder"
            return "${folder.path}\n↓ $name"
        }
        return folders.joinToString("\n\n", transform = ::destination)
    }
    @Throws(IOException::class, JSONException::class)
    private fun pairs(m: GroupedMenuUi, cfg: JSONObject) {
        // Only confirmed pairings get folder sections.
        val peers = SyncPeers.views(cfg).filter(::confirmed)
        lateinit var reorder: InlineFolderReorder
        if (peers.isNotEmpty()) {
            // Pending folder requests are listed first. Tapping a card reads the latest config and
            // opens the current revision.
            pendingFolderRequests(cfg).forEach { request ->
                val pair = request.getString("pair")
                val peerName = SyncPeers.view(cfg, pair).getJSONObject("peer").optString("name", "Paired device")
                val row = pairControlHost { style, _ ->
                    SyncPendingFolderRequestCard(
                        peerName,
                        request.optString("name", "Folder"),
                        request.optString("mode"),
                        SyncFolderRequests.isEdit(request),
                        {
                            val latestCfg = DeviceSync.config(requireContext())
                            request.folderReviewKey()
                                .latestIn(pendingFolderRequests(latestCfg), JSONObject::folderReviewKey)
                                ?.let { openFolderRequest(latestCfg, it) }
                        },
                        {
                            Icon(
                                painterResource(R.drawable.ic_system_file_picker),
                                null,
                                Modifier.size(24.dp),
                                style.color,
                            )
                        },
                    )
                }
                m.column.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = m.dp(8) })
            }
            // Reorder ids have the form "peerId/folderId".
            reorder = InlineFolderReorder(m.scroll, m.column,
                { ids -> gate { peers.forEach { peer ->
                    val peerId = SyncPeers.selected(peer)
                    // Each peer stores only the ids with its own prefix, with the prefix removed.
                    DeviceSync.reorderFolders(requireContext(), peerId,
                        ids.filter { it.startsWith("$peerId/") }.map { it.substringAfter('/') })
                }; render() } },
                { render() }, reorderHandles, reorderState, "Pairs", { it.substringBefore('/') })
                .also { folderReorder = it }
        }
        // With no confirmed pairing, the page shows an empty state whose action opens the Devices
        // page with the pairing panel.
        if (peers.isEmpty()) {
            m.column.addView(
                pairControlHost { style, _ ->
                    SyncFoldersEmptyState(
                        "Pair a device to add folders.",
                        style,
                        { page = SyncPage.DEVICES; showPairActions = true; render() },
                        Modifier.padding(bottom = 8.dp),
                        Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        0.dp,
                        56.dp,
                        style.copy(fontSize = 16.sp),
                        true,
                    )
                },
                LinearLayout.LayoutParams(-1, -2),
            )
            return
        }
        // All peers share one reorder helper, and folder ids are prefixed with their peer.
        peers.forEach { folders(m, it, reorder) }
    }
    private fun addPeerCategories(menu: GroupedMenuUi, peerId: String, configuration: JSONObject) {
        // Starts from the stored enabled state of every category and updates it after each saved
        // toggle.
        val enabled = mutableStateOf(
            SyncCategories.categories.associate { it.key to SyncCategories.enabled(configuration, it.key) }
        )
        val expanded = mutableStateOf(false)
        val view = pairControlHost { style, _ ->
            PeerCategoryList(enabled, expanded, menu, peerId, style)
        }
        menu.column.addView(view, LinearLayout.LayoutParams(-1, -2))
    }
    private fun addPeerCategories(peer: GroupedMenuUi, remote: PeerRemoteState, remoteUnavailable: Boolean) {
        val name = remote.peer.name
        // Categories and the saving flag are Compose state, so a toggle redraws without a full
        // render.
        var categories by mutableStateOf(remote.categories)
        var saving by mutableStateOf(false)

        peer.column.addView(
            pairControlHost { style, _ ->
                SyncContentCategoryStrip(
                    categories,
                    saving,
                    style.copy(fontSize = 12.sp),
                    { id, enabled ->
                        if (!saving) {
                            saving = true
                            // Filled inside the edit block with the folders that can still run
                            // after the change, and read by the completion callback.
                            var nextShared = emptySet<String>()
                            SyncControlEdits.submit(peer.context, { error ->
                                saving = false
                                if (error == null) {
                                    categories = categories + (id to enabled)
                                    if (page == SyncPage.FOLDERS && view != null) {
                                        // Re-evaluate which of this peer's folders can still run.
                                        folderRunControls
                                            .filter { it.target.peer == name }
                                            .forEach { control ->
                                                val folder = control.target.folder
                                                // A folder control runs only if its folder is still
                                                // shared. The device-wide control needs at least one
                                                // shared folder.
                                                control.canRun = if (folder != null) {
                                                    nextShared.contains(folder)
                                                } else {
                                                    nextShared.isNotEmpty()
                                                }
                                            }
                                        updateFolderProgress(SyncActivity.current)
                                    }
                                } else if (isAdded) {
                                    requireContext().showMessage(error)
                                }
                            }, false) {
                                // Saves the toggle on the peer named by remote.peer.name and
                                // records which folders stay runnable.
                                DeviceSync.store.updatePeer(name) { peerEntry ->
                                    SyncCategories.set(peerEntry, id, enabled)
                                    nextShared = SyncRunnableFolders.ids(peerEntry).toSet()
                                }
                                // A scheduling failure is logged as deferred and does not fail the
                                // edit.
                                runCatching {
                                    SyncSchedule.sync(peer.context)
                                }.onFailure {
                                    SyncDiagnostics.event("control.schedule_deferred", error = it)
                                }
                            }
                        }
                    }
                ) { _, _ -> }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
    }
    /** The content categories shared with one paired device; a toggle is stored in its pairing record. */
    @Composable
    private fun PeerCategoryList(
        enabled: MutableState<Map<String, Boolean>>,
        expanded: MutableState<Boolean>,
        menu: GroupedMenuUi,
        peerId: String,
        style: TextStyle,
    ) {
        // The saving flag is per composition and ignores taps until the edit completes.
        var saving by remember { mutableStateOf(false) }
        SyncContentCategoryStrip(enabled.value, saving, style.copy(fontSize = 12.sp), { id, on ->
            if (!saving) {
                saving = true
                SyncControlEdits.submit(menu.context, { error ->
                    saving = false
                    if (error == null) enabled.value = enabled.value + (id to on)
                    else if (isAdded) requireContext().showMessage(error)
                }, false) {
                    // The category is written on the pairing record for peerId.
                    DeviceSync.store.updatePeer(peerId) { SyncCategories.set(it, id, on) }
                }
            }
        }) { _, _ -> }
    }
    /** A paired device as the remote side reports it, with its shared content categories. */
    private data class PeerRemoteState(val peer: Peer, val categories: Map<String, Boolean>) {
        data class Peer(val name: String)
    }
    private fun addPeerPreference(
        menu: GroupedMenuUi,
        preference: SyncPeerPreference,
        peerName: String,
        checked: Boolean,
        save: (Boolean, (String?) -> Unit) -> Unit
    ) {
        // The value being saved, or null when idle. The card shows it optimistically until save
        // answers.
        var saveEnabledValue by mutableStateOf<Boolean?>(null)
        val progressView = ImageView(menu.context).apply {
            setImageResource(android.R.drawable.ic_popup_sync)
            imageTintList = ColorStateList.valueOf(
                MaterialColors.getColor(menu.column, android.R.attr.textColorSecondary)
            )
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        menu.column.addView(
            pairControlHost { style, _ ->
                val saveChecked = saveEnabledValue ?: checked
                val idle = saveEnabledValue == null

                SyncPeerPreferenceCard(
                    preference,
                    peerName,
                    saveChecked,
                    style,
                    { newChecked ->
                        if (saveEnabledValue == null && newChecked != checked) {
                            // Ignores taps while a save is running or when the value matches the
                            // stored one.
                            saveEnabledValue = newChecked
                            save(newChecked) { error ->
                                saveEnabledValue = null
                                if (isAdded) {
                                    error?.let { requireContext().showMessage(it) }
                                    render()
                                }
                            }
                        }
                    },
                    idle
                ) {
                    AndroidView(factory = { progressView }, modifier = Modifier.size(24.dp))
                }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
    }
    /**
     * Wraps a view in a full-width FrameLayout so Compose can host it.
     */
    private fun pairVisibilityHost(view: View): FrameLayout =
        FrameLayout(requireContext()).apply {
            addView(view, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }
    @Composable
    private fun PairedFolderView(view: View) {
        AndroidView(factory = { view }, modifier = Modifier.fillMaxWidth())
    }
    /**
     * Builds one device section on the Folders page: a toggle heading, then when expanded the
     * categories, preferences, one card per folder pair and the run and add buttons.
     */
    @Throws(IOException::class)
    private fun folders(m: GroupedMenuUi, cfg: JSONObject, reorder: InlineFolderReorder) {
        val peer = cfg.optJSONObject("peer")
        val selected = SyncPeers.selected(cfg)
        val current = SyncActivity.current
        // Expansion depends on the running sync too, which is why updateFolderProgress rebuilds
        // when the active pair changes.
        val expanded = syncFolderDeviceExpanded(selected, expandedPairDevices, current.peerId, current.active)
        val heading = object : FrameLayout(requireContext()) {}
        heading.tag = "sync.pairs.device:$selected"
        heading.setPadding(0, m.dp(16), 0, m.dp(8))
        heading.isFocusable = true
        heading.contentDescription = "${peer?.optString("name", "Paired device")} \u00b7 " +
            "${if (expanded) "Collapse" else "Expand"} folder pairs"
        // remove returns false when the id was absent, so one tap toggles the id in or out.
        heading.setOnClickListener {
            if (!expandedPairDevices.remove(selected)) {
                expandedPairDevices.add(selected)
            }
            render()
        }
        val icon = deviceIcon(m, peer?.optString("platform", "unknown") ?: "unknown")
        val folderCount = SyncFolders.list(cfg).size
        val title = getString(
            R.string.sync_device_profile_heading,
            (peer?.optString("name", "Paired device") ?: "") + SyncDeviceRoles.suffix(cfg, false),
            SyncProfileIdentity.label(false, peer?.optBoolean("workProfile") == true),
        )
        val count = resources.getQuantityString(R.plurals.sync_paired_folder_count, folderCount, folderCount)
        val identity = deviceIdentity(
            title,
            count,
            peer?.optBoolean("secureFolder") == true,
            peer?.optBoolean("devApp") == true,
        )
        val titleView = TextView(requireContext())
        val header = ComposeView(heading.context)
        header.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        header.setContent { FolderDeviceHeading(expanded, titleView, icon, identity) }
        heading.addView(header, FrameLayout.LayoutParams(-1, -2))
        m.column.addView(heading)
        if (!expanded) {
            return
        }
        val folderList = SyncFolders.list(cfg)
        val remoteFolders = cfg.optJSONArray("remoteFolders") ?: JSONArray()
        val peerName = peer?.optString("name", "this device") ?: "this device"
        // Categories come first, then the enabled and when-app-opens switches for this peer.
        addPeerCategories(m, selected, cfg)
        addPeerPreference(m, SyncPeerPreference.ENABLED, peerName, SyncPeerControl.enabled(cfg)) { enabled, done ->
            DeviceSync.setPeerEnabled(requireContext(), selected, enabled, done)
        }
        addPeerPreference(
            m,
            SyncPeerPreference.WHEN_APP_OPENS,
            peerName,
            SyncSchedule.whenAppOpens(cfg),
        ) { enabled, done ->
            SyncSchedule.setPeerWhenAppOpens(requireContext(), selected, enabled, done)
        }
        if (folderList.isEmpty()) {
            info(m, "Add a folder to choose what to sync with this device.")
        } else {
            for (folder in folderList) {
                // Looks up the destination the peer reported for this folder's remoteId.
                val remote = (0 until remoteFolders.length())
                    .asSequence()
                    .mapNotNull { remoteFolders.optJSONObject(it) }
                    .firstOrNull { it.optString("id") == folder.remoteId }
                // Finds the folder request for this folder and peer; when the folder has a
                // remoteId, the request must carry that id too.
                val requests = cfg.optJSONObject("folderRequests")
                val order = if (requests != null) {
                    requests.keys()
                        .asSequence()
                        .map { requests.getJSONObject(it) }
                        .firstOrNull { request ->
                            request.optString("destination") == folder.id &&
                                request.optString("pair") == selected &&
                                (folder.remoteId.isBlank() || request.optString("id") == folder.remoteId)
                        }
                } else {
                    null
                }
                // Reported path first, then the requested source path, then the reported name.
                val source = remote?.optString("path")?.takeIf { it.isNotBlank() }
                    ?: order?.optString("sourcePath")?.takeIf { it.isNotBlank() }
                    ?: remote?.optString("name")?.takeIf { it.isNotBlank() }
                    ?: "Waiting for the paired device to report its folder"
                val row = FrameLayout(m.context)
                // The tag uses the same "peer/folder" key the reorder helper saves.
                row.tag = "sync.folder.pair:$selected/${folder.id}"
                row.isFocusable = true
                m.column.addView(
                    row,
                    LinearLayout.LayoutParams(-1, -2).apply {
                        topMargin = m.dp(8)
                        bottomMargin = m.dp(8)
                    },
                )
                // Decides which endpoint is local and which is the source from the folder's mode
                // and received flags.
                val endpoints = SyncFolderEndpoints.savedFolder(folder.mode, folder.received, folder.modeKnown)
                val key = "$selected/${folder.id}"
                val more = ImageButton(requireContext())
                more.setImageResource(R.drawable.ic_more)
                more.contentDescription = "Options for ${folder.name}"
                more.background = null
                more.imageTintList = ColorStateList.valueOf(
                    MaterialColors.getColor(m.column, android.R.attr.textColorPrimary),
                )
                more.setOnClickListener {
                    // Only one folder's actions are open at a time. Tapping the open one closes
                    // it.
                    expandedFolderActions = if (expandedFolderActions == key) null else key
                }
                val sourceFiles = SyncFileRow(requireContext(), true)
                val destinationFiles = SyncFileRow(requireContext(), true)
                // Both calls get the paired device's path. folderEndpoint swaps in folder.path for
                // the local endpoint.
                val sourceView = folderEndpoint(peer, folder, source, m, selected, more, endpoints.source, sourceFiles)
                val destinationView =
                    folderEndpoint(peer, folder, source, m, selected, more, endpoints.destination, destinationFiles)
                reorder.add(row, key, reorderHandle(m))
                // Each endpoint gets a file row, updated by updateFolderProgress when a trace
                // touches that side.
                fileRows.add(FileRow(selected, folder.id, endpoints.source.local, sourceFiles))
                fileRows.add(FileRow(selected, folder.id, endpoints.destination.local, destinationFiles))
                val offer = cfg.optJSONObject("folderOffers")?.optJSONObject(folder.id)
                // The folder may run only when it is among this peer's runnable folders.
                val runControl = folderRunControl(
                    selected,
                    folder.id,
                    folder.name,
                    SyncRunnableFolders.ids(cfg).contains(folder.id),
                ) { runFolder(selected, folder) }
                // A resend appears according to the received flag and the status of the folder's
                // offer.
                val resend = syncFolderResendCommand(folder.received, offer?.optString("status")) {
                    gate { resendFolder(selected, folder) }
                }
                val controls: @Composable (TextStyle, TextStyle) -> Unit = { modeStyle, commandStyle ->
                    SyncPairControls(
                        endpoints.modeLabel,
                        folder.name,
                        folder.enabled,
                        true,
                        runControl.command.value,
                        { enabled -> gate { setFolderEnabled(selected, folder, enabled) } },
                        modeStyle,
                        commandStyle,
                        resend,
                    ) {}
                }
                val acceptedDestination = syncFolderHasAcceptedDestination(
                    folder.remoteId,
                    offer?.optString("acceptanceNoticeVersion") ?: "",
                )
                // A pending edit needs a matching request, and its fields decide whether it is
                // still open.
                val pendingEdit = order != null && syncFolderHasPendingEdit(
                    folder.id,
                    folder.remoteId,
                    order.optString("id"),
                    order.optString("destination"),
                    order.optString("status"),
                )
                val cloudName = peer?.optString("name", "Cloud") ?: "Cloud"
                val pairNotes = syncFolderPairNotes(
                    offer?.optString("status"),
                    folder.received,
                    acceptedDestination,
                    pendingEdit,
                    cloudName,
                    SyncFolderCloud.pending(cfg, folder.id),
                )
                // A repeated receiving-folder name adds a note suggesting the path from
                // SyncReceivingFolder.
                val suggestion = SyncReceivingFolder.suggestion(folder)
                val notes = pairNotes + listOfNotNull(
                    if (suggestion != null) {
                        "Repeated receiving-folder name. Open Edit to review ${suggestion.path}."
                    } else {
                        null
                    },
                )
                val progress = createFolderProgress(selected, folder.id)
                val notesText = TextView(m.context)
                notesText.textSize = 12f
                // Wrappers let the shared card place the file rows and progress view as Compose
                // content.
                val sourceFilesHost = pairVisibilityHost(sourceFiles)
                val destinationFilesHost = pairVisibilityHost(destinationFiles)
                val progressHost = pairVisibilityHost(progress)
                row.addView(
                    pairControlHost { modeStyle, commandStyle ->
                        SyncPairedFolderCard(
                            { PairedFolderView(sourceView) },
                            { PairedFolderView(destinationView) },
                            { controls(modeStyle, commandStyle) },
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                            sourceFile = { PairedFolderView(sourceFilesHost) },
                            targetFile = { PairedFolderView(destinationFilesHost) },
                            notes = {
                                val color = Color(notesText.currentTextColor)
                                val family = FontFamily(notesText.typeface)
                                val density = LocalDensity.current
                                val fontSize = with(density) { notesText.textSize.toSp() }
                                SyncFolderPairNotes(
                                    notes,
                                    TextStyle(color = color, fontSize = fontSize, fontFamily = family),
                                    6.dp,
                                )
                            },
                            progress = { PairedFolderView(progressHost) },
                            actions = { FolderPairActions(key, commandStyle, selected, folder) },
                        )
                    },
                    FrameLayout.LayoutParams(-1, -2),
                )
            }
        }
        // The first pass updates the folder cards. The second, further down, also covers the
        // run-all control registered after it.
        updateFolderProgress(SyncActivity.current)
        // Run all appears only for a confirmed pairing with folders. Its null folder makes it the
        // device-wide target.
        val runAll = if (confirmed(cfg) && folderList.isNotEmpty()) {
            folderRunControl(
                selected,
                null,
                peer?.optString("name", "this device") ?: "",
                SyncRunnableFolders.ids(cfg).isNotEmpty(),
            ) { runFolders(selected, folderList) }
        } else {
            null
        }
        // Adding a folder goes through gate, so nothing opens while the transport is changing.
        val addFolder = m.shortcutButton("+ " + getString(R.string.sync_add_folder_title)) {
            gate { showAddFolderChoices(selected) }
        }
        m.column.addView(
            pairControlHost { _, style ->
                val runButton: (@Composable () -> Unit)? = if (runAll == null) {
                    null
                } else {
                    { SyncPairCommandButton(runAll.command.value, style) }
                }
                SyncFolderActionRow(
                    Modifier.padding(top = 12.dp, bottom = 8.dp),
                    12.dp,
                    runButton,
                ) {
                    AndroidView(factory = { addFolder })
                }
            },
            LinearLayout.LayoutParams(-1, -2),
        )
        updateFolderProgress(SyncActivity.current)
        // Closing info line under the section.
        info(
            m,
            "Add as many separate folders as needed. Each maps to a folder chosen on the other phone. Overlapping parent/subfolders are kept out to avoid processing the same files twice.",
        )
    }
    /** Device header above the folder list: the device icon next to a full-width view,
     *  with the title styled after [nameTitle]. */
    @Composable
    private fun FolderDeviceHeading(
        configured: Boolean,
        nameTitle: TextView,
        topSeparator: ImageView,
        bottomSeparator: View,
    ) {

        // The header gets the expanded flag, the icon and identity views, and an indicator style
        // at 22sp in the title view's color and typeface.
        SyncFolderDeviceHeader(
            expanded = configured,
            artwork = {
                AndroidView(
                    factory = { topSeparator },
                    modifier = Modifier.size(40.dp, 44.dp),
                )
            },
            identity = {
                AndroidView(
                    factory = { bottomSeparator },
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            indicatorStyle = TextStyle(
                color = Color(nameTitle.currentTextColor),
                fontSize = 22.sp,
                fontFamily = FontFamily(nameTitle.typeface),
            )
        )
    }
    /** Builds the compose row for one endpoint of a synced folder: this phone or a paired
     *  device described by [peerInfo]. */
    private fun folderEndpoint(
        peerInfo: JSONObject?,
        folder: SyncFolders.Folder,
        peerPath: String,
        presentation: GroupedMenuUi,
        peer: String,
        hostButton: ImageButton,
        endpoint: SyncFolderEndpoints.Endpoint,
        iconSynced: SyncFileRow,
    ): View {
        // The endpoint destructures as local flag, Cloud flag, shared flag and role label, in that
        // order.
        val (isMe, cloud, shared, roleLabel) = endpoint
        val endpointName = if (isMe) DeviceSync.deviceName(requireContext())
        else peerInfo?.optString("name", "Paired device") ?: ""
        // This phone shows the folder's own path; a paired device shows the peer's path.
        val pathText = if (isMe) folder.path else peerPath
        // Local badges and profile come from this device. Remote ones come from the peer's JSON,
        // absent flags counting as false.
        val secure = if (isMe) SyncProfileIdentity.secureFolder()
        else peerInfo != null && peerInfo.optBoolean("secureFolder")
        val devApp = !isMe && peerInfo != null && peerInfo.optBoolean("devApp")
        val work = if (isMe) SyncProfileIdentity.workProfile(requireContext())
        else peerInfo != null && peerInfo.optBoolean("workProfile")
        val platform = if (isMe) "android" else peerInfo?.optString("platform", "unknown") ?: "unknown"
        val icon = deviceIcon(presentation, platform)
        val nameText = TextView(requireContext()).apply { textSize = 14f }
        val syncedText = TextView(requireContext()).apply { textSize = 12f }
        val badges = deviceBadges(secure, devApp)
        val meta = syncedText

        // Starts idle in the stored direction and is registered for live direction updates.
        val arrow = SyncDirectionView(requireContext()).apply { bind(shared, false) }
        directions.add(DirectionView(peer, folder.id, isMe, shared, arrow))

        // Only a cloud endpoint gets the host action.
        val host: (() -> Unit)? = if (cloud) {
            { gate { openCloudSheet(peer, folder) } }
        } else null

        return ComposeView(requireContext()).apply {
            tag = "sync.shared.identity"
            // The description gives accessibility services the role, device, path and Cloud state
            // in one phrase.
            contentDescription = syncFolderEndpointDescription(roleLabel, endpointName, pathText, cloud)
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                endpointContent(
                    nameText = nameText,
                    endpointName = endpointName,
                    shared = shared,
                    pathText = pathText,
                    badges = badges,
                    hostButton = hostButton,
                    arrow = arrow,
                    iconSynced = iconSynced,
                    icon = icon,
                    presentation = presentation,
                    cloud = cloud,
                    folder = folder,
                    host = host,
                    work = work,
                    meta = meta,
                )
            }
        }
    }
    /**
     * Composes one endpoint row: artwork with direction arrow, name and path, the role icon,
     * badges after the path, and the options button only for a shared endpoint.
     */
    @Composable
    private fun endpointContent(
        nameText: TextView,
        endpointName: String,
        shared: Boolean,
        pathText: String,
        badges: List<SyncIdentityBadge>,
        hostButton: ImageButton,
        arrow: SyncDirectionView,
        iconSynced: SyncFileRow,
        icon: ImageView,
        presentation: GroupedMenuUi,
        cloud: Boolean,
        folder: SyncFolders.Folder,
        host: (() -> Unit)?,
        work: Boolean,
        meta: TextView,
    ) {
        val density = LocalDensity.current
        // Both styles come from the same 14sp name view.
        val deviceTextStyle = endpointTextStyle(density, nameText)
        val deviceTextStyle1 = endpointTextStyle(density, nameText)
        // The host button is only shown for a shared endpoint.
        val trailing: (@Composable () -> Unit)? = if (shared) {
            {
                AndroidView(
                    factory = { hostButton },
                    modifier = Modifier.size(40.dp),
                )
            }
        } else null
        SyncFolderEndpointRow(
            endpointName,
            pathText,
            deviceTextStyle,
            deviceTextStyle1,
            { endpointRowContent(arrow, iconSynced, icon, presentation) },
            trailing,
            {
                // Cloud endpoints use the cloud icon in a fixed blue, and only they get the host
                // action.
                SyncFolderRoleIcon(
                    painterResource(if (cloud) R.drawable.ic_sync_cloud else R.drawable.ic_sync_node),
                    cloud,
                    endpointName,
                    folder.name,
                    deviceTextStyle,
                    if (cloud) Color(0xFF4285F4) else deviceTextStyle.color,
                    host,
                )
            },
            modifier = Modifier.padding(vertical = 5.dp),
            identityStart = 6.dp,
            badges = badges,
            badgesAfterPath = true,
            pathMaxLines = 2,
            identityDetails = { endpointDensityContent(work, meta, density) },
        )
    }
    /** Text style matching [view]'s color, typeface and size. */
    private fun endpointTextStyle(density: Density, view: TextView): TextStyle =
        TextStyle(
            color = Color(view.currentTextColor),
            fontSize = with(density) { view.textSize.toSp() },
            fontFamily = FontFamily(view.typeface),
        )
    /** Opens the cloud sheet for [folder]; the chosen draft goes on to the cloud editor. */
    private fun openCloudSheet(peer: String, folder: SyncFolders.Folder) {
        SyncFolderCloudSheet.show(requireContext(), peer, folder.id) { draft, toDevice ->
            safely { openCloudEditor(peer, draft, toDevice) }
        }
    }
    @Composable
    private fun endpointRowContent(endpoint: SyncDirectionView, rail: SyncFileRow, endpointIcon: ImageView, ui: GroupedMenuUi) {
        Box(modifier = Modifier.padding(end = 12.dp), contentAlignment = Alignment.TopStart) {
            // In compact artwork the icon shrinks to 19dp. folderEndpointPad sets its padding and
            // background.
            rail.EndpointArtwork { modifier, compact ->
                AndroidView(
                    factory = { endpointIcon },
                    modifier = modifier.size(if (compact) 19.dp else 40.dp, if (compact) 19.dp else 44.dp),
                    update = { icon -> folderEndpointPad(ui, compact, icon) },
                )
            }
        }
        AndroidView(factory = { endpoint }, modifier = Modifier.size(width = 28.dp, height = 32.dp))
    }
    private fun folderEndpointPad(ui: GroupedMenuUi, button: Boolean, icon: ImageView) {
        // Compact icons get 3dp padding and a surface-colored tint; full ones get 8dp and no tint.
        val padding = ui.dp(if (button) 3 else 8)
        icon.setPadding(padding, padding, padding, padding)
        icon.backgroundTintList = if (button) {
            ColorStateList.valueOf(
                MaterialColors.getColor(ui.column, app.iso.gk.R.attr.colorSurface),
            )
        } else {
            null
        }
    }
    @Composable
    private fun endpointDensityContent(view: Boolean, paddingView: TextView, density: Density) {
        // Only work-profile endpoints show the work profile label under their identity.
        if (view) {
            BasicText(text = SyncProfileIdentity.label(false, true).trim(), style = endpointTextStyle(density, paddingView))
        }
    }
    private fun runFolder(peerId: String, folder: SyncFolders.Folder) {
        startFolders(peerId, listOf(folder.id))
    }
    /**
     * Queues the folder request again and confirms; delivery waits for the paired device.
     */
    private fun resendFolder(peerId: String, folder: SyncFolders.Folder) {
        SyncFolderRequests.resend(requireContext(), peerId, folder.id)
        DuplicateScanCompletion.success(
            "Request queued again. It will be delivered when the other device is available.",
            "Folder request",
        )
    }
    private fun setFolderEnabled(peerId: String, folder: SyncFolders.Folder, enabled: Boolean) {
        DeviceSync.setFolderEnabled(requireContext(), peerId, folder.id, enabled)
        render()
    }
    @Composable
    private fun FolderPairActions(activeId: String, paddingView: TextStyle, peerId: String, folder: SyncFolders.Folder) {
        // Edit and remove show only for the folder whose options are open.
        val expanded = expandedFolderActions == activeId
        if (expanded) {
            SyncFolderPairActions(
                paddingView,
                { gate { editFolder(peerId, folder) } },
                { folderRemove(peerId, folder) },
            )
        }
    }
    private fun folderRemove(peerId: String, folder: SyncFolders.Folder) {
        removeFolder(peerId, folder.id)
    }
    /**
     * Only enabled folders run. An empty list stops in startFolders' check.
     */
    private fun runFolders(peerId: String, folders: List<SyncFolders.Folder>) {
        startFolders(peerId, folders.filter { it.enabled }.map { it.id })
    }
    /**
     * Stops automatic runs while a folder is being added, recording what ran so resumeFolderSetup
     * can restart it.
     */
    private fun pauseForFolderSetup() {
        // Only one pause is recorded at a time.
        if (folderSetupRun != null) return
        val activity = SyncActivity.current
        // Nothing is paused while a Quick Share transfer is running.
        if (activity.active && activity.quickShare) return
        val active = SyncRunTarget.active(activity.active, activity.peerId, activity.folderId)
        val queued = SyncRunQueue.inFlight().map { key ->
            SyncRunTarget(key.peerId, key.mappingId)
        }
        // When capture returns null, nothing is stored and sync is not stopped.
        val run = SyncFolderSetupRun.capture(active, queued) ?: return
        folderSetupRun = run
        DeviceSync.stop()
    }
    private fun resumeFolderSetup() {
        // Does nothing without a paused run or a live view scope.
        val paused = folderSetupRun ?: return
        val appContext = context?.applicationContext ?: return
        val scope = viewLifecycleOwnerLiveData.value?.lifecycleScope ?: return
        // Cleared before launching, so a second call does not resume the same run twice.
        folderSetupRun = null
        scope.launch {
            try {
                // Wait until no transfer or queued sync run is active before resuming the paused setup.
                awaitSyncFolderSetupIdle { DeviceSync.isTransferring || SyncRunQueue.active }
                withContext(Dispatchers.IO) {
                    resumeFolderSetupPush(appContext, paused, this@DeviceSyncFragment)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Resume errors are shown only while the fragment is attached.
                if (isAdded) showMessage(requireContext(), error.message ?: "Could not resume Sync")
            }
        }
    }
    internal fun closeFolderEditor() {
        // The editor cannot close while a save is running.
        if (savingFolderDraft) return
        folderDraft = null
        page = SyncPage.FOLDERS
        render()
        resumeFolderSetup()
    }
    /**
     * Pauses automatic runs and offers picking a folder or using the default one. A dismissal
     * without a choice resumes them.
     */
    private fun showAddFolderChoices(peerId: String) {
        pauseForFolderSetup()
        val dialog = BottomSheetDialog(requireContext())
        val ui = GroupedMenuUi(requireContext(), true)
        // True once a choice was made, so the dismiss listener does not resume setup that the
        // choice continues.
        var handled = false
        dialog.setOnDismissListener {
            if (!handled) resumeFolderSetup()
        }

        fun choose(action: () -> Unit) = gate {
            handled = true
            dialog.dismiss()
            // If the choice throws, setup resumes before the error reaches gate's dialog.
            try {
                action()
            } catch (error: Exception) {
                resumeFolderSetup()
                throw error
            }
        }

        ui.column.addView(
            pairControlHost { labelStyle, commandStyle ->
                SyncAddFolderPrompt(
                    title = getString(R.string.sync_add_folder_title),
                    pickLabel = getString(R.string.sync_pick_folder),
                    defaultLabel = getString(R.string.sync_use_default_folder),
                    onKeepRunning = remember(dialog) { dialog::dismiss },
                    onPickFolder = {
                        choose {
                            // The picker result will create a draft for this peer.
                            pickingSourcePeer = peerId
                            pickFolder()
                        }
                    },
                    onUseDefault = {
                        choose { addDefaultFolder(peerId) }
                    },
                    titleStyle = labelStyle.copy(fontSize = 22.sp),
                    commandStyle = commandStyle.copy(fontSize = 16.sp),
                    closeIcon = {
                        Icon(
                            painter = painterResource(R.drawable.ic_close),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = labelStyle.color,
                        )
                    }
                )
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        ui.showExpanded(dialog)
    }
    private fun addDefaultFolder(peerId: String) {
        // Without file access, the paused runs resume and nothing is created.
        if (!FileAccessPrompt.requireAccess(requireContext(), "creating the default sync folder")) {
            resumeFolderSetup()
            return
        }
        val path = ObvoToStorage.syncFolder().path
        newFolderDraft(peerId, path)
    }
    /**
     * Creates or reuses a draft on the IO dispatcher, then opens the editor when the Folders page
     * is still shown.
     */
    private fun newFolderDraft(peerId: String, path: String) {
        val appContext = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            val outcome = withContext(Dispatchers.IO) {
                runCatching {
                    val device = DeviceSync.store.readPeer(peerId)
                    val folder = SyncFolderDrafts.create(device, path)
                    // If a stored folder has the draft's id, that folder is edited as existing;
                    // otherwise the draft is new.
                    val saved = SyncFolders.list(device).firstOrNull { it.id == folder.id }
                    (saved ?: folder) to (saved == null)
                }
            }
            // Setup resumes when the page changed or the draft failed. A failure on the Folders
            // page still reaches safely below.
            if (page != SyncPage.FOLDERS || outcome.isFailure) resumeFolderSetup()
            if (page != SyncPage.FOLDERS) return@launch
            // The peer is passed so an overlap error's Clear works on this peer.
            safely(peerId) {
                val (folder, isNew) = outcome.getOrThrow()
                editFolder(peerId, folder, isNew)
            }
        }
    }
    private fun removeFolder(peerId: String, folderId: String) =
        showSharedDialog(requireActivity(), viewLifecycleOwner, "sync-folder-removal") {
            SyncFolderRemovalConfirmation(
                onConfirm = {
                    if (it()) gate {
                        // On failure, a message is shown and the error goes on to gate's dialog.
                        try {
                            DeviceSync.configureFolder(requireContext(), peerId, folderId) { SyncFolderRemoval.remove(it, folderId) }
                        } catch (error: Exception) {
                            if (view != null) showMessage(requireContext(), error.message ?: "Could not remove folder")
                            throw error
                        }
                        // Runs only after the folder was removed.
                        finishFolderWork()
                    }
                },
                onDismiss = { it() },
            )
        }
    /**
     * Leaves the editor, reports the removal, and restarts sync and pairing refresh so the paired
     * device learns about it.
     */
    private fun finishFolderWork() {
        expandedFolderActions = null
        folderDraft = null
        page = SyncPage.FOLDERS
        DuplicateScanCompletion.success("Folder pair removed. Files are retained; the paired device will update when connected.", "Folder pair removed")
        DeviceSync.start(requireContext())
        SyncPairing.refresh(requireContext(), true)
        render()
    }
    private fun editFolder(peerId: String, folder: SyncFolders.Folder, isNew: Boolean = false) {
        // A running folder cannot be edited; the check's message reaches safely.
        check(!DeviceSync.folderRunning(peerId, folder.id)) { "Turn off this folder’s active sync before editing it" }
        folderDraftCloud = null
        folderDraftNew = isNew
        methodExpanded = false
        editorActionsExpanded = false
        remoteFoldersExpanded = false
        // displayName mirrors the name, so the editor's saved-copy comparison matches an unchanged
        // draft.
        folderDraft = folder.copy(displayName = folder.name)
        folderDraftPeer = peerId
        page = SyncPage.FOLDER_EDITOR
        render()
    }
    /**
     * Opens the editor as a Cloud change proposal. cloudHere decides which device is proposed as
     * Cloud.
     */
    private fun openCloudEditor(peer: String, draft: SyncFolders.Folder, cloudHere: Boolean) {
        check(!DeviceSync.folderRunning(peer, draft.id)) { "Stop this folder's sync before changing Cloud" }
        folderDraftCloud = cloudHere
        folderDraftNew = false
        methodExpanded = false
        editorActionsExpanded = false
        remoteFoldersExpanded = false
        folderDraft = draft
        folderDraftPeer = peer
        page = SyncPage.FOLDER_EDITOR
        render()
    }
    // Confirmation shown when a folder pair is removed; removal only happens if closing the prompt succeeds.
    @Composable
    private fun removeFolderConfirmation(fragment: DeviceSyncFragment, peer: String, id: String, close: () -> Boolean) =
        SyncFolderRemovalConfirmation(
            { if (close()) fragment.gate {
                // Removes the folder, then restarts sync and pairing refresh so the peer updates.
                DeviceSync.configureFolder(fragment.requireContext(), peer, id) { current -> SyncFolderRemoval.remove(current, id) }
                fragment.expandedFolderActions = null
                fragment.folderDraft = null
                fragment.page = SyncPage.FOLDERS
                DuplicateScanCompletion.success("Folder pair removed. Files are retained; the paired device will update when connected.", "Folder pair removed")
                DeviceSync.start(fragment.requireContext())
                SyncPairing.refresh(fragment.requireContext(), true)
                fragment.render()
            } },
            { close() })
    private fun folderEditor(m: GroupedMenuUi) {
        // Without a draft, the editor falls back to the Folders page.
        val draft = folderDraft ?: run { page = SyncPage.FOLDERS; render(); return }
        val peer = folderDraftPeer ?: return
        val view = SyncPeers.view(DeviceSync.config(requireContext()), peer)
        // Received folders and Cloud proposals are managed by the paired device.
        val managedByPeer = SyncFolderEditPolicy.managedByPeer(draft.received, folderDraftCloud != null)
        val transportLocked = managedByPeer || draft.tool.isNotBlank()
        val remoteFolders = view.optJSONArray("remoteFolders") ?: JSONArray()
        // Every remote folder becomes a destination choice. getString throws if an entry lacks id
        // or name.
        val destinations = (0 until remoteFolders.length()).map {
            val item = remoteFolders.getJSONObject(it); SyncDestinationChoice(item.getString("id"), item.getString("name"))
        }
        val offer = view.optJSONObject("folderOffers")?.optJSONObject(draft.id)
        val requested = offer?.optString("requestedDestination").orEmpty()
        // The stored remote id wins; otherwise the destination requested in the offer is shown.
        val selectedDestinationId = draft.remoteId.takeIf { it.isNotBlank() } ?: requested
        val selectedDestination = destinations.firstOrNull { it.id == selectedDestinationId }
        // A label without an accepted remote id is marked as awaiting acceptance.
        val destinationStatus = selectedDestination?.label?.let {
            if (draft.remoteId.isBlank()) "$it · awaiting acceptance" else it
        } ?: "Waiting for the paired device to report its folder"
        // Only existing, received, tool-less folders outside a Cloud change can move their
        // receiving folder.
        val choosingReceivingFolder = folderDraftCloud == null && draft.received && draft.tool.isBlank() && !folderDraftNew
        val receivingSuggestion = if (choosingReceivingFolder) SyncReceivingFolder.suggestion(draft) else null
        val reusablePath = if (choosingReceivingFolder)
            SyncFolders.list(view).firstOrNull { it.id == draft.id }?.path else null
        val remoteArrays = (0 until remoteFolders.length()).map { remoteFolders.getJSONObject(it) }
        val remoteEntry = remoteArrays.firstOrNull { it.optString("id") == draft.remoteId }
        // A remote entry without scheduleHours counts as 24.
        val remoteSchedule = remoteEntry?.optInt("scheduleHours", 24)
        val defaultSchedule = SyncSchedule.hours(requireContext())
        // Folders managed by the paired device follow its schedule; others keep their own.
        val schedule = (if (managedByPeer) remoteSchedule else draft.scheduleHours) ?: defaultSchedule
        val peerEntry = view.getJSONObject("peer")
        val cloudName = peerEntry.optString("name", "Cloud")
        val peerName = peerEntry.optString("name", "the Cloud device")
        // The switch exists only for existing received folders outside a Cloud change, and it is
        // what turns on the trust section.
        val receivingCloudSwitch = if (folderDraftCloud == null && draft.received && !folderDraftNew) MaterialSwitch(requireContext()) else null
        // The inherited route comes from the folder direction plus the optional Cloud default
        // transport, the view's default transport and the peer transport, which falls back to
        // WIFI.
        val folderRouteBefore = SyncConnectionRoute.preferred(
            null,
            !draft.received,
            peerEntry.optString("cloudDefaultTransport").takeIf { peerEntry.has("cloudDefaultTransport") },
            view.optString("defaultTransport").takeIf { view.has("defaultTransport") },
            peerEntry.optString("transport", "WIFI"))
        val existingRoute = folderDraftCloud == null && !folderDraftNew
        val existingRouteFolder = if (existingRoute) SyncFolders.list(view).firstOrNull { it.id == draft.id } else null
        // Run is allowed only for a stored, runnable folder while device sync is enabled.
        val running = existingRouteFolder != null && DeviceSync.enabled(requireContext()) &&
            SyncRunnableFolders.ids(view, listOf(draft.id)).isNotEmpty()
        val apiVersionView = TextView(requireContext()).apply { textSize = 16f }
        val permissionsView = TextView(requireContext()).apply { textSize = 12f }
        // FolderEditorPage passes these values to folderEditor by position: destinationStatus
        // becomes the destination label, transportLocked becomes remoteFailure, managedByPeer
        // locks the hours, receivingCloudSwitch enables trust, peerName names the trust dialog,
        // and cloudName names the policy notice.
        val host = pairControlHost { titleStyle, bodyStyle -> FolderEditorPage(
            menu = m, draft = draft, savedFolder = existingRouteFolder, running = running,
            existingRoute = existingRoute, peer = peer, peerEntry = peerEntry,
            destinationStatus = destinationStatus, selectedDestinationId = selectedDestinationId,
            destinations = destinations, transportLocked = transportLocked,
            choosingReceivingFolder = choosingReceivingFolder, reusablePath = reusablePath,
            receivingSuggestion = receivingSuggestion, defaultSchedule = defaultSchedule, schedule = schedule,
            managedByPeer = managedByPeer, view = view, receivingCloudSwitch = receivingCloudSwitch,
            peerName = peerName, cloudName = cloudName,
            titleView = apiVersionView, subtitleView = permissionsView, route = folderRouteBefore,
            titleStyle = titleStyle, bodyStyle = bodyStyle
        ) }
        m.column.addView(host, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    /** The folder pair editor page: [folderEditor]'s form for the draft that the editor page holds. */
    @Composable
    private fun FolderEditorPage(
        menu: GroupedMenuUi, draft: SyncFolders.Folder, savedFolder: SyncFolders.Folder?, running: Boolean,
        existingRoute: Boolean, peer: String, peerEntry: JSONObject, destinationStatus: String,
        selectedDestinationId: String, destinations: List<SyncDestinationChoice>, transportLocked: Boolean,
        choosingReceivingFolder: Boolean, reusablePath: String?, receivingSuggestion: File?, defaultSchedule: Int,
        schedule: Int, managedByPeer: Boolean, view: JSONObject, receivingCloudSwitch: MaterialSwitch?,
        peerName: String, cloudName: String, titleView: TextView, subtitleView: TextView, route: String,
        titleStyle: TextStyle, bodyStyle: TextStyle,
    ) = folderEditor(
        draft, savedFolder, running, existingRoute, peer, peerEntry, "", destinationStatus, destinations,
        transportLocked, choosingReceivingFolder, reusablePath.orEmpty(), receivingSuggestion, defaultSchedule,
        schedule, managedByPeer, view, receivingCloudSwitch, peerName, cloudName, titleView, subtitleView, route,
    )(menu)(titleStyle, bodyStyle)
    /** A sheet's composable body for a menu, keyed by the sheet's tag. */
    private fun composeSheet(
        tag: String,
        content: (GroupedMenuUi) -> @Composable (TextStyle, TextStyle) -> Unit,
    ): (GroupedMenuUi) -> @Composable (TextStyle, TextStyle) -> Unit = { ui ->
        @Composable { style, command -> key(tag) { content(ui)(style, command) } }
    }
    /**
     * Stores the trust, then copies the trust flag that was actually stored back into the draft.
     */
    private fun folderEditorUpdateTrust(fragment: DeviceSyncFragment, peer: String, trustedUpdate: SyncFolders.Folder, trusted: Boolean) =
        fragment.safely { DeviceSync.setFolderTrust(fragment.requireContext(), peer, trustedUpdate.id, trusted)
            val refreshed = SyncFolders.list(DeviceSync.store.readPeerUi(peer)).firstOrNull { it.id == trustedUpdate.id }
            fragment.folderDraft = fragment.folderDraft?.copy(trustedCloud = refreshed?.trustedCloud == true) }
    /**
     * Applies a schedule or option change. A change that needs a manual-instant decision opens the
     * confirmation; otherwise the editor re-renders when asked to.
     */
    private fun folderEditorUpdateSchedule(fragment: DeviceSyncFragment, cfg: JSONObject, draft: SyncFolders.Folder, rerender: Boolean = true) {
        val before = fragment.folderDraft ?: return
        fragment.folderDraft = draft
        if (SyncScheduleRules.reviewManualInstant(SyncSchedule.effective(cfg, before), SyncOptionsJson.effective(cfg, before).instant, SyncSchedule.effective(cfg, draft), SyncOptionsJson.effective(cfg, draft).instant)) fragment.confirmManualInstant(cfg) else if (rerender) fragment.render() }
    /** Folder pair editor: name, paths, schedule, connection and Cloud trust. */
    private fun folderEditor(
        folder: SyncFolders.Folder, saved: SyncFolders.Folder?, connected: Boolean, existing: Boolean,
        peerId: String, peer: JSONObject, role: String, routeLabel: String,
        remote: List<SyncDestinationChoice>, remoteFailure: Boolean, showReceivingFolder: Boolean,
        receivingFolder: String, suggestedFolder: File?, repeatHours: Int, selectedCycle: Int,
        deviceSchedule: Boolean, config: JSONObject, trustSwitch: MaterialSwitch?, fingerprint: String?,
        cloudPeerName: String, titleView: TextView, summaryView: TextView, route: String,
    ) = composeSheet("sync-folder-editor") { ui ->
        @Composable { style: TextStyle, commandStyle: TextStyle ->
            val density = LocalDensity.current
            val secondaryColor = Color(MaterialColors.getColor(ui.column, android.R.attr.textColorSecondary))
            // The live draft wins over the folder the editor was opened with.
            val current = folderDraft ?: folder
            // The name field keeps its own state per folder, so typing does not wait for a render.
            val nameState = remember(folder.id) { mutableStateOf(folder.name) }
            val titleText = remember(ui) { TextView(ui.context).apply { textSize = 22f } }
            val actionButton = remember(ui) { MaterialButton(ui.context).apply { textSize = 13f } }
            val textColor = Color(titleText.currentTextColor)
            val draft = folderDraft
            // Running is only offered once the draft matches the stored folder.
            val matchesSaved = draft != null && (saved?.copy(displayName = saved.name) == draft || saved == draft)
            val draftCloud = folderDraftCloud
            SyncFolderEditorLayout(
                actions = SyncFolderEditorActions(
                    onClose = this@DeviceSyncFragment::closeFolderEditor,
                    onSave = { gate { saveFolderDraft() } },
                    onOptions = { editorActionsExpanded = !editorActionsExpanded; render() },
                    onRun = if (existing) {{
                        // Run reads the stored folder again and refuses unsaved changes, using the
                        // same displayName comparison.
                        gate {
                            val stored = SyncFolders.list(SyncPeers.view(DeviceSync.config(requireContext()), peerId))
                                .firstOrNull { it.id == folder.id }
                                ?: error("This folder pair was removed")
                            if (stored.copy(displayName = stored.name) != folderDraft && stored != folderDraft) {
                                error("Save your changes before running sync")
                            }
                            startFolders(peerId, listOf(folder.id))
                        }
                    }} else null,
                    onRemove = if (editorActionsExpanded && existing) {{
                        editorActionsExpanded = false
                        MaterialAlertDialogBuilder(requireContext()).setMessage(
                            "Delete \"${folder.name}\"? " +
                                "Affected file index entries will be removed and all keys scheduled for this folder will be wiped.",
                        ).setPositiveButton("Delete") { _, _ -> gate { removeFolder(peerId, folder.id) } }
                            .setNegativeButton("Cancel", null).show()
                    }} else null,
                    runEnabled = connected && matchesSaved,
                    saving = savingFolderDraft,
                ),
                titleStyle = textStyleFor(density, titleText, textColor),
                actionStyle = textStyleFor(density, actionButton, commandStyle.color),
                closeIcon = { Icon(painterResource(app.iso.gk.R.drawable.ic_close), null, Modifier.size(24.dp), tint = textColor) },
                optionsIcon = { Icon(painterResource(app.iso.gk.R.drawable.ic_more), null, Modifier.size(24.dp), tint = textColor) },
                endpoints = SyncFolderEndpointsForm(
                    name = nameState.value,
                    nameEnabled = folderDraftCloud == null,
                    peerName = peer.optString("name", "Paired device"),
                    destinationHelp = role,
                    localPath = folder.path,
                    destination = routeLabel,
                    selectedId = current.remoteId,
                    choices = remote,
                    expanded = remoteFoldersExpanded,
                    onName = {
                        nameState.value = it
                        folderDraft = folderDraft?.copy(displayName = it)
                    },
                    onPick = { selected ->
                        folderDraft = folderDraft?.copy(remoteId = selected.id)
                        remoteFoldersExpanded = false
                        render()
                    },
                    onExpand = if (remoteFailure || folderDraftCloud != null) null else {{
                        // Expanding needs remote folders; without any, the message asks to open
                        // Sync on the paired device.
                        gate {
                            if (remote.isEmpty()) error("Open Sync on the paired device so its folders become available")
                            remoteFoldersExpanded = !remoteFoldersExpanded
                            render()
                        }
                    }},
                    receivingFolder = if (!showReceivingFolder) null else SyncReceivingFolderForm(
                        onPick = {
                            gate {
                                // Moving the receiving folder is refused during any transfer or
                                // queued run.
                                if (DeviceSync.isTransferring || SyncRunQueue.active) error("Stop sync before changing the receiving folder")
                                pickingReceivingFolder = true
                                pickFolder()
                            }
                        },
                        previousPath = receivingFolder,
                        suggestedPath = suggestedFolder?.path,
                        onUseSuggestion = {
                            if (suggestedFolder != null) {
                                folderDraft = folderDraft?.copy(path = suggestedFolder.path)
                                render()
                            }
                        },
                    ),
                ),
                schedule = SyncFolderScheduleForm(
                    included = current.enabled,
                    hours = current.scheduleHours,
                    defaultHours = repeatHours,
                    interval = selectedCycle,
                    inheritLabel = "Use device schedule",
                    enabled = true,
                    onEnable = if (folderDraftCloud != null) null else ({ checked: Boolean ->
                        folderDraft = folderDraft?.copy(enabled = checked)
                    }),
                    onChangeHours = if (deviceSchedule) null else ({ hours: Int? ->
                        folderDraft?.copy(scheduleHours = hours)?.let { folderEditorUpdateSchedule(this@DeviceSyncFragment, config, it) }
                    }),
                    enableNotice = "The folder’s current on/off state is retained during the Cloud change.",
                    scheduleNotice = if (deviceSchedule) "Schedule is controlled by the Cloud device." else null,
                ),
                textStyle = style,
                commandStyle = commandStyle,
                policy = {
                    folderEditorContent(
                        this@DeviceSyncFragment, cloudPeerName, folder, config, style, titleView,
                        secondaryColor, commandStyle, summaryView, density, remoteFailure,
                    )
                },
                connection = {
                    val shown = folderDraft ?: folder
                    SyncFolderConnectionField(
                        selection = shown.connection,
                        inherited = route,
                        titleStyle = commandStyle,
                        choiceStyle = style,
                        onSelect = { route -> folderDraft = folderDraft?.copy(connection = route) },
                        enabled = !remoteFailure && folderDraftCloud == null,
                        managedBy = if (shown.received) peer.optString(
                            "name",
                            "the Cloud device",
                        ) else null,
                    )
                },
                creatingFolder = !existing,
                bodyModifier = { Modifier.padding(horizontal = 24.dp) },
                bodySpacing = 16.dp,
                notice = if (draftCloud == null) null else SyncFolderEditorNote(
                    text = "Proposed Cloud: ${if (draftCloud) DeviceSync.deviceName(requireContext()) else peer.optString("name", "Paired device")}. The current file direction is preserved below. Review the sync method and deletion options. Save requests the other device's acceptance; Cancel leaves the existing Cloud and settings unchanged.",
                    style = style,
                    padding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
                ),
                trust = if (trustSwitch == null) null else SyncFolderEditorTrust(
                    checked = current.trustedCloud,
                    labelStyle = textStyleFor(density, trustSwitch, Color(trustSwitch.currentTextColor)),
                    onCheckedChange = { enabled ->
                        if (!enabled) folderEditorUpdateTrust(this@DeviceSyncFragment, peerId, folder, false)
                        else showSharedDialog(requireActivity(), viewLifecycleOwner, "sync-folder-trust") { close ->
                            SyncFolderTrustConfirmation(
                                peerName = fingerprint!!,
                                folderName = current.name,
                                onDismiss = { close() },
                                onTrust = {
                                    if (close() && folderDraftPeer == peerId && folderDraft?.id == folder.id) {
                                        // Trust is stored only if the dialog closed and the same
                                        // draft is still open.
                                        folderEditorUpdateTrust(this@DeviceSyncFragment, peerId, folder, true)
                                    }
                                },
                            )
                        }
                    },
                ),
                footer = listOf(SyncFolderEditorNote(
                    "Instant upload watches this folder while obvoTo is open. " +
                        "The selected deletion option controls whether removals go to Recycle Bin or are permanent.",
                    style,
                    PaddingValues(horizontal = 16.dp, vertical = 10.dp),
                )),
            )
        }
    }
    // Runs inside the control edit: saves the folder and stores the follow-up message and whether it can run now.
    private fun saveFolderDraftSubmit(
        saveController: Boolean,
        appContext: Context,
        peerId: String,
        draft: SyncFolders.Folder,
        result: Ref.ObjectRef<Pair<String, Boolean>?>
    ) {
        // The manual run state is read before saving, for the message chosen below.
        val manualRunActive = DeviceSync.isTransferring() || SyncRunQueue.active
        val savedFingerprint = Ref.BooleanRef()
        val savedFolder = Ref.BooleanRef()
        val controllerChanged = Ref.BooleanRef()
        // New folders are stored whole. Existing ones go through the callback, which fills
        // controllerChanged from its path-changed flag and savedFingerprint from its
        // enabled-changed flag.
        if (saveController) {
            DeviceSync.saveNewFolder(appContext, peerId, draft)
            savedFolder.element = true
        } else {
            // A moved receiving folder counts as a changed controller; a changed enabled flag is
            // re-applied below.
            DeviceSync.configureFolder(appContext, peerId, draft.id) { cfg ->
                saveFolderDraftCallback(controllerChanged, draft, peerId, savedFingerprint, Ref.BooleanRef(), cfg)
            }
        }
        // Set when the save reported a change to the enabled flag, which is then applied through
        // setFolderEnabled.
        if (savedFingerprint.element) {
            DeviceSync.setFolderEnabled(appContext, peerId, draft.id, draft.enabled)
        }
        val view = SyncPeers.view(DeviceSync.config(appContext), peerId)
        val runnable = SyncRunnableFolders.ids(view, listOf(draft.id)).isNotEmpty()
        // Messages in order: a moved receiving folder, then runnable, then a new folder during a
        // run, then why it cannot run.
        val message = when {
            controllerChanged.element -> "Receiving folder changed. Review and enable this pair when ready."
            runnable -> "Run sync for ${draft.name} now?"
            savedFolder.element && manualRunActive -> {
                val waitingForAccepted = view.optJSONObject("folderOffers")
                    ?.optJSONObject(draft.id)
                    ?.optBoolean("auto") == true
                if (waitingForAccepted) {
                    "Waiting for the other device to accept the changes. A queued run starts after the current sync finishes."
                } else {
                    SyncRunnableFolders.unavailableMessage(view, listOf(draft.id))
                }
            }

            else -> SyncRunnableFolders.unavailableMessage(view, listOf(draft.id))
        }
        // The completion callback reads this pair of message and whether the folder can run now.
        result.element = message to runnable
    }
    private fun saveFolderDraftResult(
        saveController: Boolean,
        appContext: Context,
        peerId: String,
        draft: SyncFolders.Folder,
        result: Ref.ObjectRef<Pair<String, Boolean>?>,
        error: String?
    ) {
        // Cleared first so the editor accepts input again whatever the outcome.
        savingFolderDraft = false
        // The outcome touches the UI only if the same draft is still open on the same peer.
        if (
            view != null &&
            page == SyncPage.FOLDER_EDITOR &&
            folderDraft?.id == draft.id &&
            folderDraftPeer == peerId
        ) {
            if (error != null) {
                showMessage(requireContext(), error)
            } else {
                val value = result.element
                // Success closes the editor, shows the saved dialog with the run option, and
                // resumes paused runs.
                if (value != null) {
                    folderDraft = null
                    folderDraftNew = false
                    page = SyncPage.FOLDERS
                    render()
                    showFolderSaved(value.first, value.second, peerId, draft.id)
                    resumeFolderSetup()
                }
            }
        }
        // New folders get a null id, so no folder offer is delivered for them.
        if (error == null) {
            refreshSavedFolder(appContext, peerId, draft.id.takeUnless { saveController })
        }
    }
    @Composable
    private fun folderEditorContent(
        fragment: DeviceSyncFragment,
        peer: String,
        folder: SyncFolders.Folder,
        cfg: JSONObject,
        heading: TextStyle,
        subtitle: TextView,
        metaColor: Color,
        meta: TextStyle,
        muted: TextView,
        density: Density,
        isNewFolder: Boolean
    ) {
        // Shows the sync method and options of the live draft, falling back to the folder passed
        // in.
        val draft = fragment.folderDraft ?: folder
        val effective = SyncOptionsJson.effective(cfg, draft)
        // valueOf throws for a mode name that SyncPlan.Mode does not define.
        val currentMode = SyncPlan.Mode.valueOf(draft.mode)
        // This flag comes from the caller's remoteFailure argument and adds the managed notice
        // when set.
        val notice = if (isNewFolder) {
            "Managed by $peer. This device can enable or disable its folder pair."
        } else {
            null
        }
        SyncFolderEditorPolicy(
            mode = currentMode,
            managedExplanation = notice,
            methodExpanded = fragment.methodExpanded,
            options = effective,
            inheritsOptions = draft.useDefaults,
            textStyle = heading,
            methodStyle = fragment.textStyleFor(density, subtitle, Color(subtitle.currentTextColor)),
            detailStyle = fragment.textStyleFor(density, muted, metaColor),
            headingStyle = meta.copy(fontSize = with(density) { muted.textSize.toSp() }),
            onMethodExpand = { fragment.methodExpanded = !fragment.methodExpanded; fragment.render() },
            onMethodSelect = { selected ->
                fragment.folderDraft = fragment.folderDraft?.copy(mode = selected)
                fragment.methodExpanded = false
                fragment.render()
            },
            onOptions = { updated ->
                val current = fragment.folderDraft
                if (current != null) {
                    // Option edits reuse the schedule check but skip the extra render.
                    fragment.folderEditorUpdateSchedule(fragment, cfg, current.copy(options = updated), false)
                }
            },
            onInheritOptions = { enabled ->
                val current = fragment.folderDraft
                if (current != null) {
                    // Toggling defaults stores the effective options along with the new flag.
                    fragment.folderEditorUpdateSchedule(
                        fragment,
                        cfg,
                        current.copy(options = effective, useDefaults = enabled)
                    )
                }
            },
            onDefaults = {
                SettingsOffCanvas.showSync(fragment.parentFragmentManager)
            }
        )
    }
    @Composable
    private fun confirmManualInstantContent(
        fragment: DeviceSyncFragment,
        cfg: JSONObject,
        close: () -> Boolean
    ) {
        // Keep re-renders with the draft unchanged. Turn off stores explicit options with instant
        // off.
        SyncManualInstantDialog(
            onKeep = { if (close()) fragment.render() },
            onTurnOff = {
                if (close()) {
                    val current = fragment.folderDraft
                    // Stores explicit options with instant off and defaults disabled; with
                    // no draft, the draft stays null.
                    fragment.folderDraft = current?.copy(
                        options = SyncOptionsJson.effective(cfg, current)
                            .copy(instant = false),
                        useDefaults = false
                    )
                    fragment.render()
                }
            }
        )
    }
    /**
     * Style from the view's size and typeface in the given color.
     */
    private fun textStyleFor(density: Density, view: TextView, color: Color): TextStyle =
        TextStyle(
            color = color,
            fontSize = with(density) { view.textSize.toSp() },
            fontFamily = FontFamily(view.typeface)
        )
    private fun confirmManualInstant(cfg: JSONObject) {
        showSharedDialog(requireActivity(), viewLifecycleOwner) { close ->
            confirmManualInstantContent(this, cfg, close)
        }
    }
    /**
     * Saves the draft. A Cloud proposal is sent with SyncFolderCloud.propose; otherwise the folder
     * is saved through SyncControlEdits unless a save is already running.
     */
    private fun saveFolderDraft() {
        val draft = folderDraft;
        val peerId = folderDraftPeer;
        val cloud = folderDraftCloud
        // A Cloud draft is proposed to the other device instead of being saved.
        if (draft != null && peerId != null && cloud != null) {
            SyncFolderCloud.propose(
                requireContext(),
                peerId,
                draft.id,
                cloud,
                draft
            ) { proposalError ->
                if (!isAdded) return@propose
                if (proposalError != null) {
                    showMessage(requireContext(), proposalError)
                } else {
                    folderDraftCloud = null
                    folderDraft = null
                    page = SyncPage.FOLDERS
                    render()
                    DuplicateScanCompletion.success(
                        "Waiting for the other device to accept the reviewed Cloud settings.",
                        "Cloud change requested"
                    )
                }
            }
            // The proposal path ends here either way.
            return
        }
        if (draft != null && peerId != null && !savingFolderDraft) {
            savingFolderDraft = true
            val appContext = requireContext().applicationContext
            // Whether the draft was new is captured now, because the callback runs later.
            val saveController = folderDraftNew
            // Filled by the submit block and read by the result callback.
            val result = Ref.ObjectRef<Pair<String, Boolean>?>()
            SyncControlEdits.submit(appContext, { error ->
                saveFolderDraftResult(saveController, appContext, peerId, draft, result, error)
            }, false) {
                saveFolderDraftSubmit(saveController, appContext, peerId, draft, result)
            }
        }
    }
    private fun refreshSavedFolder(ctx: Context, peerId: String, editedFolderId: String?) {
        // Restarts sync and scheduling after a save. A non-null result is only logged as deferred.
        app.iso.gk.sync.SyncControlEdits.submit(
            ctx,
            ::refreshDeferredCallback,
            false,
        ) {
            refreshSavedFolderAction(ctx, editedFolderId, peerId)
        }
    }
    /** Shows the confirmation after a folder edit was saved. */
    private fun showFolderSaved(
        message: String,
        canRun: Boolean,
        peerId: String,
        folderId: String,
    ) {
        // Shows the saved message. Run appears only when the folder can run now.
        showSharedDialog(requireActivity(), viewLifecycleOwner) { close ->
            showFolderSavedContent(
                message = message,
                canRun = canRun,
                fragment = this,
                peerId = peerId,
                folderId = folderId,
                close = close,
            )
        }
    }
    /**
     * Runs every runnable folder of a peer, leaving out runs already in flight, after checking
     * sync and file access.
     */
    private fun runDevice(peerId: String) {
        val cfg = app.iso.gk.sync.SyncPeers.view(app.iso.gk.sync.DeviceSync.config(requireContext()), peerId)
        val allRunnable = app.iso.gk.sync.SyncRunnableFolders.ids(cfg)
        val ids = app.iso.gk.sync.SyncRunnableFolders.ids(
            cfg,
            inFlight = app.iso.gk.sync.SyncRunQueue.inFlight(),
        )
        // No folder left: the message tells whether none can run or all already run.
        if (ids.isEmpty()) {
            DuplicateScanCompletion.success(
                if (allRunnable.isEmpty()) {
                    app.iso.gk.sync.SyncRunnableFolders.unavailableMessage(cfg)
                } else {
                    "Sync is already running for this device."
                },
                "Device sync",
            )
            return
        }
        // Throws when device sync is off; gate shows the message.
        check(app.iso.gk.sync.DeviceSync.enabled(requireContext())) { "Enable device sync first" }
        val prompt = FileAccessPrompt
        if (!prompt.requireAccess(requireContext(), "syncing your chosen folders")) return
        app.iso.gk.sync.SyncPush.request(requireContext(), peerId, ids) { result ->
            onRunDeviceResult(this@DeviceSyncFragment, result)
        }
    }
    /** Starts the given folder pairs once file access is granted. */
    private fun startFolders(peerId: String, ids: List<String>) {
        // File access is checked first, then the pairing, then that there are ids.
        val prompt = FileAccessPrompt
        if (!prompt.requireAccess(requireContext(), "syncing your chosen folders")) return
        check(confirmed(app.iso.gk.sync.SyncPeers.view(app.iso.gk.sync.DeviceSync.config(requireContext()), peerId))) {
            "Confirm device pairing first"
        }
        check(ids.isNotEmpty()) { "Enable a folder pair first" }
        app.iso.gk.sync.SyncPush.request(requireContext(), peerId, ids) { result ->
            onStartFoldersResult(this@DeviceSyncFragment, result)
        }
        // Switches to Folders so the new run's progress is visible.
        page = SyncPage.FOLDERS
        render()
    }
    @Composable
    private fun showFolderSavedContent(
        message: String,
        canRun: Boolean,
        fragment: DeviceSyncFragment,
        peerId: String,
        folderId: String,
        close: () -> Boolean,
    ) {
        // Run closes the dialog first, then starts the folder through gate.
        SyncFolderSavedDialog(
            message,
            { close() },
            if (canRun) {
                {
                    if (close()) {
                        fragment.gate { fragment.startFolders(peerId, listOf(folderId)) }
                    }
                }
            } else null,
        )
    }
    /**
     * Reports a run request. The exact already-running message is shown as progress, any other
     * message as an error, and null as queued.
     */
    private fun onStartFoldersResult(fragment: DeviceSyncFragment, result: String?) {
        if (!fragment.isAdded) return
        when {
            result == "This folder sync is already running. Its progress is shown below." ->
                DuplicateScanCompletion.success(
                    result,
                    "Sync in progress",
                )
            result != null -> fragment.safely { error(result) }
            else ->
                DuplicateScanCompletion.success(
                    "Waiting for the paired device",
                    "Sync queued",
                )
        }
    }
    /**
     * Builds the History page: file receipts loaded in the background plus run summaries from each
     * peer's config.
     */
    private fun history(m: GroupedMenuUi, cfg: JSONObject) {
        // Reload file receipts at most once a second and never while a load is running.
        if (!historyLoading && (historyLoadedAt == 0L || SystemClock.elapsedRealtime() - historyLoadedAt > 1_000L)) {
            historyLoading = true
            val app = requireContext().applicationContext
            val limit = historyLimit
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    historyFiles = withContext(Dispatchers.IO) { SyncFileHistory.recent(app, limit) }
                    historyError = null
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    AppDiagnostics.report("SyncHistory.read", e)
                    historyError = "Could not load file receipts. Sync run summaries are still available."
                } finally {
                    historyLoadedAt = SystemClock.elapsedRealtime()
                    historyLoading = false
                }
                if (isAdded && page == SyncPage.HISTORY) render()
            }
        }
        val df = DateFormat.getDateTimeInstance()
        // Runs from every peer are merged newest first by time.
        val runs = SyncPeers.views(cfg)
            .flatMap { p -> (p.optJSONArray("history") ?: JSONArray()).let { h -> (0 until h.length()).mapNotNull { i -> h.optJSONObject(i) } } }
            .sortedByDescending { it.optLong("time") }
            .map { r ->
                SyncHistoryRun(
                    "${r.optString("status")} · ${r.optString("folder")}",
                    "${r.optString("device")} · ${df.format(Date(r.optLong("time")))}\n" +
                        "${r.optInt("count")} changes completed · ${r.optString("detail")}"
                )
            }
        val files = historyFiles
        val limit = historyLimit
        // More can load while the list fills the limit. Example: 100 files with limit 100 allows
        // it; at 2,000 it stops.
        val canLoadMore = files.size >= limit && limit < 2_000
        val content = HistoryContent(files, syncHistoryRows(runs, files.size, canLoadMore, historyError))
        historyContent = content
        // An existing host only needs the new content state.
        if (pageHost != null) return
        // Plain TextViews supply the theme's text sizes, colors and typefaces for the Compose list.
        val title = TextView(m.context).apply { textSize = 16f }
        val caption = TextView(m.context).apply { textSize = 12f }
        val detail = TextView(m.context).apply { textSize = 14f }
        // Colors for the detail and section text, taken from theme attributes.
        val onSurface = Color(MaterialColors.getColor(title, android.R.attr.textColorSecondary))
        val onSurfaceVariant = Color(MaterialColors.getColor(title, app.iso.gk.R.attr.colorPrimary))
        val error = Color(MaterialColors.getColor(title, app.iso.gk.R.attr.colorSurfaceVariant))
        val owner = viewLifecycleOwner
        val host = ComposeView(m.context).apply {
            tag = "sync.history.list"
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                val content = historyContent
                val density = LocalDensity.current
                fun style(view: TextView) = TextStyle(
                    color = Color(view.currentTextColor),
                    fontSize = with(density) { view.textSize.toSp() },
                    fontFamily = FontFamily(view.typeface)
                )
                SyncFullPage(m, SyncPage.HISTORY) { bodyModifier, header ->
                    SyncHistoryList(
                        rows = content.rows,
                        modifier = bodyModifier,
                        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp),
                        titleStyle = style(title),
                        detailStyle = style(caption).copy(color = onSurface),
                        sectionStyle = style(caption).copy(color = onSurfaceVariant),
                        dividerColor = onSurface.copy(alpha = 0.12f),
                        receiptKey = { content.files[it].id },
                        older = {
                            if (!historyLoading) {
                                // Older raises the limit and clears the load time, so the next
                                // render reloads.
                                historyLimit = (historyLimit + 100).coerceAtMost(2_000)
                                historyLoadedAt = 0L
                                render()
                            }
                        },
                        header = header
                    ) {
                        historyItem(content, df, detail, error, density, m, owner, it)
                    }
                }
            }
        }
        showSyncPage(host)
    }
    /**
     * One entry of the sync history list: a receipt card for the file at [index],
     * with an undo control when a recycle touched a local file.
     */
    @Composable
    private fun historyItem(
        content: HistoryContent,
        format: DateFormat,
        view: TextView,
        color: Color,
        density: Density,
        ui: GroupedMenuUi,
        owner: LifecycleOwner,
        index: Int,
    ) {
        // Card shows the destination folder, the status and the time.
        val trace = content.files[index]
        SyncHistoryReceiptCard(
            "${File(trace.destinationPath).parent}\n${trace.status} · ${format.format(Date(trace.time))}",
            deviceRowTextStyle(density, view),
            color,
            { historyReceipt(trace, true) },
            { historyReceipt(trace, false) },
        ) {
            // Undo appears only for recycles that touched a local file.
            if (trace.operation.startsWith("RECYCLE") && (trace.sourceLocal || trace.destinationLocal)) {
                // The undo entry is keyed by the local side of the recycle.
                val path = if (trace.sourceLocal) trace.sourcePath else trace.destinationPath
                val undoKey = HistoryRecycleUndo.key(ui.context, path, trace.hash)
                // A blank key means nothing can be undone.
                if (!undoKey.isBlank()) {
                    // Keyed so the undo view is rebuilt for a new key.
                    key(undoKey) {
                        AndroidView(
                            factory = { context ->
                                val layout = LinearLayout(context)
                                HistoryRecycleUndo.bind(owner, layout, undoKey)
                                layout
                            },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
    }
    @Composable
    private fun historyReceipt(
        trace: SyncFileTrace,
        full: Boolean,
    ) {
        // The row is rebound on every recomposition with the given detail level.
        AndroidView(
            modifier = Modifier.fillMaxWidth(),
            factory = { SyncFileRow(requireContext()) },
            update = { it.bind(trace, full, true) },
        )
    }
    /**
     * Reads the prompt texts from assets. A missing key throws JSONException.
     */
    private fun loadSyncSetupPrompts(): List<SyncSetupPrompt> {
        val json = requireContext().assets.open("sync-agent-prompts.json")
            .bufferedReader()
            .use { it.readText() }
        val root = JSONObject(json)
        val prompts = listOf(
            SyncSetupPrompt("tailscale", "Connect Tailscale", root.getString("tailscale")),
            SyncSetupPrompt("adb", "Wireless debugging · optional", root.getString("adb")),
            SyncSetupPrompt("pairing", "Pair obvoTo & test", root.getString("pairing")),
        )
        val complete = prompts.joinToString("\n\n") { it.instructions }
        // A combined "all" prompt, the three joined by blank lines, comes first.
        return listOf(SyncSetupPrompt("all", "Complete setup", complete)) + prompts
    }
    private fun about(m: GroupedMenuUi) {
        val prompts = syncSetupPrompts
        val ctx = m.context
        val title = TextView(ctx).apply { textSize = 16f }
        val body = TextView(ctx).apply { textSize = 12f }
        val color = Color(MaterialColors.getColor(title, android.R.attr.textColorSecondary))
        // The About page goes over the native pages through showSyncPage; render() keeps it while
        // its tag matches.
        showSyncPage(pairControlHost { _, command ->
            aboutPage(m, title, body, color, prompts, command)
        }.apply { tag = "sync.about.page" })
    }
    @Composable
    private fun aboutPage(
        m: GroupedMenuUi,
        title: TextView,
        body: TextView,
        color: Color,
        prompts: List<SyncSetupPrompt>,
        style: TextStyle,
    ) {
        val density = LocalDensity.current
        SyncFullPage(m, SyncPage.ABOUT) { contentModifier, topBar ->
            SyncScrollingPage(
                modifier = contentModifier,
                contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp),
                header = topBar,
            ) {
                aboutLambda(title, body, color, style, this@DeviceSyncFragment, prompts, m, density)
            }
        }
    }
    /** Text style taking the font and size of [body], drawn in [color]. */
    private fun aboutStyle(density: Density, body: TextView, color: Color): TextStyle {
        val typeface = body.typeface
        return TextStyle(
            fontSize = with(density) { body.textSize.toSp() },
            color = color,
            fontFamily = FontFamily(typeface),
        )
    }
    /**
     * Row container whose Compose states drive feedback, online and checking displays without
     * rebuilding. details holds compact progress bars.
     */
    private class DeviceConnectionRow(context: Context) : FrameLayout(context) {
        val details = LinearLayout(context).apply {
            tag = "sync.device.details"
            orientation = LinearLayout.VERTICAL
        }
        val feedback = mutableStateOf<String?>(null)
        val connected = mutableStateOf(false)
        val checking = mutableStateOf(false)
    }
    /**
     * Direction view of one endpoint, with the stored sender used while idle.
     */
    private data class DirectionView(
        val peer: String,
        val folder: String,
        val local: Boolean,
        val sender: Boolean,
        val view: SyncDirectionView,
    )
    /**
     * File row of one endpoint side, matched against live traces.
     */
    private data class FileRow(val peer: String, val folder: String, val local: Boolean, val view: SyncFileRow)
    private data class FolderProgressViews(val progress: SharedSyncProgressView, val compact: Boolean)
    /**
     * Run control. canRun changes when shared categories change, and command is state so its
     * button recomposes.
     */
    private data class FolderRunControl(
        val target: SyncRunTarget,
        val name: String,
        var canRun: Boolean,
        val command: MutableState<SyncPairCommand>,
    )
    /**
     * Receipts and rows kept together so list keys and indices stay consistent.
     */
    private data class HistoryContent(val files: List<SyncFileTrace>, val rows: List<SyncHistoryRow>)
    @Composable
    private fun aboutLambda(
        view: TextView,
        view1: TextView,
        l: Color,
        style: TextStyle,
        fragment: DeviceSyncFragment,
        list: List<SyncSetupPrompt>,
        ui: GroupedMenuUi,
        density: Density,
    ) {
        run {
            val merged = aboutStyle(density, view, Color(view.currentTextColor))
            val merged2 = aboutStyle(density, view1, l)
            // Expansion and copy actions write back into the fragment's Compose state.
            SyncAboutContent(
                "1. Open obvoTo on both devices. Use the same Wi-Fi / hotspot, or connect both to your Tailscale network.\n\n2. Create an invitation on the first device. Copy it or show the QR code, then finish pairing within 10 minutes.\n\n3. Enter it on the other device and approve Connect. Compare the six-digit code on both devices and press Accept on the original device only if they match.\n\n4. The original device is labeled Cloud. In Pairs, find the paired device and add a folder. For a custom folder, the receiving device accepts the method and chooses a destination. The default obvoTo folder can map automatically.\n\n5. The Cloud device controls the sync method. Each folder's Run sync button runs that folder only. The bottom Run sync runs all enabled folder pairs for that device, one at a time. Stop cancels the remaining manual run.\n\n6. Enable device sync and the folder switches for automatic runs when the app opens. Instant upload watches enabled folders while the app is open. Keep both devices available and check History for completed, stopped, or failed runs.\n\nStart with disposable test files and Backup if you want an add-only test. Removals follow the selected method and receiver acceptance. Choose Move to Recycle Bin for recoverable removals, or Delete permanently to bypass it. Changing the connection type does not require pairing again.",
                merged,
                merged2,
                style,
                l.copy(alpha = .12f),
                fragment.expandedHelp,
                { fragment.expandedHelp = it },
                list,
                fragment.expandedPrompt,
                { fragment.expandedPrompt = it },
                {
                    // Copies a prompt's instructions under its title and confirms.
                    ui.context.getSystemService(ClipboardManager::class.java)
                        .setPrimaryClip(ClipData.newPlainText(it.title, it.instructions))
                    DuplicateScanCompletion.success("Setup instructions copied", "Copied")
                },
            )
        }
    }
}

/**
 * Runs inside the configure edit for an existing folder. It saves the draft, or with a new path
 * keeps the stored path and enabled state and relocates the receiving folder.
 */
private fun saveFolderDraftCallback(
    pathChanged: Ref.BooleanRef,
    folder: SyncFolders.Folder,
    peerId: String,
    enabledChanged: Ref.BooleanRef,
    needsAcceptance: Ref.BooleanRef,
    cfg: JSONObject,
) {
    // Look up the stored copy of this folder pair.
    val current = app.iso.gk.sync.SyncFolders.list(cfg).firstOrNull { it.id == folder.id }
        ?: error("This folder pair was removed")
    // Example: a stored path of /a and a draft path of /b mark the path as changed.
    pathChanged.element = current.path != folder.path
    // A path change is refused during a transfer or queued run.
    if (pathChanged.element) {
        check(!app.iso.gk.sync.DeviceSync.isTransferring() && !app.iso.gk.sync.SyncRunQueue.active) {
            "Stop sync before changing the receiving folder"
        }
        // Saves the other edits with the stored path and enabled state, then relocates to the new
        // path.
        app.iso.gk.sync.SyncFolderEdits.save(
            cfg,
            folder.copy(path = current.path, enabled = current.enabled),
        )
        app.iso.gk.sync.SyncReceivingFolder.relocate(cfg, folder.id, folder.path)
    }
    // A path change reports no enabled change and no acceptance needed.
    val result = if (pathChanged.element) {
        app.iso.gk.sync.SyncFolderEdits.Result(false, false)
    } else {
        app.iso.gk.sync.SyncFolderEdits.save(cfg, folder)
    }
    // Applies only when the edit needs acceptance and this folder is already queued.
    if (result.needsAcceptance &&
        app.iso.gk.sync.SyncRunQueue.inFlight()
            .contains(app.iso.gk.sync.SyncRunEligibility.Key(peerId, folder.id))
    ) {
        // The folder is already queued to run, so its pending offer is accepted automatically.
        cfg.optJSONObject("folderOffers")?.optJSONObject(folder.id)?.put("auto", true)
    }
    // The enabled and acceptance flags go back to the caller.
    enabledChanged.element = result.enabledChanged
    needsAcceptance.element = result.needsAcceptance
}

/**
 * A non-null result is logged as a deferred refresh.
 */
private fun refreshDeferredCallback(written: String?) {
    if (written != null) SyncDiagnostics.event("folder.refresh_deferred")
}

/**
 * With sync enabled, it starts sync and delivers the offer for an edited folder. Scheduling is
 * synced either way.
 */
private fun refreshSavedFolderAction(context: Context, sourceFolderId: String?, peerId: String) {
        if (DeviceSync.enabled(context)) {
            DeviceSync.start(context)
            if (sourceFolderId != null) {
                SyncPairing.deliverFolderOffer(context, peerId, sourceFolderId)
            }
        }
        SyncSchedule.sync(context)
}

/**
 * Reports a device run. null reads as queued; a message is shown under the Device sync title.
 */
private fun onRunDeviceResult(fragment: DeviceSyncFragment, result: String?) {
    if (!fragment.isAdded) return
    val title = if (result == null) "Sync queued" else "Device sync"
    val body = result ?: "Waiting for the paired device"
    DuplicateScanCompletion.success(
        body,
        title,
    )
}
