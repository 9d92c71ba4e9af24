package app.iso.gk.utils

import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import app.iso.gk.R
import app.iso.gk.main.App

/**
 * While the viewer's multi-select is on, Back (key, gesture or mouse back button) leaves the
 * selection through the viewer's own cancel button instead of closing the viewer.
 */
object ViewerSelectionBack {
    fun install(activity: ComponentActivity) {
        activity.onBackPressedDispatcher.addCallback(activity, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (cancel(activity)) return
                isEnabled = false
                activity.onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        })
    }

    fun mouse(activity: ComponentActivity, event: MotionEvent): Boolean =
        event.actionMasked == MotionEvent.ACTION_BUTTON_PRESS &&
            event.actionButton == MotionEvent.BUTTON_BACK &&
            cancel(activity)

    private fun cancel(activity: ComponentActivity): Boolean {
        if (!App.viewerMultiSelectActive) return false
        App.viewerMultiSelectActive = false
        App.viewerSelectedMediaIds.clear()
        activity.findViewById<View>(R.id.btnCancelSelection)?.performClick()
        return true
    }
}
