/*
 * Turns a collapsing app-bar header into a compact phone layout. Header controls are lifted out of
 * their rows, each wrapped with a small label, and placed in a panel below the app bar that an
 * arrow in the actions row opens and closes. Setup runs once in init, and only when the actions
 * row exists. After that, a pre-draw listener runs collect before every draw so controls added
 * later are moved as well. collect fills the controls map, reflow lays it out as a fixed-order
 * main row plus extra rows of five, and the owner's destroy callback removes the listener and the
 * panel.
 */
package app.iso.gk.utils

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.iso.gk.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.color.MaterialColors

class CompactPhoneHeader(
    owner: LifecycleOwner,
    private val bar: AppBarLayout,
    private val header: CollapsingToolbarLayout,
    private val priorities: LinearLayout
) : DefaultLifecycleObserver {
    /**
     * When this row is missing, init skips all setup and collect returns at once, so the header
     * stays unchanged.
     */
    private val actions = header.findViewById<HeaderActionsRow?>(R.id.layoutHeaderSearch)
    private val counts = header.findViewById<LinearLayout?>(R.id.layoutHeaderMediaCounts)
    /**
     * Links each moved control to its labelled wrapper. Insertion order is kept, so the extra rows
     * list controls in the order collect found them: counts first, then priorities, then action
     * buttons.
     */
    private val controls = linkedMapOf<View, LinearLayout>()
    private val panel = LinearLayout(header.context).apply {
        orientation = LinearLayout.VERTICAL
        visibility = View.GONE
        setPadding(dp(12), dp(4), dp(12), dp(8))
        setBackgroundColor(MaterialColors.getColor(header, R.attr.colorSurface))
    }
    private val main = LinearLayout(header.context).apply { gravity = Gravity.CENTER_VERTICAL }
    private val extras = LinearLayout(header.context).apply { orientation = LinearLayout.VERTICAL }
    private val arrow = AppCompatImageButton(header.context).apply {
        contentDescription = "Show header actions"
        tag = "compactHeaderArrow"
        setImageResource(R.drawable.ic_arrow_down)
        imageTintList = ColorStateList.valueOf(MaterialColors.getColor(header, android.R.attr.textColorPrimary))
        setPadding(dp(12), dp(12), dp(12), dp(12))
        val out = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, out, true)
        setBackgroundResource(out.resourceId)
        // The next state comes from the panel's current visibility, so each tap flips it.
        setOnClickListener { setOpen(panel.visibility != View.VISIBLE) }
    }
    /**
     * Controls with these ids fill the main row in exactly this order; every other collected
     * control goes to the extra rows.
     */
    private val mainIds = listOf(
        R.id.layoutHeaderPhotos,
        R.id.layoutHeaderVideos,
        R.id.btnFindDuplicates,
        R.id.btnPriorityCloud,
        R.id.btnPriorityPin,
        R.id.btnPriorityHeart
    )

    // Read before init turns the built-in title off, after which the header reports no title.
    private val headerTitle: CharSequence? = header.title

    // Moves newly added header controls into the compact panel before each draw.
    private val listener = ViewTreeObserver.OnPreDrawListener {
        collect()
        true
    }

    init {
        if (actions != null) {
            // The built-in collapsing title is turned off; collect writes the saved title to the
            // Toolbar instead.
            header.isTitleEnabled = false
            header.contentScrim = null
            panel.tag = "compactHeaderPanel"
            panel.addView(main, LinearLayout.LayoutParams(-1, -2))
            panel.addView(extras, LinearLayout.LayoutParams(-1, -2))
            // Scroll flags of 0 keep the panel fixed in the app bar rather than scrolling it away
            // with content.
            bar.addView(panel, AppBarLayout.LayoutParams(-1, -2).apply { scrollFlags = 0 })
            actions.addView(arrow, LinearLayout.LayoutParams(dp(44), dp(44)))
            actions.compactTray = true
            header.viewTreeObserver.addOnPreDrawListener(listener)
        }
        owner.lifecycle.addObserver(this)
    }

    /**
     * Converts dp to whole pixels by truncation, for example 12 dp at density 2.75 gives 33 px.
     */
    private fun dp(value: Int) = (value * header.resources.displayMetrics.density).toInt()

    /**
     * Known ids get fixed labels. Otherwise the text before any colon in the content description
     * is used, so "Documents: 12" becomes "Documents", and a blank or missing description gives
     * "Files".
     */
    private fun label(view: View) = when (view.id) {
        R.id.layoutHeaderPhotos -> "Photos"
        R.id.layoutHeaderVideos -> "Videos"
        R.id.layoutHeaderMusic -> "Music"
        R.id.btnFindDuplicates -> "Duplicates"
        R.id.btnToggleAlphabet -> "Letters"
        R.id.btnPriorityCloud -> "Cloud"
        R.id.btnPriorityPin -> "Pin"
        R.id.btnPriorityHeart -> "Favorites"
        else -> view.contentDescription?.toString()?.substringBefore(':')?.takeIf { it.isNotBlank() } ?: "Files"
    }

    /**
     * Runs before every draw, so each step must be cheap when nothing has changed; only views
     * still inside their source rows are picked up.
     */
    private fun collect() {
        if (actions == null) return
        val views = mutableListOf<View>()
        counts?.let { group -> repeat(group.childCount) { views += group.getChildAt(it) } }
        repeat(priorities.childCount) { views += priorities.getChildAt(it) }
        repeat(actions.childCount) { child ->
            val view = actions.getChildAt(child)
            // The arrow lives in this same row and must stay there, and search and menu are
            // handled at the end of this method.
            if (view is ImageButton && view !== arrow && view.id != R.id.btnSearch && view.id != R.id.btnMenu) views += view
        }
        for (view in views) {
            // A view with no id that is hidden is left in place and never wrapped.
            if (view.id == View.NO_ID && view.visibility == View.GONE) continue
            (view.parent as? ViewGroup)?.removeView(view)
            val item = LinearLayout(header.context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                minimumHeight = dp(76)
            }
            val text = TextView(header.context).apply {
                this.text = label(view)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
                gravity = Gravity.CENTER
                maxLines = 1
                setTextColor(MaterialColors.getColor(header, android.R.attr.textColorPrimary))
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            if (view is ImageButton) {
                view.setPadding(dp(12), dp(12), dp(12), dp(12))
                item.addView(view, LinearLayout.LayoutParams(dp(44), dp(44)))
                item.addView(text, LinearLayout.LayoutParams(-1, -2))
                // Tapping the label forwards to the control, so the caption is part of its touch
                // target.
                text.setOnClickListener { view.performClick() }
            } else {
                if (view is LinearLayout) {
                    view.orientation = LinearLayout.VERTICAL
                    view.gravity = Gravity.CENTER
                    // Start margins are cleared so a horizontal row restacked vertically centres
                    // its children instead of offsetting them.
                    for (i in 0 until view.childCount) (view.getChildAt(i).layoutParams as? LinearLayout.LayoutParams)?.let {
                        it.marginStart = 0
                        view.getChildAt(i).layoutParams = it
                    }
                }
                item.addView(view, LinearLayout.LayoutParams(-1, dp(44)))
                item.addView(text, LinearLayout.LayoutParams(-1, -2))
                text.setOnClickListener { view.performClick() }
            }
            controls[view] = item
        }
        // Relayout happens only when this pass wrapped at least one new control.
        if (views.any { controls.containsKey(it) }) reflow()
        var changed = false
        controls.forEach { (view, item) ->
            val visibility = if (view.parent === item) view.visibility else View.GONE
            if (item.visibility != visibility) {
                item.visibility = visibility
                changed = true
            }
        }
        if (changed) reflow()

        val searching = actions.findViewById<View>(R.id.headerSearchView)?.visibility == View.VISIBLE
        header.findViewById<Toolbar>(R.id.toolbar)?.let { toolbar ->
            val next = if (searching) "" else headerTitle ?: ""
            if (toolbar.title != next) toolbar.title = next
        }

        // These are re-hidden on every pass, so they stay hidden even if set visible between
        // draws.
        priorities.visibility = View.GONE
        actions.findViewById<View>(R.id.btnMenu)?.visibility = View.GONE
        // The width check makes the 44 dp resize happen once instead of assigning new layout
        // params on every draw.
        actions.findViewById<View?>(R.id.btnSearch)?.takeIf { it.layoutParams.width != dp(44) }?.let { button ->
            button.layoutParams = button.layoutParams.apply {
                width = dp(44)
                height = dp(44)
            }
            (button as? ImageView)?.setPadding(dp(12), dp(12), dp(12), dp(12))
        }
    }

    /**
     * Rebuilds both areas from the controls map. Each wrapper is detached from its old row first
     * because a view can have only one parent.
     */
    private fun reflow() {
        main.removeAllViews()
        extras.removeAllViews()
        controls.filterKeys { it.id in mainIds }.entries
            .sortedBy { mainIds.indexOf(it.key.id) }
            .forEach { (_, item) ->
                (item.parent as? ViewGroup)?.removeView(item)
                main.addView(item, LinearLayout.LayoutParams(0, -2, 1f))
            }
        // Hidden extras are left out entirely. For example, seven visible extras give a row of
        // five and a row of two, each item taking an equal share of the width.
        val rest = controls.filterKeys { it.id !in mainIds && it.visibility == View.VISIBLE }.values.toList()
        rest.chunked(5).forEach { group ->
            val row = LinearLayout(header.context)
            for (item in group) {
                (item.parent as? ViewGroup)?.removeView(item)
                row.addView(item, LinearLayout.LayoutParams(0, -2, 1f))
            }
            extras.addView(row, LinearLayout.LayoutParams(-1, -2))
        }
        extras.visibility = if (rest.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun setOpen(open: Boolean) {
        // The controls are refreshed before the panel opens or closes, so it never shows stale
        // contents.
        collect()
        panel.visibility = if (open) View.VISIBLE else View.GONE
        arrow.rotation = if (open) 180f else 0f
        arrow.isSelected = open
        arrow.contentDescription = if (open) "Hide header actions" else "Show header actions"
        ViewCompat.setStateDescription(arrow, if (open) "Expanded" else "Collapsed")
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // The observer can be replaced after attach changes, so the listener is removed only from
        // one that is still alive.
        if (header.viewTreeObserver.isAlive) header.viewTreeObserver.removeOnPreDrawListener(listener)
        bar.removeView(panel)
    }

    companion object {
        /**
         * True only for portrait screens whose smallest width is under 600 dp.
         */
        fun applies(view: View): Boolean {
            val config = view.resources.configuration
            return config.smallestScreenWidthDp < 600 &&
                config.orientation == Configuration.ORIENTATION_PORTRAIT
        }
    }
}
