/*
 * Sends a key decoded from a gallery image to invitation review, or shows a retry dialog when no
 * key was found.
 */
package app.iso.gk.ui.offcanvas

import com.google.android.material.dialog.MaterialAlertDialogBuilder

internal fun showGalleryQrResult(fragment: DeviceSyncFragment, key: String?) {
    // The result can arrive after the fragment has detached, when requireContext would throw.
    if (!fragment.isAdded) return
    if (key != null) {
        fragment.reviewScannedInvitation(key)
    } else {
        MaterialAlertDialogBuilder(fragment.requireContext())
            .setTitle("QR Code Not Found")
            .setMessage("No valid pairing QR code was detected in the chosen image. Please select an image clearly showing the pairing QR code.")
            .setPositiveButton("Try Again") { _, _ -> fragment.galleryQrPicker.launch("image/*") }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
