/*
 * Draws a fast-scroll grip on the right edge over a RecyclerView, or over a scroll source supplied
 * as callbacks, and turns drags on it into jumps through the content. Scroll events and every
 * pre-draw pass call refresh(), which decides visibility, syncs the 0..1 fraction, moves and
 * scales the grip and its Compose artwork together, and updates the system gesture-exclusion rect.
 * Touches that land on the grip are intercepted and their raw Y deltas are fed through
 * ScrollGripDrag. scrollToFraction then either calls the shared scroll callback or jumps the
 * LinearLayoutManager to an item. Shared callbacks take precedence over the list wherever both
 * exist.
 */
package app.iso.gk.ui.custom

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.InsetDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.ui.viewer.PanelResizeHandle
import app.obvoto.shared.controls.ScrollGripArtwork
import app.obvoto.shared.controls.ScrollGripDrag
import app.obvoto.shared.controls.isBrowseHeaderCollapsed
import app.obvoto.shared.controls.scrollGripBounds
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.color.MaterialColors
import kotlin.math.min
import kotlin.math.roundToInt

internal class MediaFastScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    /**
     * When true, any overflowing content shows the grip, even with the header expanded in
     * portrait.
     */
    var alwaysShowWhenScrollable = false
    /**
     * The list currently listened to; it is cleared on detach, while boundList keeps the bindTo
     * choice so the next attach can reuse it.
     */
    private var list: RecyclerView? = null
    private var boundList: RecyclerView? = null
    private var appBar: AppBarLayout? = null
    private var boundAppBar: AppBarLayout? = null
    /**
     * Scroll position from 0 to 1; read from the source only while no drag is active.
     */
    private var fraction = 0f
    /**
     * These three callbacks, set by bindToShared, replace the list as the source of overflow,
     * position and scrolling.
     */
    private var sharedFraction: (() -> Float)? = null
    private var sharedScrollable: (() -> Boolean)? = null
    private var sharedScroll: ((Float) -> Unit)? = null
    private val drag = ScrollGripDrag()
    private var lastDragY = 0f
    /**
     * The last rect sent to the system, kept so an identical rect is not sent again.
     */
    private var exclusion: Rect? = null
    private val visibleRect = Rect()
    /**
     * Deltas reported by the handle take the same drag.move path as onTouchEvent.
     */
    private val grip = PanelResizeHandle(context, true) { delta ->
        scrollToFraction(drag.move(delta, visibleHeight().toFloat(), dp(48).toFloat(), fraction))
    }
    /**
     * Added before the grip, so it sits underneath it; it mirrors the grip's scale and translation
     * and refuses touches.
     */
    private val artwork: ArtworkFrame = ArtworkFrame(context)
    private val listener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) = refresh()
    }
    /**
     * Returns true so drawing proceeds; refreshing here picks up app bar offset changes that fire
     * no list scroll event.
     */
    private val preDraw = ViewTreeObserver.OnPreDrawListener {
        refresh()
        true
    }

    /**
     * At density 2.75, dp(48) is 132 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()

    init {
        grip.setText("⋮")
        grip.contentDescription = "Drag to scroll media"
        grip.visibility = INVISIBLE
        grip.background = InsetDrawable(grip.background, dp(24), dp(4), 0, dp(4))
        grip.setPadding(dp(24), 0, 0, 0)
        // Text colour, typeface and size are captured before the grip's text is cleared below, so
        // the artwork can draw the glyph instead.
        val gripColor = grip.currentTextColor
        val gripTypeface = grip.typeface
        val gripTextSize = grip.textSize
        artwork.visibility = INVISIBLE
        // A top pivot makes scaleY shrink toward the bottom, which keeps translationY equal to the
        // bounds' top.
        artwork.pivotY = 0f
        // The artwork is hidden from accessibility; the grip carries the content description.
        artwork.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        artwork.addView(
            ComposeView(context).apply {
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
                )
                setContent {
                    val density = LocalDensity.current
                    ScrollGripArtwork(
                        Color(
                            MaterialColors.getColor(
                                this@apply,
                                R.attr.colorSurfaceContainerHighest,
                            ),
                        ),
                        TextStyle(
                            color = Color(gripColor),
                            fontSize = with(density) { gripTextSize.toSp() },
                            fontFamily = FontFamily(gripTypeface!!),
                            platformStyle = PlatformTextStyle(includeFontPadding = true),
                        ),
                        Modifier.fillMaxSize(),
                    )
                }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
        // Not clickable, so super.onTouchEvent does not consume touches away from the grip.
        isClickable = false
        grip.pivotY = 0f
        grip.text = ""
        grip.background = null
        // Both children are 48x80 dp at the right edge; the grip is added last, so it is on top.
        addView(artwork, LayoutParams(dp(48), dp(80), Gravity.RIGHT))
        addView(grip, LayoutParams(dp(48), dp(80), Gravity.RIGHT))
    }

    /**
     * The recycler and bar are always stored, but wiring waits for attach. When already attached,
     * the listener moves from the old list to the new one, so it is never registered twice.
     */
    fun bindTo(recycler: RecyclerView, bar: AppBarLayout?) {
        boundList = recycler
        boundAppBar = bar
        if (!isAttachedToWindow) return
        list?.removeOnScrollListener(listener)
        list = recycler
        appBar = bar
        recycler.isVerticalScrollBarEnabled = false
        recycler.isHorizontalScrollBarEnabled = false
        recycler.addOnScrollListener(listener)
        refresh()
    }

    /**
     * Leaves list untouched; refresh and scrollToFraction check the shared callbacks first.
     */
    internal fun bindToShared(
        bar: AppBarLayout,
        scrollable: () -> Boolean,
        fraction: () -> Float,
        scroll: (Float) -> Unit,
    ) {
        boundAppBar = bar
        appBar = bar
        sharedScrollable = scrollable
        sharedFraction = fraction
        sharedScroll = scroll
        refresh()
    }

    /**
     * Claiming DOWN on the grip routes the rest of the gesture to onTouchEvent.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN && touchesGrip(event)) return true
        return super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (!touchesGrip(event)) return super.onTouchEvent(event)
                // Stops any fling so it does not fight the drag.
                list?.stopScroll()
                lastDragY = event.rawY
                drag.begin(fraction)
                // Keeps ancestors from taking over the vertical drag.
                parent.requestDisallowInterceptTouchEvent(true)
            }

            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // MOVE or UP without an active drag is left to the default handling.
                if (!drag.active) return super.onTouchEvent(event)
                val delta = event.rawY - lastDragY
                lastDragY = event.rawY
                if (delta != 0f) scrollToFraction(drag.move(delta, visibleHeight().toFloat(), dp(48).toFloat(), fraction))
                if (event.actionMasked == MotionEvent.ACTION_UP) finishDrag()
            }

            MotionEvent.ACTION_CANCEL -> finishDrag()
        }
        // Every event that passes the early returns is consumed, including CANCEL.
        return true
    }

    /**
     * grip.y includes translation, and the height is multiplied by scaleY because the grip scales
     * from its top.
     */
    private fun touchesGrip(event: MotionEvent) =
        grip.visibility == VISIBLE && event.x >= grip.left && event.x < grip.right &&
            event.y >= grip.y && event.y < grip.y + grip.height * grip.scaleY

    private fun finishDrag() {
        if (!drag.active) return
        drag.end()
        parent?.requestDisallowInterceptTouchEvent(false)
    }

    private fun updateGestureExclusion(bounds: Rect?) {
        // Rect equality compares coordinates, and null clears exclusion with an empty list.
        if (exclusion == bounds) return
        exclusion = bounds
        ViewCompat.setSystemGestureExclusionRects(this, bounds?.let { listOf(it) }.orEmpty())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Without an explicit binding, the list is found by id among the parent's children and the
        // app bar among the grandparent's.
        list = boundList ?: (parent as? ViewGroup)?.findViewById(R.id.recyclerView)
        appBar = boundAppBar
            ?: (parent as? View)?.parent?.let { (it as? ViewGroup)?.findViewById<AppBarLayout>(R.id.appBar) }
        list?.apply {
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            addOnScrollListener(listener)
        }
        viewTreeObserver.addOnPreDrawListener(preDraw)
    }

    override fun onDetachedFromWindow() {
        list?.removeOnScrollListener(listener)
        list = null
        viewTreeObserver.removeOnPreDrawListener(preDraw)
        finishDrag()
        updateGestureExclusion(null)
        appBar = null
        super.onDetachedFromWindow()
    }

    /**
     * Returns the smaller of the local visible bottom and the distance from this view's top to the
     * root bottom minus insets. With the root at 0, height 2400, bottom inset 126 and this view's
     * top at 300, that distance is 1974; a visible bottom of 2100 gives 1974.
     */
    private fun visibleHeight(): Int {
        val local = if (getLocalVisibleRect(visibleRect)) visibleRect.bottom else height
        val insets = ViewCompat.getRootWindowInsets(this)?.getInsets(
            WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.ime() or
                WindowInsetsCompat.Type.displayCutout() or
                WindowInsetsCompat.Type.mandatorySystemGestures(),
        )
        val location = IntArray(2)
        val root = IntArray(2)
        getLocationOnScreen(location)
        rootView.getLocationOnScreen(root)
        val rootBottom = root[1] + rootView.height - (insets?.bottom ?: 0)
        return min(local, rootBottom - location[1]).coerceAtLeast(0)
    }

    private fun refresh() {
        val recycler = list
        // Overflow means the shared source says it is scrollable or, failing that, the list can
        // scroll either way.
        val hasOverflow = sharedScrollable?.invoke()
            ?: (recycler != null && (recycler.canScrollVertically(-1) || recycler.canScrollVertically(1)))
        val layoutParams = appBar?.layoutParams as? CoordinatorLayout.LayoutParams
        val behavior = layoutParams?.behavior as? AppBarLayout.Behavior
        // Negated so that collapsing, which moves the offset negative, yields a positive distance.
        val offset = -(behavior?.topAndBottomOffset ?: 0).toFloat()
        val collapsed = appBar?.let { isBrowseHeaderCollapsed(offset, it.totalScrollRange.toFloat()) } ?: false
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        grip.visibility = if (hasOverflow && (alwaysShowWhenScrollable || collapsed || landscape)) VISIBLE else INVISIBLE
        artwork.visibility = grip.visibility
        // When hidden, the exclusion is dropped and no positioning is done.
        if (grip.visibility != VISIBLE) {
            updateGestureExclusion(null)
            return
        }

        // During a drag the fraction stays as the drag set it, not as the list reports it.
        if (!drag.active) {
            fraction = sharedFraction?.invoke() ?: recycler?.let {
                // Range is at least 1 to avoid dividing by zero; the ends snap to exactly 0 or 1
                // from canScrollVertically.
                val range = (it.computeVerticalScrollRange() - it.computeVerticalScrollExtent()).coerceAtLeast(1)
                when {
                    !it.canScrollVertically(-1) -> 0f
                    !it.canScrollVertically(1) -> 1f
                    else -> (it.computeVerticalScrollOffset().toFloat() / range).coerceIn(0f, 1f)
                }
            } ?: 0f
        }
        // The track is at least 48 dp tall.
        val bounds = scrollGripBounds(visibleHeight().coerceAtLeast(dp(48)).toFloat(), dp(48).toFloat(), dp(80).toFloat(), fraction)
        // A bounds height of 40 dp against 80 dp gives a scale of 0.5.
        grip.scaleY = bounds.height / dp(80).toFloat()
        grip.translationY = bounds.top
        artwork.scaleY = grip.scaleY
        artwork.translationY = grip.translationY
        // Horizontal extent comes from the grip's layout and vertical extent from the computed
        // bounds, in this view's coordinates.
        updateGestureExclusion(
            Rect(grip.left, bounds.top.roundToInt(), grip.right, (bounds.top + bounds.height).roundToInt()),
        )
    }

    private fun scrollToFraction(value: Float) {
        // The fraction is stored before the callback runs, and refresh then repositions the grip.
        sharedScroll?.let {
            fraction = value
            it(value)
            refresh()
            return
        }
        val recycler = list ?: return
        val manager = recycler.layoutManager as? LinearLayoutManager ?: return
        val itemCount = recycler.adapter?.itemCount ?: return
        // With no items, the method returns without changing fraction.
        if (itemCount == 0) return
        fraction = value
        when {
            value <= 0f -> manager.scrollToPositionWithOffset(0, 0)
            value >= 1f -> manager.scrollToPositionWithOffset(itemCount - 1, 0)
            else -> {
                val extent = recycler.computeVerticalScrollExtent().coerceAtLeast(1)
                val range = recycler.computeVerticalScrollRange().coerceAtLeast(extent)
                // Approximate number of items visible at once
                val page = extent * itemCount.toDouble() / range
                // Mapping over itemCount minus one page lets mid values reach the last screenful.
                // With 100 items, extent 1000 and range 10000, the page is 10, so 0.5 targets item
                // 45.
                val target = ((itemCount - page.coerceAtLeast(1.0)).coerceAtLeast(0.0) * value)
                    .roundToInt()
                    .coerceIn(0, itemCount - 1)
                manager.scrollToPositionWithOffset(target, 0)
            }
        }
        // The jump only takes effect at the next layout, so the later scroll and pre-draw
        // callbacks refresh again.
        refresh()
    }
}
