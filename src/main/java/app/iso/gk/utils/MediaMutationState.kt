/*
 * Moves an item's hidden and excluded flags from oldId to newId after a change. The new id is
 * added before the old one is removed, and equal ids skip all work.
 */
package app.iso.gk.utils

import android.content.Context

fun remapVisibilityAfterMutation(
    context: Context,
    oldId: Long,
    newId: Long,
) {
    if (oldId == newId) return

    if (SettingsSharedPrefs.getHiddenMediaIds(context).contains(oldId.toString())) {
        SettingsSharedPrefs.addHiddenMediaIds(listOf(newId), context)
        SettingsSharedPrefs.removeHiddenMediaIds(listOf(oldId), context)
    }

    if (SettingsSharedPrefs.getExcludedMediaIds(context).contains(oldId.toString())) {
        SettingsSharedPrefs.addExcludedMediaIds(listOf(newId), context)
        SettingsSharedPrefs.removeExcludedMediaIds(listOf(oldId), context)
    }
}
