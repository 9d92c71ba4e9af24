/*
 * Builds a bottom sheet of notification settings: a header whose close action dismisses it, the
 * toggle sections from OperationNoticeControls.stages, and a row that opens the system
 * notification page. The sheet is forced open when it starts, and open() keeps it from being shown
 * twice or too late.
 */
package app.iso.gk.ui.offcanvas

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Bottom sheet with the notice toggles and a shortcut to the system notification settings. */
class NotificationSettingsSheet : BottomSheetDialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val context = requireContext()
        val ui = GroupedMenuUi(context)
        ui.header("Notifications") { dismiss() }
        OperationNoticeControls.stages(ui)
        ui.sharedSection("PERMISSION")
        ui.sharedRow(
            "Notification access",
            "Android notification settings",
        ) {
            // Opens the system per-app notification screen, and EXTRA_APP_PACKAGE tells it to show
            // this app's settings.
            startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                    Settings.EXTRA_APP_PACKAGE,
                    requireContext().packageName,
                ),
            )
        }
        return ui.scroll
    }

    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.apply {
            // With the collapsed state skipped, dragging the sheet down hides it instead of
            // stopping at peek height.
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    companion object {
        private const val TAG = "notification-settings"

        fun open(manager: FragmentManager) {
            // Calling show after the state is saved would throw, and the tag lookup stops a second
            // tap from stacking another sheet.
            if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
            NotificationSettingsSheet().show(manager, TAG)
        }
    }
}
