/*
 * Shows what Pro adds, the price and the Pro status, with buttons for checkout and restore, and
 * keeps the price and status lines current. ProBilling.state is collected while the view is at
 * least STARTED, and ProAccess changes arrive through an observer; both only call render, which
 * reads the latest value of each. The observer is opened in onCreateView and closed in
 * onDestroyView, where the TextView fields are also dropped.
 */
package app.iso.gk.billing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.iso.gk.release.ReleaseCapabilities
import app.iso.gk.ui.offcanvas.GroupedMenuUi
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.launch

/**
 * The Pro sheet: what Pro adds, the monthly price Google Play reports, checkout, and the way to
 * restore an earlier purchase. What it shows follows ProBilling.state and ProAccess.
 */
class ProSheet : BottomSheetDialogFragment() {
    private var price: TextView? = null
    private var status: TextView? = null
    private var proObserver: AutoCloseable? = null
    /**
     * ProAccess calls observers on the thread that published the grant, so the render is posted to
     * the UI thread; once detached, activity is null and nothing runs.
     */
    private val proChanged: () -> Unit = { activity?.runOnUiThread { render() } }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ui = GroupedMenuUi(requireContext())
        ui.header("obvoTo Pro") { dismiss() }
        // Makes one TextView, appends it to the column and returns it, so the price and status
        // lines can be updated later.
        fun line(value: String, size: Float) = TextView(requireContext()).apply {
            text = value
            textSize = size
            setPadding(0, ui.dp(4), 0, ui.dp(4))
            ui.column.addView(this)
        }
        ui.section("Pro adds")
        FEATURES.forEach { line("• $it", 15f) }
        price = line("", 18f)
        status = line("", 14f).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        // While Pro is marked coming soon there is no Subscribe button; Restore purchases is
        // offered either way.
        if (!ReleaseCapabilities.policy.proComingSoon) {
            ui.navigationButton("Subscribe") { ProBilling.buy(requireActivity()) }
        }
        ui.navigationButton("Restore purchases") {
            // The tag check keeps repeated taps from stacking restore sheets.
            if (parentFragmentManager.findFragmentByTag(RESTORE_TAG) == null) ProRestoreSheet().show(parentFragmentManager, RESTORE_TAG)
        }
        proObserver = ProAccess.observe(proChanged)
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { ProBilling.state.collect { render() } }
        }
        return ui.scroll
    }

    private fun render() {
        val state = ProBilling.state.value
        price?.text = when {
            ReleaseCapabilities.policy.proComingSoon -> ReleaseCapabilities.PRO_COMING_SOON_MESSAGE
            state.price != null -> "${state.price} a month"
            else -> "The price shows once Google Play answers."
        }
        // Active Pro replaces the last billing message; a null message leaves the line empty.
        status?.text = if (ProAccess.active) "Pro is active on this device." else state.message.orEmpty()
    }

    override fun onDestroyView() {
        // Without this, ProAccess keeps calling proChanged after the view is gone.
        proObserver?.close()
        proObserver = null
        price = null
        status = null
        super.onDestroyView()
    }

    companion object {
        const val TAG = "obvoto-pro"
        private const val RESTORE_TAG = "obvoto-pro-restore"
        private val FEATURES = listOf(
            "No ads",
            "Unlimited duplicate scans",
            "Unlimited auto-organize pairings",
            "Unlimited profiles",
            "More sync devices and folder pairs",
            "Exports without the obvoTo signature",
        )

        /** Shows the sheet unless it is already open. */
        fun showOnce(manager: FragmentManager) {
            if (manager.findFragmentByTag(TAG) == null) ProSheet().show(manager, TAG)
        }
    }
}
