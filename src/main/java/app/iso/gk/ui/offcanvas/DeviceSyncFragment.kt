package app.iso.gk.ui.offcanvas

import android.Manifest
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.fragment.app.Fragment
import app.iso.gk.R
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncActivity
import app.iso.gk.sync.SyncFileTrace
import app.iso.gk.sync.SyncFolders
import app.iso.gk.sync.SyncLimits
import app.iso.gk.sync.SyncNfcPairing
import app.iso.gk.sync.SyncPairing
import app.iso.gk.ui.InlineFolderReorder
import app.obvoto.shared.controls.withSharedSecondaryActions
import app.obvoto.shared.screens.SyncAboutSection
import app.obvoto.shared.screens.SyncFolderSetupRun
import app.obvoto.shared.screens.SyncPage
import app.obvoto.shared.screens.SyncPairingMethod
import app.obvoto.shared.screens.SyncRequestReviewKey
import app.obvoto.shared.screens.SyncRunTarget
import app.obvoto.shared.screens.syncRunCommand
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.color.MaterialColors

class DeviceSyncFragment : Fragment() {
    companion object {
        const val TAG = "device-sync"
    }

    private var closePairApproval: (() -> Boolean)? = null
    private var cloudDialog: BottomSheetDialog? = null
    private var displayedDeviceLimit: Int? = null
    private var editorActionsExpanded = false
    private var folderDraftCloud: Boolean? = null
    private var folderDraftNew = false
    private var folderDraftPeer: String? = null
    private var folderReorder: InlineFolderReorder? = null
    private var folderRequestDialog: Dialog? = null
    private var folderSetupRun: SyncFolderSetupRun? = null
    private var historyError: String? = null
    private var historyLoadedAt = 0L
    private var historyLoading = false
    private var incomingFolder: String? = null
    private var incomingFolderName: String? = null
    private var incomingMode: String? = null
    private var incomingPeer: String? = null
    private var invitation: String? = null
    private var invitationCreating = false
    private var localConnectionRow: DeviceConnectionRow? = null
    private var menu: GroupedMenuUi? = null
    private var methodExpanded = false
    private var nativePageHost: ComposeView? = null
    private var nfc: SyncNfcPairing? = null
    private var nfcConsumed = false
    private var pageHost: ComposeView? = null
    private var pairingDialog: AlertDialog? = null
    private var pickingReceivingFolder = false
    private var pickingSourcePeer: String? = null
    private var proSubscription: AutoCloseable? = null
    private var remoteFoldersExpanded = false
    private var renderedActivePair : Pair<String, String>? = null
    private var revealPairingOnLayout = false
    private var showPairActions = false
    private var shownCloudChange: String? = null
    private var shownFolderRequest: SyncRequestReviewKey? = null
    private var shownPairing: String? = null
    private var transportChanging = false
    private var waitingForNoticePermission: Boolean? = null
    private val fileRows = mutableListOf<FileRow>()
    private var historyFiles: List<SyncFileTrace> = emptyList()
    private var historyLimit = 100
    private var nativePageTab by mutableStateOf(SyncPage.FOLDERS)
    private var nativePageHeader by mutableStateOf<(@Composable () -> Unit)?>(null)
    private var historyContent by mutableStateOf(HistoryContent(emptyList(), emptyList()))
    private var page = SyncPage.FOLDERS
    private var expandedHelp by mutableStateOf<SyncAboutSection?>(null)
    private var expandedPrompt by mutableStateOf<String?>(null)
    /**
     * Re-renders only while the devices page is showing and the device limit it last displayed no
     * longer matches the current limit. Other pages, or an unchanged limit, cost nothing.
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
    private val expandedPairDevices = mutableSetOf<String>()
    private val folderProgress = linkedMapOf<Pair<String, String>, FolderProgressViews>()
    private val folderRunControls = mutableListOf<FolderRunControl>()
    private val directions = mutableListOf<DirectionView>()
    private val peerConnectionRows = linkedMapOf<String, DeviceConnectionRow>()
    private val joiningMessage = mutableStateOf("")
    private val joiningProgress = mutableStateOf(false)
    private val shownFolderRevisions = mutableSetOf<SyncRequestReviewKey>()
    private var pairMethod: SyncPairingMethod = SyncPairingMethod.CODE
    /**
     * Launchers are registered as property initializers because registerForActivityResult must be
     * called before the fragment is created.
     */
    private val galleryQrPicker =
        registerForActivityResult(ActivityResultContracts.GetContent()) { onGalleryQrPicked(it) }
    private var nfcMessage by mutableStateOf("Waiting for Cloud")
    private val pairNoticePermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { onPairNoticePermission(it) }
    private val handler = Handler(Looper.getMainLooper())

    // Re-polls the indicators and the pairing state every 5 seconds while the fragment is added.
    private val refresh = object : Runnable {
        override fun run() {
            // Rescheduling happens only inside this check, so the loop ends once the fragment is
            // removed. Nothing further needs cancelling for a pass that has already run.
            if (isAdded) {
                updateIndicators()
                if (DeviceSync.enabled(requireContext())) {
                    SyncPairing.refresh(requireContext())
                }
                handler.postDelayed(this, 5_000L)
            }
        }
    }

    private val reorderHandles = mutableSetOf<String>()
    private val reorderState = InlineFolderReorder.State()

    // Bluetooth runtime permissions, requested together.
    private val bluetoothPermissions = arrayOf(
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.BLUETOOTH_SCAN
    )
    private val bluetoothPermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { onBluetoothPermission(it) }
    private val picker =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onPickerResult(it) }
    private val syncSetupPrompts by lazy { buildSyncSetupPrompts() }

    /**
     * Returns null when no sync is active; otherwise pairs peer with folder.
     */
    private fun activePair(state: SyncActivity.State):  Pair<String, String>? {
        return if (state.active) state.peerId to state.folderId else null
    }

    /**
     * Each direction view is stopped before the list drops its reference.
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
     * False when no folder run is active, including during a quick share, because the null target
     * fails the equality with true.
     */
    private fun running(
        state: SyncActivity.State,
        peer: String,
        folder: String
    ): Boolean = folderRunTarget(state)?.let { SyncRunTarget(peer, folder).includes(it) } == true

    /**
     * Every control built here is appended to folderRunControls. The run target passed in is a
     * snapshot taken at construction.
     */
    private fun folderRunControl(peer: String, folder: String, name: String, canRun: Boolean, run: () -> Unit): FolderRunControl {
        val target = SyncRunTarget(peer, folder)
        // Tapping a running folder stops the sync; otherwise the run goes through the gate.
        val constructed = syncRunCommand(
            target,
            name,
            canRun,
            folderRunTarget(SyncActivity.current)
        ) {
            // SyncActivity.current is read again at tap time, since the run state may have changed
            // after the command was built.
            if (running(SyncActivity.current, peer, folder)) {
                safely { DeviceSync.stop() }
            } else {
                gate { run() }
            }
        }
        // The command is held in Compose state, so replacing it later recomposes whatever reads
        // it.
        return FolderRunControl(target, name, canRun, mutableStateOf(constructed)).also(folderRunControls::add)
    }

    // Hosts shared pair commands in Compose, themed from the view system's Material attributes.
    private fun pairControlHost(content: @Composable (TextStyle, TextStyle) -> Unit): ComposeView {
        // These TextViews are never attached. They exist only to resolve theme colors, the text
        // color, the size and the typeface from the view system.
        val label = TextView(requireContext()).apply { textSize = 14f }
        // setTextSize takes sp, while textSize reads back px. At density 2 and font scale 1, 13sp
        // is stored as 26px.
        val secondaryLabel = TextView(requireContext()).apply { textSize = 13f }
        // The attribute is resolved against the theme of the label's context.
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
        return ComposeView(requireContext()).apply {
            tag = "sync.shared.commands"
            // The composition is disposed when the view leaves the window or is released from a
            // pooling container.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                // Density converts the label's px size back to sp. For example, 28px at density 2
                // gives 14.sp.
                val density = LocalDensity.current
                fun style(view: TextView, textColor: Color) = TextStyle(
                    color = textColor,
                    fontSize = with(density) { view.textSize.toSp() },
                    fontFamily = FontFamily(view.typeface),
                )
                MaterialTheme(colorScheme = scheme) {
                    // The primary style takes the label's default text color. The secondary style
                    // uses the theme's primary color instead.
                    content(style(label, Color(label.currentTextColor)), style(secondaryLabel, primary))
                }
            }
        }
    }
}
