/*
 * Keeps per-pane settings for a two-pane viewer in the "Settings" preferences and shows a bottom
 * sheet for editing them. Column counts go through a key chosen from cover-screen state and
 * orientation, and fall back to the plain per-side key. Browse helpers find which pane host a view
 * sits in and route its grid column count either to that pane's setting or to the app's general
 * span counts. In show, a Compose snapshot is keyed on the selected side and a refresh counter.
 * Each edit writes preferences and bumps the counter, as does a preference listener registered
 * while the sheet is attached.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.content.SharedPreferences
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.iso.gk.R
import app.iso.gk.billing.ProSheet
import app.iso.gk.ui.offcanvas.GroupedMenuUi
import app.iso.gk.ui.offcanvas.SharedProCard
import app.iso.gk.utils.CompactChoiceStyle
import app.iso.gk.utils.FoldCoverColumns
import app.iso.gk.utils.GridColumnTransition
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.WindowLayoutUtil
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.ScreenHeader
import app.obvoto.shared.gestures.GalleryColumnDefaults
import app.obvoto.shared.screens.SplitPanePreferencesColors
import app.obvoto.shared.screens.SplitPanePreferencesContent
import app.obvoto.shared.screens.SplitPanePreferencesState
import app.obvoto.shared.screens.splitPaneDestinations
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

object SplitPaneSettings {
    /**
     * Every key this object reads or writes starts with this prefix, and the listener in show
     * reacts only to keys that do.
     */
    const val PREFIX = "viewer.split."

    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("Settings", Context.MODE_PRIVATE)

    // Fold cover screens keep their own column count per orientation.
    private fun paneKey(c: Context, side: String): String {
        // For example, side "left" gives "viewer.split.left.columns" off the cover screen and
        // "viewer.split.left.columns.cover.landscape" on a cover screen in landscape.
        val key = "$PREFIX$side.columns"
        if (!FoldCoverColumns.isCover(c)) return key
        return if (WindowLayoutUtil.shouldUseLandscapeColumns(c)) "$key.cover.landscape"
        else "$key.cover.portrait"
    }

    /**
     * This is the shared upper bound for reading, writing and the dialog's stepper, recomputed
     * from the given context on each call.
     */
    private fun paneMaximum(c: Context) =
        GridColumnTransition.displayMaximum(SettingsSortTarget.ALBUMS, c, 8)

    fun columns(c: Context, side: String): Int {
        val preferences = prefs(c)
        // The cover-specific key is read first, then the plain side key, then 0, and the result is
        // clamped to 0..maximum. A stored 10 with a maximum of 6 reads back as 6.
        return preferences.getInt(paneKey(c, side), preferences.getInt("$PREFIX$side.columns", 0))
            .coerceIn(0, paneMaximum(c))
    }

    fun columns(c: Context, side: String, value: Int) {
        // Only the key for the current cover state and orientation is written, so the plain key
        // still serves as the fallback for cover orientations that have no value of their own.
        prefs(c).edit().putInt(paneKey(c, side), value.coerceIn(0, paneMaximum(c))).apply()
    }

    /**
     * A side is returned only when the target has wide media columns and the view lies inside a
     * pane host. Null sends the callers below to the general span counts.
     */
    fun browseSide(view: View, target: SettingsSortTarget) =
        if (GridColumnTransition.hasWideMediaColumns(target)) side(view) else null

    /**
     * When a side is found, the landscape flag is ignored and the pane's stored count, 0 if unset,
     * is passed through GalleryColumnDefaults.splitPane.
     */
    fun browseColumns(
        view: View,
        target: SettingsSortTarget,
        landscape: Boolean
    ) = browseSide(view, target)?.let { GalleryColumnDefaults.splitPane(columns(view.context, it)) }
        ?: if (landscape) SettingsSharedPrefs.getLandscapeSpanCount(target, view.context)
        else SettingsSharedPrefs.getPortraitSpanCount(target, view.context)

    fun saveBrowseColumns(
        view: View,
        target: SettingsSortTarget,
        landscape: Boolean,
        value: Int
    ) {
        // The return exits saveBrowseColumns, so a pane value never also lands in the general span
        // counts.
        browseSide(view, target)?.let { columns(view.context, it, value); return }
        if (landscape) SettingsSharedPrefs.setLandscapeSpanCount(target, value, view.context)
        else SettingsSharedPrefs.setPortraitSpanCount(target, value, view.context)
    }

    fun stacked(c: Context) = prefs(c).getBoolean("${PREFIX}stacked", false)

    fun stacked(c: Context, value: Boolean) {
        prefs(c).edit().putBoolean("${PREFIX}stacked", value).apply()
    }

    /**
     * Walks up the parent chain and stops at the nearest view with either host id. It returns null
     * once a parent is not a View.
     */
    fun side(view: View): String? {
        var current: View? = view
        while (current != null) {
            when (current.id) {
                R.id.viewerBrowserHost -> return "right"
                R.id.viewerLeftBrowserHost -> return "left"
            }
            current = (current.parent as? View)
        }
        return null
    }

    /**
     * Keys are built as PREFIX + side + ".show" + suffix. The dialog writes the same pattern using
     * splitPaneDestinations names, so the names must match for its toggles to affect these tabs.
     */
    private val navigation = mapOf(
        R.id.favoritesFragment to "Favorites",
        R.id.albumsFragment to "Albums",
        R.id.musicAlbumsFragment to "Music",
        R.id.filesFragment to "Files"
    )

    /**
     * Menu items that are absent are skipped, and tabs with no stored value stay visible.
     */
    fun applyTabs(c: Context, side: String, menu: Menu) {
        navigation.forEach { (id, key) ->
            menu.findItem(id)?.isVisible = prefs(c).getBoolean("$PREFIX$side.show$key", true)
        }
    }

    /**
     * The text size in pixels is converted to sp through the density, so Compose text matches the
     * size of the View-styled widgets.
     */
    private fun TextView.composeTextStyle(density: Density) = TextStyle(
        color = Color(currentTextColor),
        fontSize = with(density) { textSize.toSp() },
        fontFamily = FontFamily(typeface)
    )

    fun show(activity: FragmentActivity) {
        val dialog = BottomSheetDialog(activity)
        // Dismisses the sheet when the activity is destroyed. The dismiss listener removes the
        // observer, so a closed sheet is not kept by the lifecycle.
        val autoDismiss = object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = dialog.dismiss()
        }
        activity.lifecycle.addObserver(autoDismiss)
        dialog.setOnDismissListener { activity.lifecycle.removeObserver(autoDismiss) }
        val menu = GroupedMenuUi(activity)
        val prefs = prefs(activity)
        // The state snapshot is remembered against this value, so any increment makes it re-read
        // preferences.
        val refresh = mutableIntStateOf(0)
        // These text views and the outlined button are not added to any layout here; they only
        // supply themed text styles and colors.
        val detail = TextView(activity).apply { textSize = 12f }
        val title = TextView(activity).apply { textSize = 16f }
        val heading = TextView(activity).apply { textSize = 22f }
        val button = MaterialButton(activity, null, R.attr.materialButtonOutlinedStyle)
            .also(CompactChoiceStyle::button)
        val shortcut = menu.shortcutButton("+") {}
        // Used to read the colors of an enabled, checked choice button; a missing tint list gives
        // Color(0).
        val checkedState = intArrayOf(android.R.attr.state_enabled, android.R.attr.state_checked)

        // Theme attributes are resolved against menu.column.
        fun color(attr: Int) = Color(MaterialColors.getColor(menu.column, attr))

        val colors = SplitPanePreferencesColors(
            color(R.attr.colorPrimary),
            color(R.attr.colorOnPrimary),
            color(R.attr.colorSurfaceVariant),
            color(R.attr.colorOnSurfaceVariant),
            color(R.attr.colorOutline),
            Color(button.backgroundTintList?.getColorForState(checkedState, 0) ?: 0),
            Color(button.textColors.getColorForState(checkedState, button.currentTextColor)),
            Color(shortcut.backgroundTintList?.defaultColor ?: 0),
            Color(shortcut.currentTextColor)
        )

        val compose = ComposeView(activity).apply {
            tag = "shared.split.pane.preferences"
            // The composition is disposed when the view leaves the window, which ends all
            // remembered state with it.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
            setContent {
                // Each opening of the sheet starts on the left pane; the chosen side is not saved.
                val side = remember { mutableStateOf("left") }
                val density = LocalDensity.current
                val currentSide = side.value
                // A new snapshot is built when the side changes or the counter moves, reading
                // stacked, columns, visible destinations and the maximum straight from
                // preferences.
                val state = remember(currentSide, refresh.intValue) {
                    SplitPanePreferencesState(
                        side = currentSide,
                        stacked = stacked(activity),
                        columns = columns(activity, currentSide),
                        visible = splitPaneDestinations.filterTo(mutableSetOf()) {
                            prefs.getBoolean("$PREFIX$currentSide.show$it", true)
                        },
                        maximumColumns = paneMaximum(activity)
                    )
                }
                // Each callback writes first and then bumps the counter. Column edits go through
                // the clamping setter and use the side selected at the moment of the change.
                SplitPanePreferencesContent(
                    state = state,
                    onSide = { side.value = it },
                    onStacked = { stacked(activity, it); refresh.intValue++ },
                    onColumns = { columns(activity, side.value, it); refresh.intValue++ },
                    onVisible = { name, shown ->
                        prefs.edit().putBoolean("$PREFIX${side.value}.show$name", shown).apply()
                        refresh.intValue++
                    },
                    titleStyle = title.composeTextStyle(density),
                    detailStyle = detail.composeTextStyle(density)
                        .copy(color = color(android.R.attr.textColorSecondary)),
                    choiceStyle = button.composeTextStyle(density),
                    stepperStyle = shortcut.composeTextStyle(density),
                    colors = colors,
                    layoutDescription = "Phones use split view in landscape. Tablets support either orientation.",
                    controlsDescription = "Each pane’s Settings button opens its photo or video controls while viewing media.",
                    header = {
                        SharedProCard.Content(activity) { ProSheet.showOnce(activity.supportFragmentManager) }
                        ScreenHeader(
                            title = "Split Pane settings",
                            titleStyle = heading.composeTextStyle(density)
                        ) {
                            HeaderAction(
                                label = "Close",
                                onClick = dialog::dismiss
                            ) {
                                Icon(
                                    painter = painterResource(R.drawable.ic_close),
                                    contentDescription = null,
                                    modifier = Modifier.size(24.dp),
                                    tint = Color(heading.currentTextColor)
                                )
                            }
                        }
                    }
                )
            }
        }
        // Only keys with the prefix count, and a null key is ignored. The bump is posted to the
        // view and skipped if the sheet has been detached by the time it runs.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key?.startsWith(PREFIX) == true) compose.post {
                if (compose.isAttachedToWindow) refresh.intValue++
            }
        }
        compose.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // The listener is registered only while attached. The bump on attach picks up any
                // change made while it was not listening.
                prefs.registerOnSharedPreferenceChangeListener(listener)
                refresh.intValue++
            }
            override fun onViewDetachedFromWindow(v: View) {
                prefs.unregisterOnSharedPreferenceChangeListener(listener)
            }
        })
        // The Compose view is appended below whatever GroupedMenuUi already placed in its column,
        // at full width.
        menu.column.addView(compose, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        menu.showExpanded(dialog)
    }
}
