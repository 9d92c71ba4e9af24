/*
 * Shows a one-time "Profile switched" dialog when the host activity's intent carries a message
 * under EXTRA. The dialog closes itself after 2.2 seconds. Callers only need to put the message
 * into the intent before calling showPending.
 */
package app.iso.gk.ui.offcanvas

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object ProfileSwitchNotice {
    const val EXTRA = "app.iso.gk.PROFILE_SWITCHED"

    fun showPending(host: FragmentActivity) {
        val message = host.intent.getStringExtra(EXTRA) ?: return
        // The extra is removed before anything is shown, so a later call with the same intent
        // never shows the notice again.
        host.intent.removeExtra(EXTRA)
        if (host.isFinishing || host.isDestroyed) return
        val dialog: AlertDialog = MaterialAlertDialogBuilder(host)
            .setTitle("Profile switched")
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .create()
        dialog.show()
        // The auto-dismiss runs only while the host is alive and the dialog is still attached to
        // its window.
        dialog.window?.decorView?.postDelayed({
            if (!host.isFinishing && !host.isDestroyed && dialog.isShowing &&
                dialog.window?.decorView?.isAttachedToWindow == true
            ) {
                dialog.dismiss()
            }
        }, 2_200L)
    }
}
