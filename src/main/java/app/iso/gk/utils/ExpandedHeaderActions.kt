/*
 * Fits a large expanded title beside a row of action buttons in a collapsing app bar, and fades
 * that row out as the bar scrolls. The constructor first sizes the header through
 * configureScrolling, then moves the row into the header and registers two listeners. Offset
 * changes feed applyOffset, which sets the row's alpha, visibility, enabled state and
 * accessibility. Each pre-draw calls fitExpandedTitle, which resizes the buttons and the title
 * margins. onDestroy undoes the listeners and removes the row. When compact is set and
 * CompactPhoneHeader.applies holds, the offset listener skips the fade, and the title reserve
 * changes to a fixed width.
 */
package app.iso.gk.utils

import android.text.TextPaint
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.iso.gk.R
import app.obvoto.shared.controls.browseHeaderFraction
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.color.MaterialColors
import java.text.NumberFormat
import kotlin.math.abs

/**
 * Hosts a row of header action buttons inside the [CollapsingToolbarLayout]'s
 * expanded band, floating bottom-end, and fades it out as the [AppBarLayout]
 * collapses. The expanded title is fitted beside the row on every layout change.
 *
 * The row is moved into the [CollapsingToolbarLayout] on construction and removed
 * again, together with all listeners, when the owner is destroyed.
 */
class ExpandedHeaderActions(
    owner: LifecycleOwner,
    private val appBar: AppBarLayout,
    private val header: CollapsingToolbarLayout,
    private val row: LinearLayout,
    private val compact : Boolean = true
) : DefaultLifecycleObserver {
    /**
     * Key of the last fitted layout; every computed key contains separators, so the first fit
     * always runs.
     */
    private var titleLayoutKey = ""
    /**
     * Returns true so drawing goes ahead; fitting waits until the header has been laid out with a
     * nonzero width.
     */
    private val fitListener = ViewTreeObserver.OnPreDrawListener {
        if (header.width > 0) fitExpandedTitle()
        true
    }
    private val offsetListener = AppBarLayout.OnOffsetChangedListener { bar,offset ->
        if (compact && CompactPhoneHeader.applies(header)) return@OnOffsetChangedListener
        applyOffset(bar, offset, row)
    }

    init {
        configureScrolling(header, compact)
        val barSize = if (compact) 44 else 48
        if (compact) {
            for (i in 0 until row.childCount) {
                val child = row.getChildAt(i)
                val lp = child.layoutParams
                // Forces every child to the compact bar height; with 10dp vertical padding on a
                // 44dp button, 24dp remains for the icon.
                lp.height = child.dp(barSize)
                child.layoutParams = lp
                (child as? ImageButton)?.let {
                    it.setPadding(it.paddingLeft, it.dp(10), it.paddingRight, it.dp(10))
                }
            }
        }
        // Initial guess only: three buttons give 3 × 48 + 24 = 168dp, and fitExpandedTitle
        // replaces this once the header is measured.
        header.expandedTitleMarginEnd = row.dp(row.childCount * 48 + 24)
        header.addView(row,
            CollapsingToolbarLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                row.dp(if (compact) 44 else 48)
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                marginEnd = row.dp(16)
                bottomMargin = row.dp(if (compact) 1 else 4)
            }
        )
        appBar.addOnOffsetChangedListener(offsetListener)
        // Posted so the first fade uses the laid-out offset; the parent check skips it if
        // onDestroy already removed the row.
        header.post {
            if (row.parent == header) offsetListener.onOffsetChanged(appBar,appBar.top)
        }
        header.apply {
            titleCollapseMode = CollapsingToolbarLayout.TITLE_COLLAPSE_MODE_FADE
            val surface = MaterialColors.getColor(this, R.attr.colorSurface)
            setContentScrimColor(surface)
            findViewById<View>(R.id.toolbar)
                ?.setBackgroundColor(surface)
            viewTreeObserver.addOnPreDrawListener(fitListener)
            if (compact && CompactPhoneHeader.applies(header)) {
                CompactPhoneHeader(owner, appBar, header, row)
            }
        }
        // Registering last means onDestroy only undoes work that has been done.
        owner.lifecycle.addObserver(this)
    }
    override fun onDestroy(owner: LifecycleOwner) {
        // removeOnPreDrawListener throws on a dead ViewTreeObserver, hence the isAlive check.
        if (header.viewTreeObserver.isAlive) header.viewTreeObserver.removeOnPreDrawListener(fitListener)
        appBar.removeOnOffsetChangedListener(offsetListener)
        header.removeView(row)
    }
    private fun fitExpandedTitle() {
        val size = titleSize(header)
        val p = row.layoutParams as CollapsingToolbarLayout.LayoutParams
        // Refit only when the header size, the row or the title size changed.
        val key = "${header.width}|${header.height}|${row.childCount}|${p.bottomMargin}|$size"
        if (key == titleLayoutKey) return
        titleLayoutKey = key
        // compactDevice is used here rather than the compact flag, so tablets get 48dp buttons
        // even in compact mode.
        val phone = compactDevice(header)
        val target = row.dp(if (phone) 44 else 48)
        val glyph = row.dp(if (phone) 20 else 24)
        for (i in 0 until row.childCount) {
            val child = row.getChildAt(i)
            child.layoutParams = child.layoutParams.also { it.width = target }
            (child as? ImageButton)?.let {
                // Centers the glyph in the button: a 44dp target with a 20dp glyph gives 12dp on
                // each side; the vertical padding uses the height set in init.
                val pad = (target - glyph) / 2
                val vertical = (it.layoutParams.height - glyph) / 2
                it.setPadding(pad, vertical, pad, vertical)
            }
        }
        val reserved = if (compact && CompactPhoneHeader.applies(header)) {
            // Fixed reserve of 112dp for the compact phone layout, independent of the button
            // count.
            header.dp(14 + 40 + 8 + 40 + 10)
        } else {
            // Three 48dp buttons reserve 144 + 24 = 168dp in pixels.
            row.childCount * target + row.dp(24)
        }
        header.expandedTitleMarginEnd = reserved
        header.expandedTitleTextSize = size
        header.expandedTitleGravity = Gravity.CENTER_VERTICAL or Gravity.START
        // Aligns the title band with the row: header 100dp, row 44dp, bottom margin 1dp gives a
        // top margin of 55dp, so the centered title sits level with the buttons.
        header.expandedTitleMarginTop =
            (header.height - p.bottomMargin - p.height).coerceAtLeast(0)
        header.expandedTitleMarginBottom = p.bottomMargin
    }

    /**
     * Truncates toward zero, so fractional pixels are dropped.
     */
    private fun View.dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object {
        /** Pane background = the theme's `windowBackground`. */
        fun applyPageBackground(view: View) {
            // The styled-attribute array is recycled in finally, even when reading the drawable
            // throws.
            val array = view.context
                .obtainStyledAttributes(intArrayOf(android.R.attr.windowBackground))
            try {
                view.background = array.getDrawable(0)
            } finally {
                array.recycle()
            }
        }

        /** Fades the action row with the band's collapse. */
        private fun applyOffset(bar: AppBarLayout, offset: Int, row: LinearLayout) {
            val fraction = browseHeaderFraction(abs(offset).toFloat(), bar.totalScrollRange.toFloat())
            val alpha = 1f - fraction
            row.alpha = alpha
            // INVISIBLE keeps the row's space, so the title layout does not jump once the fade
            // completes.
            row.visibility = if (alpha <= 0.01f) View.INVISIBLE else View.VISIBLE
            // Buttons work only when nearly opaque, so a half-faded row cannot be tapped or
            // reached by accessibility services.
            for (i in 0 until row.childCount) row.getChildAt(i).isEnabled = alpha > 0.95f
            row.importantForAccessibility =
                if (alpha > 0.95f) View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }

        /**
         * The fade without a collapsing header. Removed on destroy.
         */
        fun followScroll(owner: LifecycleOwner, bar: AppBarLayout, row: LinearLayout) {
            // Same fade as the instance listener, but with no compact check and no title fitting.
            val listener = AppBarLayout.OnOffsetChangedListener { appBar, offset ->
                applyOffset(appBar, offset, row)
            }
            bar.addOnOffsetChangedListener(listener)
            owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    bar.removeOnOffsetChangedListener(listener)
                }
            })
        }

        // 600dp smallest width is the usual phone/tablet split, and it does not change on
        // rotation.
        fun compactDevice(view: View): Boolean =
            view.resources.configuration.smallestScreenWidthDp < 600

        private fun titleSize(header: CollapsingToolbarLayout): Float {
            val metrics = header.resources.displayMetrics
            // 34sp in pixels; tablets always use this size.
            val desired = 34f * metrics.scaledDensity
            if (!compactDevice(header)) return desired

            // Space left after 188dp of chrome, on a width of at least 320dp: a 360dp phone leaves
            // 172dp.
            val availableDp = header.resources.configuration.smallestScreenWidthDp
                .coerceAtLeast(320) - 188
            val availablePx = availableDp * metrics.density
            val paint = TextPaint().apply {
                typeface = header.expandedTitleTypeface
                textSize = desired
            }
            // Sample worst-case title: the albums label plus a six-digit count in the locale's
            // grouping.
            val title = buildString {
                append(header.context.getString(R.string.albums))
                append(' ')
                append(NumberFormat.getIntegerInstance().format(888_888L))
            }
            // Text width grows linearly with size, so the size is scaled by available / measured:
            // 344px available, 68px desired, 400px measured gives 58.48px; the floor of 1px keeps
            // a zero width from dividing by zero.
            return minOf(desired, availablePx * desired / paint.measureText(title).coerceAtLeast(1f))
        }

        private fun View.dpOf(value: Int) = (value * resources.displayMetrics.density).toInt()

        /**
         * Sizes the expanded and collapsed title, the toolbar and the header's height,
         * and sets the header's scroll flags.
         */
        fun configureScrolling(header: CollapsingToolbarLayout, compact : Boolean = true) {
            header.expandedTitleTextSize = titleSize(header)
            header.collapsedTitleTextSize = 20f * header.resources.displayMetrics.scaledDensity
            header.expandedTitleGravity = Gravity.BOTTOM or Gravity.START
            val phone = compactDevice(header)
            val toolbar = header.findViewById<View>(R.id.toolbar)
            // Compact headers use a shorter toolbar on phones.
            if(compact) {
                toolbar?.let {
                    it.layoutParams = it.layoutParams?.also { lp ->
                        lp.height = header.dpOf(if (phone) 44 else 48)
                    }
                }
                toolbar?.minimumHeight = header.dpOf(if (phone) 44 else 48)
                header.minimumHeight = header.dpOf(if (phone) 44 else 48)
                header.expandedTitleMarginBottom = header.dpOf(6)
            }
            // Falls back to 56dp when there is no toolbar or its height is MATCH_PARENT or
            // WRAP_CONTENT (negative values).
            val toolbarHeight = toolbar?.layoutParams?.height?.takeIf { it > 0 }
                ?: header.dpOf(56)
            header.layoutParams = (header.layoutParams as AppBarLayout.LayoutParams).apply {
                // Extra band above the toolbar: a compact phone gets 44 + 44 = 88dp, a compact
                // tablet 48 + 47 = 95dp, and 0 extra when the compact phone header has a search
                // layout.
                height = toolbarHeight + header.dpOf(
                    if (compact && CompactPhoneHeader.applies(header) &&
                        header.findViewById<View>(R.id.layoutHeaderSearch) != null
                    ) 0
                    else if (compact && phone) 44 else if (compact) 47 else 56
                )
                // The band scrolls away but the toolbar's minimum height stays pinned, reappears
                // on any downward scroll, and snaps to fully open or closed.
                scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
            }
        }
    }
}
