/*
 * Shows a strip of checkable chips for A–Z, "#" and, on demand, 0–9, and toggles the tapped value
 * in an AlphabetSearchFilter. render is the central step: it picks visibility from a stored
 * preference when a visibility scope is given, or else from the search state. It then builds rows
 * lazily, resizes any collapsing header and syncs every chip's checked state to filter.selected.
 * With a scope, the strip adds a show/hide button beside the find-duplicates button after attach,
 * moves itself into the collapsing toolbar, and re-renders when the preference changes. Letter and
 * digit taps toggle the filter, re-render, hide the keyboard and then call changed.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.TypedValue
import android.view.Gravity
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.TooltipCompat
import app.iso.gk.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.chip.Chip
import com.google.android.material.color.MaterialColors
import kotlin.math.abs

/**
 * hideKeyboard runs after every chip tap, but changed runs only after letter or digit chips, not
 * after the numbers toggle.
 */
class AlphabetSearchStrip(
    parent: ViewGroup,
    search: View,
    private val filter: AlphabetSearchFilter,
    private val twoLetterRows: Boolean = false,
    visibilityScope: String? = null,
    private val hideKeyboard: () -> Unit,
    private val changed: () -> Unit,
) {
    /**
     * Supplies hideKeyboard as a call to closeSearchKeyboard on the given SearchView, so callers
     * with a SearchView pass only changed.
     */
    constructor(
        parent: ViewGroup,
        search: SearchView,
        filter: AlphabetSearchFilter,
        twoLetterRows: Boolean = false,
        visibilityScope: String? = null,
        changed: () -> Unit,
    ) : this(parent, search, filter, twoLetterRows, visibilityScope, { search.closeSearchKeyboard() }, changed)

    private val context = parent.context
    /**
     * Maps each label ("A".."Z", "#", "0".."9") to its chip so render can set every checked state
     * from the filter.
     */
    private val buttons = mutableMapOf<String, Chip>()
    /**
     * A null key means no scope: visibility then follows search expansion, and no listener, button
     * or header move is installed.
     */
    private val visibilityKey = visibilityScope?.let { "AlphabetShortcutsVisible:$it" }
    private val preferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
    /**
     * Re-renders with the last search state; a null key, as sent when preferences are cleared,
     * also triggers it.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (visibilityKey != null && (key == null || key == visibilityKey)) render(searchExpanded)
    }

    private var searchExpanded = false
    /**
     * Starts expanded when a single digit is already selected, so selected digit chips show on the
     * first render.
     */
    private var numbersExpanded = filter.selected.any { it.length == 1 && it[0] in '0'..'9' }
    private var visibilityButton: ImageButton? = null
    val view = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val lettersView = scrollRow("Alphabet shortcuts")
    private val numbersView = scrollRow("Number shortcuts")
    /**
     * Lazy, so the chip exists only once the letter rows are built; it flips numbersExpanded
     * without touching the filter.
     */
    private val numberToggle by lazy {
        Chip(context).apply {
            text = "0"
            isCheckable = true
            isCheckedIconVisible = false
            setEnsureMinTouchTargetSize(true)
            minWidth = dp(48)
            setOnClickListener {
                numbersExpanded = !numbersExpanded
                render(true)
                hideKeyboard()
            }
        }
    }

    init {
        // Lets code holding the view reach this strip through its tag.
        if (visibilityKey != null) view.setTag(R.id.alphabetScrollStrip, this)
        parent.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // With a scope, this first render ignores the search state and takes visibility from the
        // preference.
        render(search.visibility == View.VISIBLE)
        if (visibilityKey != null) {
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                // Runs on every attach; both install methods return early once done, so repeats
                // are harmless.
                override fun onViewAttachedToWindow(v: View) {
                    preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
                    parent.post {
                        installVisibilityButton(parent)
                        installScrollingHeader(parent)
                        render(searchExpanded)
                    }
                }

                override fun onViewDetachedFromWindow(v: View) {
                    preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
                }
            })
            // The strip was added to parent before this listener, so an attach that already
            // happened is missed and registration is done here directly.
            if (view.isAttachedToWindow) preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
            // Posted so the install runs after construction; either install returns quietly if its
            // header or button is not found.
            parent.post {
                installVisibilityButton(parent)
                installScrollingHeader(parent)
                render(searchExpanded)
            }
        }
    }

    /** Hides the strip while scrolled, unless it is anchored inside a collapsing header. */
    private var hiddenByScroll = false

    /**
     * Re-renders only on a real change; inside a collapsing header the flag has no visible effect,
     * as render shows.
     */
    fun setHiddenByScroll(hidden: Boolean) {
        if (hiddenByScroll == hidden) return
        hiddenByScroll = hidden
        render(searchExpanded)
    }

    private var scrollingHeader: CollapsingToolbarLayout? = null
    private var baseHeaderHeight = 0
    private var baseTitleBottom = 0
    private val rowBottomMargins = mutableMapOf<View, Int>()

    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    /** Moves the strip into the collapsing header and records the header height, the expanded
     *  title margin and the bottom margins of the bottom-anchored header rows. */
    private fun installScrollingHeader(parent: ViewGroup) {
        // Skips the move when there is no scope, it was already done, there is no header, or the
        // header height is not a fixed positive size that a reserve can be added to.
        if (visibilityKey == null || scrollingHeader != null) return
        val header = parent.findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar) ?: return
        baseHeaderHeight = header.layoutParams.height
        if (baseHeaderHeight <= 0) return
        baseTitleBottom = header.expandedTitleMarginBottom
        for (index in 0 until header.childCount) {
            val row = header.getChildAt(index)
            val layout = row.layoutParams as? CollapsingToolbarLayout.LayoutParams ?: continue
            // Only bottom-anchored rows other than the toolbar are recorded, since those are the
            // ones pushed up by the reserve.
            if (row.id == R.id.toolbar || layout.gravity and Gravity.VERTICAL_GRAVITY_MASK != Gravity.BOTTOM) continue
            rowBottomMargins[row] = layout.bottomMargin
        }
        // The view must leave its current parent before it can be added to the header.
        parent.removeView(view)
        // Anchor the shortcuts at the bottom of the collapsing header.
        header.addView(
            view,
            0,
            CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { gravity = Gravity.BOTTOM },
        )
        // Brought to front so the toolbar is drawn above the strip that now sits at index 0.
        header.findViewById<View>(R.id.toolbar)?.apply {
            setBackgroundColor(MaterialColors.getColor(this, R.attr.colorSurface))
            bringToFront()
        }
        scrollingHeader = header
        parent.setTag(R.id.alphabetScrollStrip, this)
        render(searchExpanded)
    }

    private fun updateScrollingHeight(showStrip: Boolean) {
        val header = scrollingHeader ?: return
        // view always holds numbersView last, so childCount - 1 counts the letter rows. Two letter
        // rows with numbers expanded give 3 - 1 + 1 = 3 rows, reserving 144dp.
        val rows = if (showStrip) view.childCount - 1 + (if (numbersExpanded) 1 else 0) else 0
        val reserve = dp(48) * rows
        val targetHeight = baseHeaderHeight + reserve
        // Compares first so a render with unchanged sizes does not assign new layout params.
        if (header.layoutParams.height != targetHeight) header.layoutParams = header.layoutParams.apply { height = targetHeight }
        if (header.expandedTitleMarginBottom != baseTitleBottom + reserve) header.expandedTitleMarginBottom = baseTitleBottom + reserve
        rowBottomMargins.forEach { (row, base) ->
            val layout = row.layoutParams as CollapsingToolbarLayout.LayoutParams
            val targetMargin = base + reserve
            if (layout.bottomMargin != targetMargin) {
                layout.bottomMargin = targetMargin
                // Assigning the params back makes the row re-measure with its new margin.
                row.layoutParams = layout
            }
        }
    }

    private fun scrollRow(description: String) = object : HorizontalScrollView(context) {
        /** Converts mouse-wheel notches from a pointing device into horizontal movement. */
        override fun onGenericMotionEvent(event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_SCROLL && event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) {
                val vertical = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
                val horizontal = event.getAxisValue(MotionEvent.AXIS_HSCROLL)
                // Takes the dominant axis; vertical is negated, so VSCROLL -1 with HSCROLL 0 gives
                // delta 1 and scrolls right by 64dp.
                val delta = if (abs(horizontal) > abs(vertical)) horizontal else -vertical
                if (delta != 0f) {
                    scrollBy((delta * 64f * resources.displayMetrics.density).toInt(), 0)
                    return true
                }
            }
            return super.onGenericMotionEvent(event)
        }
    }.apply {
        contentDescription = description
        isHorizontalScrollBarEnabled = false
        isHorizontalFadingEdgeEnabled = true
        fadingEdgeLength = dp(24)
    }

    /**
     * Horizontal row with 12dp side padding.
     */
    private fun row() = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; setPadding(dp(12), 0, dp(12), 0) }

    private fun addShortcut(row: LinearLayout, letter: String) {
        buttons[letter] = Chip(context).apply {
            text = letter
            isCheckable = true
            isCheckedIconVisible = false
            setEnsureMinTouchTargetSize(true)
            minWidth = dp(48)
            contentDescription = context.getString(R.string.alphabet_letter, letter)
            setOnClickListener {
                // A false result means the filter refused the value; render still runs and resets
                // the chip, which checked itself on tap, to filter.selected.
                if (!filter.toggle(letter)) {
                    Toast.makeText(context, R.string.alphabet_limit, Toast.LENGTH_SHORT).show()
                }
                render(true)
                hideKeyboard()
                changed()
            }
            row.addView(this, LinearLayout.LayoutParams(dp(52), dp(48)))
        }
    }

    private fun ensureLetterShortcuts() {
        // A non-empty lettersView marks the rows as built, so they are built once.
        if (lettersView.childCount != 0) return
        val firstRow = row()
        val secondRow = if (twoLetterRows) row() else null
        // The "numbers" entry becomes the toggle chip. With 28 values, splitAt is 14: toggle plus
        // A–M on the first row, N–Z plus "#" on the second.
        val values = listOf("numbers") + ('A'..'Z').map(Char::toString) + "#"
        val splitAt = (values.size + 1) / 2
        values.forEachIndexed { index, value ->
            val target = if (secondRow != null && index >= splitAt) secondRow else firstRow
            if (value == "numbers") target.addView(numberToggle, LinearLayout.LayoutParams(dp(52), dp(48))) else addShortcut(target, value)
        }
        lettersView.addView(firstRow)
        // Child order is letters, optional second row, then numbers; updateScrollingHeight depends
        // on numbersView always being last.
        view.addView(lettersView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)))
        secondRow?.let { row -> view.addView(scrollRow("Alphabet shortcuts, second row").apply { addView(row) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48))) }
        view.addView(numbersView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)))
    }

    private fun installVisibilityButton(parent: ViewGroup) {
        if (visibilityButton != null) return
        val findButton = parent.findViewById<ImageButton>(R.id.btnFindDuplicates) ?: return
        // In compact phone headers the button goes into the "priorityControls" row when it exists,
        // else beside the find button.
        val holder = if (CompactPhoneHeader.applies(parent)) {
            parent.findViewWithTag<LinearLayout>("priorityControls") ?: (findButton.parent as? LinearLayout ?: return)
        } else {
            findButton.parent as? LinearLayout ?: return
        }
        val appBarLayout = parent as? AppBarLayout
        val button = AppCompatImageButton(context).apply {
            id = R.id.btnToggleAlphabet
            setPadding(findButton.paddingLeft, findButton.paddingTop, findButton.paddingRight, findButton.paddingBottom)
            imageTintList = findButton.imageTintList
            val feedback = TypedValue()
            context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, feedback, true)
            setBackgroundResource(feedback.resourceId)
            setOnClickListener {
                visibilityKey?.let { key ->
                    preferences.edit().putBoolean(key, !preferences.getBoolean(key, true)).apply()
                }
                // Expands the app bar at once, without animation.
                appBarLayout?.setExpanded(true, false)
            }
        }
        // Inserted just before the find button; coerceAtLeast(0) falls back to the first slot if
        // the index is -1.
        holder.addView(button, holder.indexOfChild(findButton).coerceAtLeast(0), LinearLayout.LayoutParams(findButton.layoutParams.width, findButton.layoutParams.height))
        visibilityButton = button
        (parent.findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar))?.expandedTitleMarginEnd =
            holder.childCount * findButton.layoutParams.width + dp(24)
    }

    fun render(expanded: Boolean) {
        searchExpanded = expanded
        // With a scope, the preference (default true) decides and expanded is only stored; without
        // one, expanded decides.
        val visible = visibilityKey?.let { preferences.getBoolean(it, true) } ?: expanded
        if (visible) {
            ensureLetterShortcuts()
            // The digit row is built the first time numbers are expanded while the strip is
            // visible.
            if (numbersExpanded && numbersView.childCount == 0) {
                numbersView.addView(row().apply { ('0'..'9').forEach { addShortcut(this, it.toString()) } })
            }
        }
        updateScrollingHeight(visible)
        // hiddenByScroll hides the strip only while it is not inside a collapsing header.
        view.visibility = if (!visible || (hiddenByScroll && scrollingHeader == null)) View.GONE else View.VISIBLE
        visibilityButton?.apply {
            setImageResource(if (visible) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down)
            isSelected = visible
            contentDescription = context.getString(if (visible) R.string.alphabet_hide_shortcuts else R.string.alphabet_show_shortcuts)
            TooltipCompat.setTooltipText(this, contentDescription)
        }
        numbersView.visibility = if (!numbersExpanded) View.GONE else View.VISIBLE
        // Guarded so the lazy toggle is not created before the letter rows exist.
        if (lettersView.childCount != 0) {
            numberToggle.isChecked = numbersExpanded
            numberToggle.contentDescription = context.getString(if (numbersExpanded) R.string.alphabet_hide_numbers else R.string.alphabet_show_numbers)
        }
        // Sets every chip from the filter, which also undoes a refused toggle.
        buttons.forEach { (value, button) -> button.isChecked = value in filter.selected }
    }
}
