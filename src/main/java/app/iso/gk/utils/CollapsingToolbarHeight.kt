package app.iso.gk.utils

import com.google.android.material.appbar.CollapsingToolbarLayout

/** Gives the header the height of a 16:9 video across the screen, for a video shown in it. */
fun CollapsingToolbarLayout.setLayoutHeight() {
    val params = layoutParams ?: return
    params.height = resources.displayMetrics.widthPixels * 9 / 16
    layoutParams = params
}
