package app.iso.gk.ui.offcanvas

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.Fragment
import app.iso.gk.sync.SyncFolders
import app.iso.gk.sync.SyncNfcPairing
import app.iso.gk.ui.InlineFolderReorder
import app.iso.gk.ui.custom.SwipeTabsLayout
import app.obvoto.shared.screens.SyncAboutSection
import app.obvoto.shared.screens.SyncFolderSetupRun
import app.obvoto.shared.screens.SyncPage
import app.obvoto.shared.screens.SyncPullToRefresh
import app.obvoto.shared.screens.SyncRequestReviewKey
import org.json.JSONArray
import org.json.JSONObject

class DeviceSyncFragment : Fragment() {
    internal var menu: GroupedMenuUi? = null
    private var pickingReceivingFolder = false
    private var folderDraftNew = false
    private var folderDraftPeer: String? = null
    private var pickingSourcePeer: String? = null
    private var folderDraftCloud: Boolean? = null
    private var folderSetupRun: SyncFolderSetupRun? = null
    private var proSubscription: AutoCloseable? = null
    private var displayedDeviceLimit: Int? = null
    internal var folderReorder: InlineFolderReorder? = null
    private var pageHost: ComposeView? = null
    private var nativePageHost: ComposeView? = null
    private var folderRequestDialog: Dialog? = null
    private var incomingFolder: String? = null
    private var incomingFolderName: String? = null
    private var incomingMode: String? = null
    private var incomingPeer: String? = null
    private var localConnectionRow: DeviceConnectionRow? = null
    private var shownFolderRequest: SyncRequestReviewKey? = null
    internal var shownPairing: String? = null

    private var page = SyncPage.FOLDERS

    private var nfc: SyncNfcPairing? = null

    private val fileRows = ArrayList<FileRow>()

    /** Live per-folder progress rows, keyed by folder. */
    private val folderProgress = HashMap<Pair<String, String>, FolderProgressViews>()

    /** Per-folder pause/resume controls. */
    private val folderRunControls = ArrayList<FolderRunControl>()

    /** Paired-device connection rows keyed by peer id. */
    private val peerConnectionRows = HashMap<String, DeviceConnectionRow>()

    /** Request revisions already shown as dialogs. */
    private val shownFolderRevisions = HashSet<SyncRequestReviewKey>()

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        saved: Bundle?
    ): View {
        pickingReceivingFolder = saved?.getBoolean("pickingReceivingFolder") == true
        pickingSourcePeer = saved?.getString("pickingSourcePeer")
        val restoredRunPeer = saved?.getString("folderSetupPeer")
        val restoredRunIds = saved?.getStringArrayList("folderSetupIds")
        // The setup run is restored only when both the peer and the folder id list were saved. If
        // either is missing, no run is resumed.
        folderSetupRun =
            if (restoredRunPeer != null && restoredRunIds != null) {
                SyncFolderSetupRun(restoredRunPeer, restoredRunIds)
            } else {
                null
            }
        // The cloud draft flag has three states. A missing key means null, which is why the flag
        // is saved only when it is non-null.
        folderDraftCloud =
            if (saved?.containsKey("draftCloud") == true) {
                saved.getBoolean("draftCloud")
            } else {
                null
            }
        folderDraftPeer = saved?.getString("draftPeer")
        folderDraftNew = saved?.getBoolean("draftNew") == true
        // The draft is stored as a one-element JSON array under "folders" so it goes through the
        // same SyncFolders parser. An empty array leaves the draft unchanged.
        saved?.getString("draftFolder")?.let {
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
        // Pairing and NFC launch arguments always open the Devices page, even after recreation,
        // because these are read from the arguments rather than the saved state.
        if (arguments?.getBoolean("pairing") == true) shown = SyncPage.DEVICES
        else if (arguments?.getString("nfcCode") != null) shown = SyncPage.DEVICES
        else if (section != null) {
            setExpandedHelp(section)
            shown = SyncPage.ABOUT
        } else {
            // A SETTINGS route or an unknown route is never shown directly. It falls back to the
            // current page, which starts as FOLDERS.
            shown = SyncPage.fromRoute(route)
                ?.takeIf { it != SyncPage.SETTINGS }
                ?: page
        }
        page = shown

        val ui = GroupedMenuUi(requireContext(), true)
        menu = ui

        val backdrop = FrameLayout(ui.context)
        // -1 is MATCH_PARENT, so the menu scroll fills the backdrop.
        backdrop.addView(ui.scroll, FrameLayout.LayoutParams(-1, -1))
        val previous = ComposeView(ui.context).apply {
            tag = "sync.native.viewport"
            // The composition is disposed when the view tree's lifecycle is destroyed, which
            // happens before onDestroyView drops the host reference.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                SyncFullPage(ui, nativePageTab) { body, header ->
                    val onRefresh = remember(this@DeviceSyncFragment, ui) {
                        suspend { refresh(ui) }
                    }
                    // The factory always returns the one backdrop, so the existing menu views are
                    // reused instead of being inflated again.
                    val pageFactory = remember(backdrop) {
                        { _: Context -> backdrop }
                    }
                    val pageUpdate = remember(this@DeviceSyncFragment, header) {
                        { _: FrameLayout -> setNativePageHeader(header) }
                    }
                    SyncPullToRefresh(
                        page = nativePageTab,
                        modifier = body,
                        onRefresh = onRefresh,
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
        val swipe = SwipeTabsLayout(requireContext())
        swipe.addView(previous, FrameLayout.LayoutParams(-1, -1))
        return swipe
    }

    override fun onDestroyView() {
        // This releases listeners and NFC before the views they update are cleared.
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
        // A null token removes every pending callback, so nothing posted earlier runs against the
        // cleared rows.
        handler.removeCallbacksAndMessages(null)
        dismissPairingDialog()
        folderRequestDialog?.dismiss()
        folderRequestDialog = null
        shownFolderRequest = null
        // Clearing the shown set lets a pending request dialog appear again on the next view.
        shownFolderRevisions.clear()
        shownPairing = null
        localConnectionRow = null
        peerConnectionRows.clear()
        pageHost = null
        nativePageHost = null
        setNativePageHeader(null)
        menu = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(out: Bundle) {
        // These keys must match the ones read in onCreateView.
        folderSetupRun?.let { run ->
            out.putString("folderSetupPeer", run.peer)
            out.putStringArrayList("folderSetupIds", ArrayList(run.folderIds))
        }
        out.putString("pickingSourcePeer", pickingSourcePeer)
        folderDraftCloud?.let { out.putBoolean("draftCloud", it) }
        out.putBoolean("pickingReceivingFolder", pickingReceivingFolder)
        out.putBoolean("draftNew", folderDraftNew)
        out.putString("draftPeer", folderDraftPeer)
        // The draft is written as a single-element "folders" array, which onCreateView reads back
        // with firstOrNull.
        folderDraft?.let { draft ->
            out.putString(
                "draftFolder",
                JSONObject()
                    .also { SyncFolders.write(it, listOf(draft)) }
                    .getJSONArray("folders")
                    .toString(),
            )
        }
        // The route string is read back through SyncPage.fromRoute.
        out.putString("page", page.route)
        out.putString("incomingMode", incomingMode)
        out.putString("incomingFolder", incomingFolder)
        out.putString("incomingFolderName", incomingFolderName)
        out.putString("incomingPeer", incomingPeer)
        super.onSaveInstanceState(out)
    }

    companion object
}
