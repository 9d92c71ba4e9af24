package app.iso.gk.ui.offcanvas

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import app.iso.gk.billing.ProAccess
import app.iso.gk.billing.ProRestoreSheet
import app.iso.gk.billing.ProSheet
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncActivity
import app.iso.gk.sync.SyncControlEdits
import app.iso.gk.sync.SyncFolders
import app.iso.gk.sync.SyncPairing
import app.iso.gk.sync.SyncPeers
import app.iso.gk.sync.SyncPush
import app.iso.gk.utils.showMessage
import app.obvoto.shared.screens.SyncPage
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONObject

/**
 * Device sync screen with its folder, history and device pages and the pairing steps.
 */
class DeviceSyncFragment : Fragment() {
    private val handler = Handler(Looper.getMainLooper())
    private var pickingSourcePeer: String? = null
    private var proSubscription: AutoCloseable? = null
    private var showPairActions = false
    private var incomingFolder: String? = null
    private var page = SyncPage.FOLDERS
    private var transportChanging = false
    /**
     * Pro changes arriving after the fragment is detached are ignored.
     */
    private val proChanged = { if (isAdded) render() }

    override fun onViewCreated(view: View, state: Bundle?) {
        // Arguments apply only on first creation, so a recreated fragment keeps the peer chosen
        // since.
        if (state == null) arguments?.getString("peerId")?.let { safely { DeviceSync.selectPeer(requireContext(), it) } }
        // Back closes the folder editor; on any other page it is passed on to the activity.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : androidx.activity.OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (page == SyncPage.FOLDER_EDITOR) { closeFolderEditor(); return }
                    // Disabling the callback lets the dispatcher pass this back press to the next
                    // handler instead of re-entering here; it is re-enabled so later presses are
                    // intercepted again.
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            },
        )
        if (state == null && arguments?.getBoolean("pairing") == true) showPairActions = true
        // Posted so the invitation connects after this setup and the first render have finished.
        if (state == null) arguments?.getString("nfcCode")?.let { code -> handler.post { safely { connectInvitation(code) } } }
        proSubscription = ProAccess.observe(proChanged)
        render()
        // An incoming folder opens the folder picker once the view is attached.
        if (state == null && incomingFolder != null) view.post { if (isAdded) pickFolder() }
        SyncActivity.state.observe(viewLifecycleOwner) { state -> updateFolderProgress(state) }
        SyncPush.pendingRequests.observe(viewLifecycleOwner) { updateFolderProgress(SyncActivity.current) }
        DeviceSync.status.observe(viewLifecycleOwner) { if (page == SyncPage.HISTORY) render() }
        // Pairing availability, online presence and the joined invitation refresh the indicators
        // and the pairing step live.
        SyncPairing.availability.observe(viewLifecycleOwner) { updateIndicators() }
        SyncPairing.joining.observe(viewLifecycleOwner) {
            // The config may become ready after the view is gone, so the pairing step is shown
            // only while the fragment still has a view.
            DeviceSync.whenReady(requireContext()) { if (isAdded && getView() != null) showPairingStep(DeviceSync.config(requireContext())) }
        }
        SyncPairing.online.observe(viewLifecycleOwner) { updateIndicators() }
        SyncPairing.revision.observe(viewLifecycleOwner) {
            // Skipped while the folder editor is open, so a config change does not redraw over the
            // draft being edited.
            if (this.page != app.obvoto.shared.screens.SyncPage.FOLDER_EDITOR) render()
        }
    }

    fun showPairs() {
        // Drops any folder draft so leaving the editor this way discards it.
        setFolderDraft(null)
        page = SyncPage.FOLDERS
        render()
    }

    fun isDevicesPageVisible(): Boolean {
        // The page must also be on screen and laid out, not just selected.
        return page == SyncPage.DEVICES && view?.isShown == true && view?.isLaidOut == true
    }

    internal fun close() {
        NavHostFragment.findNavController(this).navigateUp()
    }

    private fun pro() {
        // The tag check keeps repeated taps from stacking a second Pro sheet.
        val tag = "obvoto-pro"; if (parentFragmentManager.findFragmentByTag(tag) == null) ProSheet().show(parentFragmentManager, tag)
    }

    /**
     * Runs the action and turns any failure into a dialog; an overlap error adds a Clear button,
     * and a Pro verification message adds a Pro account button.
     */
    private fun safely(peerId: String? = null, action: () -> Unit) {
        runCatching(action).onFailure { error ->
                MaterialAlertDialogBuilder(requireContext()).setTitle("Device sync").setMessage((error.message ?: "Unable to continue") + if (error is SyncFolders.Overlap) "\n\nClear removes only this folder from sync. Your files and device pairing stay intact." else "").setPositiveButton("OK", null).apply { if ((error.message ?: "").startsWith("Verify your Pro account")) setNeutralButton("Pro account") { _, _ -> ProRestoreSheet().show(parentFragmentManager, "pro-restore") }; if (error is SyncFolders.Overlap) setNegativeButton("Clear") { _, _ ->
                    safely {
                        // With no peer given, the Clear action applies to the currently selected
                        // peer.
                        val application = requireContext().applicationContext; val peerId = peerId ?: SyncPeers.selected(DeviceSync.config(application))
                        // Removes the overlapping folder from the peer's config, then reopens the folder picker.
                        SyncControlEdits.submit(application, { result ->
                            // Reports back only while the view still exists.
                            if (view != null) result?.let { message -> showMessage(requireContext(), message) } ?: run { pickingSourcePeer = peerId; page = SyncPage.FOLDERS; render(); pickFolder() }
                        }, false) { DeviceSync.configureFolder(application, peerId, (error as SyncFolders.Overlap).folder.id) { selected -> val kept = SyncFolders.list(selected).filterNot { it.id == error.folder.id && it.path == error.folder.path }; SyncFolders.write(selected, kept) } }
                    }
                } }.show()
        }
    }

    private fun gate(action: () -> Unit) {
        // Actions are ignored while the transport is changing.
        if (transportChanging) return
        safely(action = action)
    }

    private fun info(menu: GroupedMenuUi, text: String) {
        menu.column.addView(TextView(requireContext()).apply { this.text = text; setPadding(menu.dp(16), menu.dp(10), menu.dp(16), menu.dp(10)) })
    }

    private fun confirmed(config: org.json.JSONObject): Boolean {
        // Missing peer or paired host data counts as unconfirmed.
        val peer = config.optJSONObject("peer") ?: return false; val host = config.optJSONObject("pairedHost") ?: return false
        // Confirmed only when both the id and the key match.
        return peer.optString("id") == host.optString("id") && peer.optString("key") == host.optString("key")
    }

    private fun compactButton(label: String, action: () -> Unit): MaterialButton {
        return MaterialButton(requireContext()).apply {
            text = label
            isAllCaps = false
            textSize = 13f
            minWidth = 0
            minimumWidth = 0
            // 48dp in pixels; at density 2.0 this is 96px.
            minHeight = (48 * resources.displayMetrics.density).toInt()
            setPadding((8 * resources.displayMetrics.density).toInt(), 0, (8 * resources.displayMetrics.density).toInt(), 0)
            // A color value of 0 is fully transparent, so only the text shows.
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
}
