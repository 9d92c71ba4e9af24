/*
 * Dismisses the bottom sheet dialog when the observed lifecycle owner is destroyed, so the dialog
 * is not left showing after it.
 */
package app.iso.gk.ui.viewer

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.bottomsheet.BottomSheetDialog

private class DialogDismissObserver(private val dialog: BottomSheetDialog) : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) {
        dialog.dismiss()
    }
}
