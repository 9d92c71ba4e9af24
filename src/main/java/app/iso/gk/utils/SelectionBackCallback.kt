/*
 * On back, finishes the activity while viewer multi-select is active; otherwise it disables
 * itself, re-dispatches back to the next handler, then re-enables in finally.
 */
package app.iso.gk.utils

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import app.iso.gk.main.App

/** Finishes the activity on back while viewer multi-select is active. */
class SelectionBackCallback(private val activity: AppCompatActivity) :
    OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (App.viewerMultiSelectActive) {
            activity.finish()
            return
        }
        // Avoid looping through this callback.
        isEnabled = false
        try {
            activity.onBackPressedDispatcher.onBackPressed()
        } finally {
            isEnabled = true
        }
    }
}
