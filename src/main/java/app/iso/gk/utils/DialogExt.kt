package app.iso.gk.utils

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable

/** Lets the dialog's own layout draw its background and corners. */
fun Dialog.setBackgroundTransparent() {
    window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
}
