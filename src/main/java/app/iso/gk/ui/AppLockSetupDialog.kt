/*
 * Shows a one-time offer to turn on the app lock. "Turn on" opens AppUnlockActivity in enable
 * mode, and that screen asks for the device credential before the lock is saved.
 */
package app.iso.gk.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Offers the app lock once; whatever the answer, it is not offered again. */
class AppLockSetupDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The flag is written when the dialog is built, before any button is pressed, so
        // dismissing the dialog also counts as the offer having been made.
        requireContext().getSharedPreferences("app_security", Context.MODE_PRIVATE).edit()
            .putBoolean("offered", true).apply()
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle("Protect obvoTo?")
            .setMessage("Ask for your fingerprint, face, or device PIN/password each time obvoTo opens.")
            .setPositiveButton("Turn on") { _, _ ->
                startActivity(Intent(requireContext(), AppUnlockActivity::class.java).putExtra("mode", "enable"))
            }
            .setNegativeButton("Not now", null)
            .create()
    }
}
