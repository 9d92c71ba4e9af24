/*
 * Builds a horizontal row of borderless icon toggles for one sorting scope and hands it, with the
 * app bar and header, to ExpandedHeaderActions. The row holds, left to right, an optional
 * duplicate finder, an optional cloud toggle, the pin toggle and an optional heart toggle. Clicks
 * only write flags, either through PrioritySorting or straight into its preferences file. One
 * listener watches that file and the "Settings" file, and for keys in this scope it repaints the
 * buttons and calls changed. The listener is registered during construction and removed when the
 * owner's lifecycle reaches onDestroy.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import app.iso.gk.R

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.color.MaterialColors

/** Row of priority-sorting toggles placed in an expanded header for one scope. */
class PriorityHeader(
    owner: LifecycleOwner,
    private val appBar: AppBarLayout,
    private val header: CollapsingToolbarLayout,
    private val scope: String,
    showHeart: Boolean = true,
    findDuplicates: (() -> Unit)? = null,
    private val compactHeader: Boolean = true,
    showCloud: Boolean = false,
    private val changed: () -> Unit
) : DefaultLifecycleObserver {
    /**
     * Taken from the header view, so theme attributes such as colorPrimary resolve against the
     * header's theme.
     */
    private val context = header.context
    private val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; tag = "priorityControls" }
    private val pin = button(R.drawable.ic_pin, R.id.btnPriorityPin)
    /**
     * Stays null when showCloud is false, and every later use of cloud is null-guarded.
     */
    private val cloud = if (showCloud) button(R.drawable.ic_sync_cloud, R.id.btnPriorityCloud) else null
    private val heart = button(R.drawable.ic_favorites, R.id.btnPriorityHeart)
    private val prefs = PrioritySorting.prefs(context)
    private val settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
    /**
     * A null key is treated as "anything may have changed". Otherwise only keys prefixed
     * "<scope>:" trigger a repaint, so other scopes sharing either file are ignored.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == null || key.startsWith("$scope:")) { refresh(); changed() }
    }
    init {
        // Writes the resolved favourites flag (scope defaults applied by PrioritySorting) before
        // any listener is registered. The library scope is excluded.
        if (showHeart && scope != PrioritySorting.LIBRARY && !prefs.contains("$scope:favorites")) {
            prefs.edit().putBoolean("$scope:favorites", PrioritySorting.favorites(context, scope)).apply()
        }
        // Added first, so the duplicate finder sits at the left end of the row.
        findDuplicates?.let { duplicates ->
            val duplicateButton = button(R.drawable.ic_duplicates, R.id.btnFindDuplicates).apply {
                contentDescription = "Find likely duplicates"
                setOnClickListener { duplicates() }
                // This tint is set once here, and refresh never touches it.
                imageTintList = ColorStateList.valueOf(MaterialColors.getColor(header, android.R.attr.textColorSecondary))
            }
            // Every control is 48dp wide and 44dp tall in a compact header, otherwise 48dp tall.
            row.addView(duplicateButton, LinearLayout.LayoutParams(dp(48), dp(if (compactHeader) 44 else 48)))
        }
        cloud?.let { button ->
            button.visibility = View.GONE
            row.addView(button, LinearLayout.LayoutParams(dp(48), dp(if (compactHeader) 44 else 48)))
            // Only flips "<scope>:cloud". The button's look updates when preferenceListener sees
            // that key and calls refresh.
            button.setOnClickListener {
                prefs.edit().putBoolean("$scope:cloud", !prefs.getBoolean("$scope:cloud", false)).apply()
            }
        }
        row.addView(pin, LinearLayout.LayoutParams(dp(48), dp(if (compactHeader) 44 else 48)))
        if (showHeart) {
            row.addView(heart, LinearLayout.LayoutParams(dp(48), dp(if (compactHeader) 44 else 48)))
        }
        // The row is handed over here, and the created object is not kept.
        ExpandedHeaderActions(owner, appBar, header, row, compactHeader)
        // Reads the current value and writes its inverse. The repaint and the changed callback
        // come from the preference listener, not from this click handler.
        pin.setOnClickListener { PrioritySorting.setPins(context, scope, !PrioritySorting.pins(context, scope)) }
        heart.setOnClickListener { PrioritySorting.setFavorites(context, scope, !PrioritySorting.favorites(context, scope)) }
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener)
        settings.registerOnSharedPreferenceChangeListener(preferenceListener)
        // Needed so onDestroy runs and both listeners are unregistered.
        owner.lifecycle.addObserver(this)
        // Paints the initial state, since no preference change has fired yet.
        refresh()
    }
    /**
     * Converts dp to whole pixels by truncation, for example 44dp at density 2.75 gives 121px.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
    /** Borderless icon button used for every control in the row. */
    private fun button(icon: Int, id: Int) = ImageButton(context).apply {
        this.id = id
        setImageResource(icon)
        // Vertical padding plus icon equals the height: 10+10 leaves 24dp of a 44dp button, and
        // 12+12 leaves 24dp of a 48dp one.
        setPadding(dp(12), dp(if (compactHeader) 10 else 12), dp(12), dp(if (compactHeader) 10 else 12))
        val outValue = TypedValue()
        // Resolves the theme attribute to a drawable resource id, giving a borderless ripple.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)
        setBackgroundResource(outValue.resourceId)
    }
    /**
     * Has no effect when the header was built without a cloud button.
     */
    fun showCloudAccess(available: Boolean) { cloud?.visibility = if (available) View.VISIBLE else View.GONE }
    private fun refresh() {
        cloud?.let { button ->
            button.isSelected = prefs.getBoolean("$scope:cloud", false)
            button.alpha = if (button.isSelected) 1f else .55f
            // Uses the same on/off styling as bind: primary tint at full opacity when on,
            // secondary text colour at 55% opacity when off.
            button.imageTintList = ColorStateList.valueOf(MaterialColors.getColor(header, if (button.isSelected) R.attr.colorPrimary else android.R.attr.textColorSecondary))
            button.contentDescription = "Cloud albums first: ${if (button.isSelected) "On" else "Off"}"
            androidx.appcompat.widget.TooltipCompat.setTooltipText(button, button.contentDescription)
        }
        bind(pin, PrioritySorting.pins(context, scope), R.string.pinned_first)
        val favorites = PrioritySorting.favorites(context, scope)
        // The icon also swaps between filled and outline hearts, not just its tint.
        heart.setImageResource(if (favorites) R.drawable.ic_favorites else R.drawable.ic_not_favorite)
        bind(heart, favorites, R.string.priority_favorites_first)
        // Preserve the heart colour — the shared tint from bind would otherwise override it.
        if (favorites) heart.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.favorite_active))
    }
    /**
     * Applies the shared on/off look and sets an accessible label of the form "<label>: <on/off
     * text>", which is reused as the tooltip.
     */
    private fun bind(button: ImageButton, on: Boolean, label: Int) {
        button.isSelected = on
        button.imageTintList = ColorStateList.valueOf(MaterialColors.getColor(header, if (on) R.attr.colorPrimary else android.R.attr.textColorSecondary))
        button.alpha = if (on) 1f else .55f
        button.contentDescription = "${context.getString(label)}: ${context.getString(if (on) R.string.priority_on else R.string.priority_off)}"
        androidx.appcompat.widget.TooltipCompat.setTooltipText(button, button.contentDescription)
    }
    /**
     * Unregisters both listeners so that, after the owner is destroyed, prefs edits no longer
     * repaint these views or call changed.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        settings.unregisterOnSharedPreferenceChangeListener(preferenceListener)
    }
}
