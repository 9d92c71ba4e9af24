// Compose restart helpers of DeviceSyncFragment as a decompiler wrote them: each calls a composable
// with an explicit Composer and the runtime's internal updateChangedFlags, which Kotlin source can't
// express (the Compose compiler passes the Composer itself). Kept out of the build; see README.
package app.iso.gk.ui.offcanvas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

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
