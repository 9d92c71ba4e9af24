package app.iso.gk.ui.offcanvas

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import app.iso.gk.R
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncActivity
import app.iso.gk.sync.SyncFolderCloud
import app.iso.gk.sync.SyncNfcPairing
import app.iso.gk.sync.SyncPeers
import app.iso.gk.ui.InlineFolderReorder
import app.iso.gk.ui.custom.SwipeTabsLayout
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.screens.SyncPage
import app.obvoto.shared.screens.SyncPageFrame
import app.obvoto.shared.screens.SyncPairingMethod
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import kotlin.Pair

class DeviceSyncFragment : Fragment() {

    companion object

    private var menu: GroupedMenuUi? = null
    private val fileRows = mutableListOf<FileRow>()
    private var renderedActivePair: Pair<String, String>? = null
    private var page = SyncPage.FOLDERS
    private val folderProgress = mutableMapOf<Pair<String, String>, FolderProgressViews>()
    private val folderRunControls = mutableListOf<FolderRunControl>()
    private val peerConnectionRows = mutableMapOf<String, DeviceConnectionRow>()
    private var localConnectionRow: DeviceConnectionRow? = null
    private var pairMethod: SyncPairingMethod? = null
    private var showPairActions = false
    private var nfc: SyncNfcPairing? = null
    private var shownCloudChange: String? = null
    private var cloudDialog: BottomSheetDialog? = null
    private var folderReorder: InlineFolderReorder? = null
    private var nativePageHost: ComposeView? = null
    private var pageHost: ComposeView? = null

    @Composable
    private fun SyncFullPage(
        ui: GroupedMenuUi,
        page: SyncPage,
        content: @Composable (Modifier, @Composable () -> Unit) -> Unit,
    ) {
        val context = ui.context
        // These views are never attached and serve only to read the classic text size, colour and
        // typeface.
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
        SyncPageFrame(
            page, contentStyle, ::setNativePageTab,
            {
                HeaderAction("Back", ::closeSyncPage) {
                    Icon(
                        painterResource(R.drawable.ic_go_back),
                        null,
                        Modifier.size(24.dp), color,
                    )
                }
            },
        primary = true, metaStyle = metaStyle, tint = Color(MaterialColors.getColor(button, R.attr.colorPrimary)), settings = content)
    }

    private fun showSyncPage(host: ComposeView) {
        // Full pages need a FrameLayout root to overlay; any other root shows nothing.
        val root = view as? FrameLayout ?: return
        pageHost = host
        // The native page is hidden so it does not show through under the full page.
        nativePageHost?.visibility = View.GONE
        root.addView(host, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    internal fun render() {
        (view as? SwipeTabsLayout)?.pages(
            if (page == SyncPage.FOLDER_EDITOR) emptyList() else SyncPage.tabs.map { it.route },
            page.route,
        ) { route ->
            if (page == SyncPage.FOLDER_EDITOR) Unit else page = SyncPage.route(route)
            render()
        }
        val ui = menu
        // Until sync is ready, a loading line is shown and one re-render is queued; with no menu
        // yet, nothing is queued.
        if (!DeviceSync.uiReady(requireContext())) {
            ui?.apply {
                column.removeAllViews()
                info(this, "Loading Sync settings…")
                DeviceSync.whenReady(requireContext()) { render() }
            }
            return
        }
        // A rebuild clears the column and disposes the reorder helper, which would pull the
        // dragged rows out from under the finger, so rendering waits until the drag ends.
        folderReorder?.takeIf(InlineFolderReorder::isDragging)?.let { return }
        renderedActivePair = activePair(SyncActivity.current)
        // NFC pairing runs only on the devices page with pairing actions open and NFC chosen; any
        // other state stops it.
        if (page != SyncPage.DEVICES || !showPairActions || pairMethod != SyncPairingMethod.NFC)
            nfc?.stop()
        if (ui == null) return
        val cfg = DeviceSync.config(requireContext())
        // Tagged page hosts are kept: the history list is refreshed in place and the about page is
        // left untouched.
        val nativeHistory = page == SyncPage.HISTORY && pageHost?.tag == "sync.history.list"
        val fullPage = page == SyncPage.ABOUT && pageHost?.tag == "sync.about.page"
        if (nativeHistory) { history(ui, cfg) }
        else {
        if (!fullPage) {
            (pageHost?.parent as? ViewGroup)?.removeView(pageHost)
            pageHost = null
            nativePageHost?.visibility = View.VISIBLE
            // These caches point at rows of the old column, so they are emptied before the rows
            // are removed.
            folderReorder?.dispose(); folderReorder = null; folderProgress.clear(); folderRunControls.clear(); fileRows.clear(); clearDirections()
            localConnectionRow = null
            peerConnectionRows.clear()
            ui.column.removeAllViews()
            // The folder editor returns here, skipping the pairing step and cloud folder prompts.
            if (page == SyncPage.FOLDER_EDITOR) {
                setNativePageTab(page)
                return folderEditor(ui)
            }
            if (page == SyncPage.DEVICES || page == SyncPage.FOLDERS) {
                setNativePageTab(page)
                ui.column.addView(ComposeView(ui.context).apply {
                    setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
                    setContent { getNativePageHeader()?.invoke() }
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
        showPairingStep(cfg)
        // Only the first incoming cloud folder across all peers is offered at a time; the rest
        // appear on later renders.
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
                null
            }
        }
        // Folder requests are shown only while no cloud folder change is waiting.
        if (incoming == null) showFolderRequest(cfg)
    }

}
