/*
 * Lays banner views over the bottom of an activity's content frame using two hosts, each found by
 * tag: a full-width stack ordered by rank, and a corner column that can be dragged up and down.
 * attach and attachCorner create the matching host on first use and add the view to it. Removing a
 * host's last view takes the host away again. On every global layout of the content, each host
 * moves itself above visible bottom bars and system insets. On wide screens the stack sits beside
 * the corner column. The corner column's dragged lift is saved per window kind and orientation,
 * and other screens query the hosts' on-screen tops to avoid them.
 */
package app.iso.gk.utils

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.GestureDetector
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import app.iso.gk.R
import java.lang.ref.WeakReference
import kotlin.math.min

object BottomBannerStack {

    private const val TAG = "obvoto.bottom.banner.stack"

    /**
     * Repeated calls share one stack because the host is found by the tag its init sets. A higher
     * order places the view above lower ones. The returned Handle keeps only a weak reference to
     * the view.
     */
    fun attach(activity: Activity, view: View, order: Int): Handle {
        val root = activity.findViewById<FrameLayout>(android.R.id.content)
        val host = root.findViewWithTag<View>(TAG) as Host? ?: Host(activity, root).also { host ->
            root.addView(
                host,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                )
            )
        }
        host.addBanner(view, order)
        return Handle(view)
    }

    // Pinned to the content's bottom-end corner.
    fun attachCorner(activity: Activity, view: View): Handle {
        val root = activity.findViewById<FrameLayout>(android.R.id.content)
        // init first tags every Host with TAG, and the tag is then overwritten with CORNER_TAG
        // here, so the two hosts are found separately.
        val host = root.findViewWithTag<View>(CORNER_TAG) as Host? ?: Host(activity, root, corner = true).also { host ->
            host.tag = CORNER_TAG
            root.addView(
                host,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM or Gravity.END
                )
            )
        }
        // Every corner banner gets rank 0, so no child ranks lower and each new banner is appended
        // at the bottom of the column.
        host.addBanner(view, 0)
        return Handle(view)
    }

    // Screen-Y of the highest shown top edge among the stacked banners and the corner
    // column, or null when neither is shown.
    fun floatingObstaclesTop(activity: Activity): Int? {
        val root = activity.findViewById<FrameLayout>(android.R.id.content) ?: return null
        // Each host adds its top only while shown with some visible area; for example, a stack top
        // at 1500 and a corner top at 1320 yield 1320.
        return listOf(TAG, CORNER_TAG).mapNotNull { tag ->
            val overlay = root.findViewWithTag<View>(tag)
            if (overlay == null) return@mapNotNull null
            val rect = Rect()
            if (overlay.isShown && overlay.getGlobalVisibleRect(rect)) rect.top else null
        }.minOrNull()
    }

    // Distance from the content bottom to the banner stack's top when the stack reaches
    // under a shortcut column of the given width; null otherwise.
    internal fun progressShortcutBottom(activity: Activity, columns: Int): Int? {
        val root = activity.findViewById<FrameLayout>(android.R.id.content) ?: return null
        // Only the host tagged TAG is measured here; a missing, hidden or fully clipped host gives
        // null.
        val corner = root.findViewWithTag<View>(TAG) as Host? ?: return null
        val cornerRect = Rect()
        if (!corner.isShown || !corner.getGlobalVisibleRect(cornerRect)) return null

        val rootLocation = IntArray(2)
        root.getLocationOnScreen(rootLocation)
        val density = root.resources.displayMetrics.density
        val (right, bottom) = ViewCompat.getRootWindowInsets(root)
            ?.getInsets(WindowInsetsCompat.Type.systemBars())
            ?.let { it.right to it.bottom }
            ?: (0 to 0)
        // This is the screen-X where the shortcut columns start: 56 dp per column plus a fixed 72
        // dp, counted in from the content's right edge minus the right inset. For example, density
        // 2, content at x 0 and 1080 wide, no inset and 2 columns give 1080 - 184 * 2 = 712.
        val limitRight = rootLocation[0] + root.width - right - (columns * 56 + 72) * density
        // A host whose right edge is at or left of that X cannot reach under the columns.
        if (cornerRect.right <= limitRight) return null
        // Height from the content bottom, above the bottom inset, up to the host's top, clamped so
        // it is never negative.
        return (rootLocation[1] + root.height - bottom - cornerRect.top).coerceAtLeast(0)
    }

    // Safe to call when already removed, so a Handle can dismiss its view directly.
    fun remove(view: View) {
        (view.parent as? Host)?.removeBanner(view)
    }

    /**
     * Vertical LinearLayout that holds one kind of banner and sets its own FrameLayout params
     * inside the content frame. With corner set, it also handles the long-press drag.
     */
    private class Host(
        val activity: Activity,
        val root: FrameLayout,
        val corner: Boolean = false,
    ) : LinearLayout(activity) {

        /**
         * Rank of each child, read when inserting later banners and dropped in removeBanner.
         */
        private val ranks = mutableMapOf<View, Int>()
        private val dp = resources.displayMetrics.density

        private val preferences =
            activity.getSharedPreferences("activity_dock_position", Context.MODE_PRIVATE)
        /**
         * lift is held in pixels, and liftKey names the preference it was loaded from; the
         * preference stores the value in dp.
         */
        private var liftKey = ""
        private var lift = 0f
        /**
         * Copy of the sequence's ACTION_DOWN, kept so a long press can cancel the children's
         * press. It is recycled when the sequence ends or the host detaches.
         */
        private var down: MotionEvent? = null
        private var lastY = 0f
        private var dragging = false

        private val gestures = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true keeps the detector tracking the sequence, so onLongPress can fire.
            override fun onDown(event: MotionEvent) = true

            // A long press on the corner column starts dragging it vertically.
            override fun onLongPress(event: MotionEvent) {
                if (!corner || !isAttachedToWindow) return
                dragging = true
                lastY = event.rawY
                // The drag takes over this sequence, so cancel the children's pending press.
                down?.let {
                    val cancel = MotionEvent.obtain(it)
                    cancel.action = MotionEvent.ACTION_CANCEL
                    superDispatch(cancel)
                    cancel.recycle()
                }
                // Keeps ancestors from intercepting the rest of the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                announceForAccessibility("Drag up or down to move running activity buttons")
            }
        })

        init {
            tag = TAG
            orientation = VERTICAL
            clipChildren = false
            clipToPadding = false
            elevation = 24f * dp

            // Each owner comes from the content view tree if it has one, else from the activity
            // when the activity implements that interface, so children that look these owners up
            // from the view tree can find them.
            setViewTreeLifecycleOwner(
                root.findViewTreeLifecycleOwner() ?: activity as? LifecycleOwner
            )
            setViewTreeSavedStateRegistryOwner(
                root.findViewTreeSavedStateRegistryOwner() ?: activity as? SavedStateRegistryOwner
            )
            setViewTreeViewModelStoreOwner(
                root.findViewTreeViewModelStoreOwner() ?: activity as? ViewModelStoreOwner
            )
        }

        /**
         * Calls LinearLayout's dispatch directly, so the cancel sent from onLongPress reaches the
         * children without running this class's drag handling.
         */
        private fun superDispatch(event: MotionEvent): Boolean = super.dispatchTouchEvent(event)

        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            // Only the corner column tracks gestures; the ranked stack dispatches like a plain
            // LinearLayout.
            if (!corner) return super.dispatchTouchEvent(event)

            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                down?.recycle()
                down = MotionEvent.obtain(event)
            }
            // The detector sees every event before the children do, so it can time the long press.
            gestures.onTouchEvent(event)

            if (dragging) {
                when (event.actionMasked) {
                    MotionEvent.ACTION_MOVE -> {
                        // rawY grows downward, so moving the finger up raises lift; for example,
                        // lastY 900 and rawY 860 add 40 px.
                        lift += lastY - event.rawY
                        lastY = event.rawY
                        layoutForCurrentState()
                    }

                    // Releasing ends the drag and stores the lift for the current key.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        dragging = false
                        // Divided by density to store dp; loading multiplies by density again.
                        preferences.edit().putFloat(liftKey, lift / dp).apply()
                        parent?.requestDisallowInterceptTouchEvent(false)
                        down?.recycle()
                        down = null
                    }
                }
                // While dragging, the children receive nothing more from this sequence.
                return true
            }

            val handled = super.dispatchTouchEvent(event)
            if (!handled && event.actionMasked == MotionEvent.ACTION_DOWN) {
                // No later events of this sequence arrive here, so the pending long press is
                // cancelled.
                val cancel = MotionEvent.obtain(event)
                cancel.action = MotionEvent.ACTION_CANCEL
                gestures.onTouchEvent(cancel)
                cancel.recycle()
                down?.recycle()
                down = null
            }
            // Drop the tracked down event once the sequence ends.
            if (event.actionMasked == MotionEvent.ACTION_UP ||
                event.actionMasked == MotionEvent.ACTION_CANCEL
            ) {
                down?.recycle()
                down = null
            }
            return handled
        }

        /**
         * Walks the whole content tree for bottom bars known by id or tag, skipping both hosts. It
         * returns the largest distance from the content bottom up to a visible bar's top, and
         * never less than the given inset. For example, content 2000 high at screen Y 100 with a
         * bar visible from Y 1900 gives 2000 + 100 - 1900 = 200.
         */
        private fun protectedBottom(locationY: Int, hostBottomInset: Int): Int {
            var bottom = hostBottomInset
            val protectedIds = setOf(
                R.id.nav_view,
                R.id.bottomToolbar,
                R.id.btnToggleChrome,
                R.id.videoControlsToolbar,
                R.id.btnToggleVideoControls,
                R.id.documentActionItems,
                R.id.abTimeControls,
            )
            val protectedTags = setOf("obvoto.bottom.toolbar", "musicBottomBar", "obvoto.viewer.playback")
            val protected = mutableListOf<View>()

            fun collect(view: View) {
                if (view is Host) return
                // A matching view counts as one bar, and its children are not searched.
                if (view.id in protectedIds || view.tag in protectedTags) {
                    protected += view
                    return
                }
                if (view is ViewGroup) {
                    for (index in 0 until view.childCount) collect(view.getChildAt(index))
                }
            }

            collect(root)

            for (view in protected) {
                val visible = Rect()
                // Views that are hidden, nearly transparent or fully clipped do not push the
                // banners up.
                if (!view.isShown || view.alpha <= 0.05f || !view.getGlobalVisibleRect(visible)) continue
                val visibleFromBottom = root.height + locationY - visible.top
                bottom = maxOf(bottom, visibleFromBottom)
            }
            return bottom
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            // Listening on root reruns layout whenever anything in the content lays out, so the
            // banners follow bars that appear or move.
            root.viewTreeObserver.addOnGlobalLayoutListener(layout)
            layoutForCurrentState()
        }

        override fun onDetachedFromWindow() {
            // Without this, the host would go on laying itself out after removal. Drag state is
            // reset as well.
            root.viewTreeObserver.removeOnGlobalLayoutListener(layout)
            down?.recycle()
            down = null
            dragging = false
            super.onDetachedFromWindow()
        }

        private val layout = ViewTreeObserver.OnGlobalLayoutListener { layoutForCurrentState() }

        fun addBanner(view: View, rank: Int) {
            ranks[view] = rank
            // Insert before the first banner of lower rank, so higher ranks sit above.
            val index = (0 until childCount).firstOrNull { position ->
                ranks.getValue(getChildAt(position)) < rank
            } ?: childCount
            addView(
                view,
                index,
                LayoutParams(
                    if (corner) LayoutParams.WRAP_CONTENT else LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                )
            )
            spacing()
            layoutForCurrentState()
        }

        fun removeBanner(view: View) {
            removeView(view)
            ranks.remove(view)
            spacing()
            // An empty host leaves the content frame, so the next attach builds a new one.
            if (childCount == 0) root.removeView(this)
        }

        /**
         * Gives every banner except the bottom one an 8 dp gap below it; reassigning layoutParams
         * makes the margin take effect.
         */
        private fun spacing() {
            for (index in 0 until childCount) {
                (getChildAt(index).layoutParams as LayoutParams).bottomMargin =
                    if (index < childCount - 1) (8f * dp).toInt() else 0
                getChildAt(index).layoutParams = (getChildAt(index).layoutParams as LayoutParams)
            }
        }

        private fun layoutForCurrentState() {
            val parameters = layoutParams as? FrameLayout.LayoutParams ?: return
            val rootLocation = IntArray(2)
            root.getLocationOnScreen(rootLocation)
            val hostBottomInset = ViewCompat.getRootWindowInsets(root)?.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
            )?.bottom ?: 0
            // Both hosts are looked up on each pass, so each one reacts to the other's size and
            // visibility.
            val corner = root.findViewWithTag<Host>(CORNER_TAG)?.takeIf { it.isShown }
            val stack = root.findViewWithTag<Host>(TAG)?.takeIf { it.isShown }
            // side holds when the content is at least 600 dp wide and keeps 384 dp after the
            // column plus 56 dp. In that case the stack moves to the start, next to the column.
            val side = corner != null && stack != null &&
                sideBySide(root.width, corner.measuredWidth + (56 * dp).toInt(), dp)
            // When not side by side, the column sits above the stack, so it reserves the stack's
            // height plus 8 dp.
            val stackReserve = if (this.corner && !side && stack != null) {
                stack.height + (8f * dp).toInt()
            } else 0
            val baseBottom = protectedBottom(rootLocation[1], hostBottomInset) + (8f * dp).toInt() + stackReserve
            var bottom = baseBottom

            // The corner column keeps a user-dragged lift per window kind and orientation,
            // clamped by DockLift.
            if (this.corner && root.height > 0 && measuredHeight > 0) {
                val key = "${if (ViewerPlaybackSettings.mediaWindow(activity)) "viewer" else "app"}.${resources.configuration.orientation}"
                // Loading only on a key change keeps the lift during a drag and reloads it after
                // rotation or a change of window kind.
                if (liftKey != key) {
                    liftKey = key
                    lift = preferences.getFloat(key, 0f) * dp
                }

                val statusBar = ViewCompat.getRootWindowInsets(root)
                    ?.getInsets(WindowInsetsCompat.Type.systemBars())?.top ?: 0
                // The clamped value is written back to lift, so the next drag step starts from the
                // limit rather than beyond it. The top limit is 8 dp below the status bar inset.
                lift = DockLift.clamp(
                    lift,
                    root.height,
                    baseBottom,
                    measuredHeight,
                    statusBar + (8f * dp).toInt(),
                ).toFloat()
                bottom += lift.toInt()
            }

            val width = if (this.corner) {
                LayoutParams.WRAP_CONTENT
            } else {
                // For example, at density 2 with content 1400 wide and a side column 200 wide, the
                // width is 1400 - (200 + 160) = 1040, under the 1200 cap.
                min(
                    (root.width - if (side) (corner!!.measuredWidth + 80 * dp) else 16 * dp).toInt(),
                    (600 * dp).toInt(),
                ).coerceAtLeast(1)
            }
            // The corner column stays 64 dp in from the end edge.
            val marginEnd = if (this.corner) (64f * dp).toInt() else 0
            val marginStart = if (this.corner || !side) 0 else (8f * dp).toInt()
            val gravity = Gravity.BOTTOM or if (this.corner) Gravity.END else if (side) {
                Gravity.START
            } else Gravity.CENTER_HORIZONTAL

            // Assigning layoutParams requests layout, which fires the global layout listener
            // again; returning when nothing changed ends that cycle.
            if (parameters.bottomMargin == bottom && parameters.width == width &&
                parameters.marginEnd == marginEnd && parameters.marginStart == marginStart &&
                parameters.gravity == gravity
            ) return

            parameters.bottomMargin = bottom
            parameters.width = width
            parameters.marginEnd = marginEnd
            parameters.marginStart = marginStart
            parameters.gravity = gravity
            layoutParams = parameters
        }

    }

    private const val CORNER_TAG = "obvoto.bottom.banner.stack.corner"

    /**
     * For example, at density 2, width 1400 with cornerWidth 400 gives 1400 >= 1200 and 1000 >=
     * 768, so true.
     */
    internal fun sideBySide(width: Int, cornerWidth: Int, density: Float): Boolean =
        width >= 600 * density && width - cornerWidth >= 384 * density

    /**
     * Holds the view weakly, so a kept handle does not keep the banner alive; dismiss does nothing
     * once the view has been collected.
     */
    class Handle internal constructor(view: View) {
        private val reference = WeakReference(view)

        fun dismiss() {
            reference.get()?.let(::remove)
        }
    }
}
