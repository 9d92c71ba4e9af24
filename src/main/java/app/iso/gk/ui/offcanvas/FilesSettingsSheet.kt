/*
 * Opens the settings off-canvas with its sort target fixed to files, through arguments set at
 * construction, and shows it at most once at a time.
 */
package app.iso.gk.ui.offcanvas

import android.os.Bundle
import androidx.fragment.app.FragmentManager

class FilesSettingsSheet : SettingsOffCanvas() {
    init {
        arguments = Bundle().apply { putString("sortTarget", "FILES") }
    }

    companion object {
        const val TAG = "files-settings"
        const val RESULT = "files-settings-changed"

        fun show(manager: FragmentManager) {
            // Showing after state is saved would throw, so the call is dropped.
            if (manager.isStateSaved) return
            if (manager.findFragmentByTag(TAG) != null) return
            FilesSettingsSheet().show(manager, TAG)
        }
    }
}
