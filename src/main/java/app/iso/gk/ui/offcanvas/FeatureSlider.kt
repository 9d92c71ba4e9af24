/*
 * Adds a horizontally scrolling row of labeled shortcut tiles to a grouped menu's column, one tile
 * for each navigation feature not already visible in the bottom navigation bar. Titles come from
 * NavigationCustomization options, and icons come from the bottom navigation menu resource.
 * Tapping a tile passes the sheet and feature id to SheetNavigationActions.openFeature. The row is
 * filled once, when addTo runs.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.PopupMenu
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.DialogFragment
import app.iso.gk.R
import app.iso.gk.ui.mainnavigation.GalleryBottomNavigationView
import app.iso.gk.utils.NavigationCustomization

object FeatureSlider {

    fun addTo(menu: GroupedMenuUi, sheet: DialogFragment) {
        val context = menu.context
        // The PopupMenu only supplies an empty Menu to inflate into, so icons can be looked up by
        // item id; the popup is never shown.
        val bottomMenu = PopupMenu(context, menu.column).menu
        MenuInflater(context).inflate(R.menu.bottom_nav_menu, bottomMenu)
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(menu.dp(4), menu.dp(4), menu.dp(4), menu.dp(8))
        }
        val scroll = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = true
            addView(row)
            contentDescription = "Feature shortcuts"
        }
        menu.column.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        fun renderRow() {
            row.removeAllViews()
            val customization = NavigationCustomization.initial(context)
            val source = NavigationCustomization.getAlphabeticalOptions().map { it.id }
            // The activity's live bottom navigation wins; if the sheet has no activity or the view
            // is missing, the saved customization's shown set is used instead.
            val shownInNavigation = (sheet.activity?.findViewById<GalleryBottomNavigationView>(R.id.nav_view)
                ?.menu
                ?.let { nav -> (0 until nav.size()).map { nav.getItem(it) }.filter { it.isVisible }.map { it.itemId }.toSet() }
                ?: customization.shown)
            val features = source.filterNot {
                // Settings, recycle bin and auto-organize never become tiles, and anything already
                // in navigation is skipped, so a feature shows in only one place.
                it in setOf(R.id.bottomSettings, R.id.recycleBinNavItem, R.id.autoOrganizeFragment) ||
                    it in shownInNavigation
            }
            features.forEach { id ->
                val option = NavigationCustomization.options.first { it.id == id }
                // The library feature uses its own list drawable instead of the menu item's icon.
                val icon = if (id == R.id.libraryFragment) {
                    AppCompatResources.getDrawable(context, R.drawable.ic_library_list)
                } else {
                    // mutate gives this tile its own drawable state, so changes to it do not
                    // spread to other users of the same drawable.
                    bottomMenu.findItem(id).icon?.mutate()
                }
                row.addView(
                    LabeledShortcutTile.create(
                        context,
                        if (option.title == "Duplicates") "Duplicates\nScan" else option.title,
                        icon
                    ) {
                        SheetNavigationActions.openFeature(sheet, id)
                    },
                    LinearLayout.LayoutParams(menu.dp(108), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        marginEnd = menu.dp(8)
                    }
                )
            }
            // Resets the scroll position to the first tile.
            scroll.scrollTo(0, 0)
        }

        renderRow()
    }
}
