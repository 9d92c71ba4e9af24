/*
 * Adds a native ad slot to the editing progress layout and fills it once that layout is visible
 * and measured. The constructor inserts the container and registers a global layout listener only
 * when GridNativeAds reports ads as enabled. The listener binds a single ad into the holder at
 * most once and sizes it from the progress width. The ads callback hides the container, and close
 * removes the listener, releases the ads and detaches the container.
 */
package app.iso.gk.ui.edit

import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import app.iso.gk.ui.viewer.AdPlacement
import app.iso.gk.ui.viewer.GridNativeAds
import kotlin.ranges.coerceAtLeast

class EditorProgressAd(
    activity: AppCompatActivity,
    private val progress: LinearLayout,
    placement: AdPlacement
) {

    private val density = activity.resources.displayMetrics.density
    private var loaded = false
    private val container = FrameLayout(activity).apply {
        isVisible = false
        contentDescription = "Editing progress advertisement"
    }
    private val ads = GridNativeAds(activity, placement) { container.isVisible = false }
    private val holder = GridNativeAds.Holder(FrameLayout(activity).apply {
        layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
    })
    private val listener = ViewTreeObserver.OnGlobalLayoutListener {
        // Waits until the layout is shown and has a positive width; loaded stops later layout
        // passes from binding again.
        if (!ads.enabled || !progress.isShown || loaded || progress.width <= 0) return@OnGlobalLayoutListener
        loaded = true
        container.isVisible = true
        ads.bind(holder, 0)
        // Example with density 2 and a 600 px progress width: dp(420) is 840, and 600 minus dp(32)
        // is 536, so the width is 536; the floor of 1 keeps very narrow layouts valid.
        holder.root.layoutParams = FrameLayout.LayoutParams(
            minOf(dp(420), progress.width - dp(32)).coerceAtLeast(1),
            MATCH_PARENT,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL
        )
    }

    init {
        if (ads.enabled) {
            container.addView(holder.root)
            progress.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            progress.updatePadding(dp(16), dp(24), dp(16), dp(16))
            // Puts the ad after the first three children, or at the end when there are fewer.
            val insertAt = minOf(3, progress.childCount)
            // A height of 0 with weight 1 makes the container fill whatever vertical space the
            // other children leave.
            progress.addView(container, insertAt, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply {
                topMargin = dp(16)
                bottomMargin = dp(16)
            })
            progress.viewTreeObserver.addOnGlobalLayoutListener(listener)
        }
    }

    fun close() {
        // A dead ViewTreeObserver throws on removal, so removal is skipped when it is no longer
        // alive.
        if (progress.viewTreeObserver.isAlive) {
            progress.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
        ads.close()
        progress.removeView(container)
    }

    /**
     * Truncates toward zero; for example, 16 at density 2.75 gives 44 px.
     */
    private fun dp(value: Int) = (value * density).toInt()
}
