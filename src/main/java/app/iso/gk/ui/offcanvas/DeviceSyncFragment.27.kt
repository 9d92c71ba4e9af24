package app.iso.gk.ui.offcanvas

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.fragment.app.Fragment
import app.iso.gk.sync.SyncFileTrace
import app.iso.gk.ui.SharedSyncProgressView
import app.iso.gk.ui.SyncFileRow
import app.iso.gk.ui.custom.SyncDirectionView
import app.iso.gk.utils.DuplicateScanCompletion
import app.obvoto.shared.screens.SyncAboutContent
import app.obvoto.shared.screens.SyncHistoryRow
import app.obvoto.shared.screens.SyncPage
import app.obvoto.shared.screens.SyncPairCommand
import app.obvoto.shared.screens.SyncRunTarget

// This file shows part of the DeviceSyncFragment class: the Compose helper functions that
// render the about section, the scope update lambdas, and the nested holder types for rows,
// views and run controls. Members used here but declared in other parts:
//   private var expandedHelp: SyncAboutSection
//   private var expandedPrompt: String
//   private fun aboutStyle(density: Density, view: TextView, color: Color): TextStyle
//   private fun SyncFullPage(ui: GroupedMenuUi, page: SyncPage, function: Function4<Modifier, (Composer, Int) -> Unit, Composer, Int, Unit>, composer: Composer, i: Int)
//   private fun ManualPairingControls(style: TextStyle, composer: Composer, i: Int)
//   private fun QrPairingControls(style: TextStyle, z: Boolean, composer: Composer, i: Int)
//   private fun PairingIcon(i: Int, composer: Composer, i1: Int)
//   private fun PairedFolderView(view: View, composer: Composer, i: Int)
//   private fun receipt(trace: SyncFileTrace, z: Boolean, composer: Composer, i: Int)
class DeviceSyncFragment : Fragment() {

    private class DeviceConnectionRow(context: Context) : FrameLayout(context) {
        val details = LinearLayout(context).apply {
            // The tag lets this container be found again with findViewWithTag.
            tag = "sync.device.details"
            orientation = LinearLayout.VERTICAL
        }
        val feedback = mutableStateOf<String?>(null)
        val connected = mutableStateOf(false)
        val checking = mutableStateOf(false)
    }

    /**
     * Equality also compares view, so two entries for the same peer and folder with different
     * views are not equal.
     */
    private data class DirectionView(
        val peer: String,
        val folder: String,
        val local: Boolean,
        val sender: Boolean,
        val view: SyncDirectionView,
    )

    private data class FileRow(val peer: String, val folder: String, val local: Boolean, val view: SyncFileRow)

    private data class FolderProgressViews(val progress: SharedSyncProgressView, val compact: Boolean)

    /**
     * canRun is the only mutable field and still takes part in equals and hashCode, so changing it
     * alters equality and breaks hash lookups keyed on the instance. Writing to command notifies
     * Compose readers.
     */
    private data class FolderRunControl(
        val target: SyncRunTarget,
        val name: String,
        var canRun: Boolean,
        val command: MutableState<SyncPairCommand?>,
    )

    private data class HistoryContent(val files: List<SyncFileTrace>, val rows: List<SyncHistoryRow>)

    @Composable
    private fun aboutLambda(
        view: TextView,
        view1: TextView,
        l: Color,
        style: TextStyle,
        fragment: DeviceSyncFragment,
        list: List<*>,
        ui: GroupedMenuUi,
        density: Density,
        composer: Composer,
        i: Int,
    ) {
        /**
         * The low two bits of i carry the caller's change state. When they equal 2 and the
         * composer allows skipping, the whole about section is skipped; bit 0 forces it to run.
         */
        if (composer.shouldExecute((i and 3) != 2, i and 1)) {
            // The first style uses the TextView's text colour as read at composition time, so a
            // later colour change shows only after recomposition.
            val merged = aboutStyle(density, view, Color(view.currentTextColor))
            // The second style uses l as given; l is also passed below at 12% alpha.
            val merged2 = aboutStyle(density, view1, l)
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
                    // The clip uses the item's title as its label and its instructions as the
                    // text. The confirmation runs only after setPrimaryClip returns.
                    ui.context.getSystemService(ClipboardManager::class.java)
                        .setPrimaryClip(ClipData.newPlainText(it.title, it.instructions))
                    DuplicateScanCompletion.success("Setup instructions copied", "Copied")
                },
            )
        } else {
            // A skip still has to consume this group so the slot table stays aligned with the
            // previous composition.
            composer.skipToGroupEnd()
        }
    }

    private fun manualPairingControlsUpdate(
        fragment: DeviceSyncFragment,
        style: TextStyle,
        i: Int,
        composer: Composer,
        i1: Int,
    ) {
        // Setting bit 0 forces ManualPairingControls to run again instead of skipping on unchanged
        // arguments. updateChangedFlags adapts the remaining bits for the call.
        fragment.ManualPairingControls(style, composer, updateChangedFlags(i or 1))
    }

    private fun pairedFolderViewUpdate(
        fragment: DeviceSyncFragment,
        view: View,
        i: Int,
        composer: Composer,
        i1: Int,
    ) {
        fragment.PairedFolderView(view, composer, updateChangedFlags(i or 1))
    }

    private fun pairingIconUpdate(fragment: DeviceSyncFragment, i: Int, i1: Int, composer: Composer, i2: Int) {
        // Here the flags come from i1; i is the icon argument and is passed through as given.
        fragment.PairingIcon(i, composer, updateChangedFlags(i1 or 1))
    }

    private fun qrPairingControlsUpdate(
        fragment: DeviceSyncFragment,
        style: TextStyle,
        z: Boolean,
        i: Int,
        composer: Composer,
        i1: Int,
    ) {
        fragment.QrPairingControls(style, z, composer, updateChangedFlags(i or 1))
    }

    private fun syncFullPageUpdate(
        fragment: DeviceSyncFragment,
        ui: GroupedMenuUi,
        page: SyncPage,
        function: Function4<Modifier, (Composer, Int) -> Unit, Composer, Int, Unit>,
        i: Int,
        composer: Composer,
        i1: Int,
    ) {
        fragment.SyncFullPage(ui, page, function, composer, updateChangedFlags(i or 1))
    }

    private fun receiptUpdate(
        fragment: DeviceSyncFragment,
        trace: SyncFileTrace,
        z: Boolean,
        i: Int,
        composer: Composer,
        i1: Int,
    ) {
        fragment.receipt(trace, z, composer, updateChangedFlags(i or 1))
    }

    companion object
}
