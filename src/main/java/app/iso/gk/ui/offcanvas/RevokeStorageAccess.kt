/*
 * Releases a folder grant on the IO dispatcher, then calls showStorage on success, or re-enables
 * the button and shows a message on failure.
 */
package app.iso.gk.ui.offcanvas

import android.content.UriPermission
import app.iso.gk.utils.showMessage
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SettingsOffCanvas.revokeStorageAccess(
    button: MaterialButton,
    permission: UriPermission
) {
    val released = withContext(Dispatchers.IO) {
        releasePermission(permission, this@revokeStorageAccess)
    }

    // The fragment may have detached during the IO work, so the UI is left untouched then.
    if (!isAdded || view == null) return

    if (released.isSuccess) {
        showStorage()
    } else {
        button.isEnabled = true
        requireContext().showMessage("Could not revoke folder access. Please try again.")
    }
}
