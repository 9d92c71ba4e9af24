/*
 * Shows a Material alert dialog whose body is Compose message content with a title, the given
 * message and two buttons. "Open settings" and "Not now" each dismiss the dialog and then call
 * their own callback. Cancelling with back or an outside tap calls `onDismiss`.
 */
package app.iso.gk.ui

import android.content.Context

import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy

import app.obvoto.shared.controls.MessageDialogContent

import com.google.android.material.dialog.MaterialAlertDialogBuilder

internal fun showFileAccessExplanation(
    context: Context,
    message: String,
    onDismiss: () -> Unit = {},
    onOpenSettings: () -> Unit
) {
    val dialog = MaterialAlertDialogBuilder(context).create()
    // Using the dialog's context keeps its theme, and the composition is disposed once the dialog
    // window detaches.
    val view = ComposeView(dialog.context).apply {
        setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
        )
        setContent {
            SharedAndroidTheme(this) {
                MessageDialogContent(
                    "Allow file access",
                    message,
                    "Open settings",
                    { if (dialog.isShowing) { dialog.dismiss(); onOpenSettings() } },
                    "Not now",
                    { if (dialog.isShowing) { dialog.dismiss(); onDismiss() } })
            }
        }
    }
    dialog.setView(view)
    // A `dismiss()` from the buttons does not fire the cancel listener, so `onDismiss` is not
    // called twice.
    dialog.setOnCancelListener { onDismiss() }
    dialog.show()
}
