package app.iso.gk.utils

import android.app.Activity
import com.google.android.material.snackbar.Snackbar

/** A short message at the bottom of the current screen; [useAction] adds an OK button. */
object AppSnackbar {
    fun show(activity: Activity, message: String, useAction: Boolean = true) {
        val bar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
        if (useAction) bar.setAction("OK") { bar.dismiss() }
        bar.show()
    }
}
