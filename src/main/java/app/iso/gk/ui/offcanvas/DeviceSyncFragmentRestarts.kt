// Compose restart helpers of DeviceSyncFragment as a decompiler wrote them: each calls a composable
// with an explicit Composer and the runtime's internal updateChangedFlags, which Kotlin source can't
// express (the Compose compiler passes the Composer itself). Kept out of the build; see README.
package app.iso.gk.ui.offcanvas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

    private fun manualPairingControlsUpdate(
        fragment: DeviceSyncFragment,
        style: TextStyle,
        changed: Int,
        composer: Composer,
        force: Int,
    ) {
        // Setting bit 0 forces ManualPairingControls to run again instead of skipping on unchanged
        // arguments. updateChangedFlags adapts the remaining bits for the call.
        fragment.ManualPairingControls(style, composer, updateChangedFlags(changed or 1))
    }
    private fun pairedFolderViewUpdate(
        fragment: DeviceSyncFragment,
        view: View,
        changed: Int,
        composer: Composer,
        force: Int,
    ) {
        fragment.PairedFolderView(view, composer, updateChangedFlags(changed or 1))
    }
    private fun pairingIconUpdate(fragment: DeviceSyncFragment, iconRes: Int, changed: Int, composer: Composer, force: Int) {
        // Here the flags come from changed; iconRes is the icon argument and is passed through as given.
        fragment.PairingIcon(iconRes, composer, updateChangedFlags(changed or 1))
    }
    private fun qrPairingControlsUpdate(
        fragment: DeviceSyncFragment,
        style: TextStyle,
        showActions: Boolean,
        changed: Int,
        composer: Composer,
        force: Int,
    ) {
        fragment.QrPairingControls(style, showActions, composer, updateChangedFlags(changed or 1))
    }
    private fun syncFullPageUpdate(
        fragment: DeviceSyncFragment,
        ui: GroupedMenuUi,
        page: SyncPage,
        function: Function4<Modifier, (Composer, Int) -> Unit, Composer, Int, Unit>,
        changed: Int,
        composer: Composer,
        force: Int,
    ) {
        fragment.SyncFullPage(ui, page, function, composer, updateChangedFlags(changed or 1))
    }
    private fun receiptUpdate(
        fragment: DeviceSyncFragment,
        trace: SyncFileTrace,
        z: Boolean,
        changed: Int,
        composer: Composer,
        force: Int,
    ) {
        fragment.receipt(trace, z, composer, updateChangedFlags(changed or 1))
    }
