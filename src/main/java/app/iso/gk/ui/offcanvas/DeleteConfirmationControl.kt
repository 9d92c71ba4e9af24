package app.iso.gk.ui.offcanvas

import android.view.View
import android.widget.LinearLayout
import app.iso.gk.utils.SettingsSharedPrefs

/**
 * The organize menu's switch for the question asked before an item is deleted; it stores the
 * inverse in SettingsSharedPrefs' skip flag. The view is left unattached for the caller to place.
 */
internal object DeleteConfirmationControl {
    fun create(menu: GroupedMenuUi): View = LinearLayout(menu.context).apply {
        orientation = LinearLayout.VERTICAL
        SharedToggleControls.add(
            menu,
            "Confirm before deleting",
            { !SettingsSharedPrefs.shouldSkipDeleteConfirmation(menu.context) },
            parent = this,
        ) { confirm -> SettingsSharedPrefs.setSkipDeleteConfirmation(!confirm, menu.context) }
    }
}
