package app.iso.gk.utils

import android.content.Context
import java.io.File

/**
 * Keeps hidden and excluded marks with a file after a rename, and remembers the renamed path of
 * each marked id so the visibility list can name it before the media index catches up.
 */
object FileVisibilityAliases {
    private const val PREFS = "file-visibility-aliases"

    /** Moves the marks of oldId to newId and rewrites remembered paths under old to new. */
    fun rebase(context: Context, old: String, new: String, oldId: Long? = null, newId: Long? = null) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val edit = prefs.edit()
        prefs.all.forEach { (id, value) ->
            val path = value as? String ?: return@forEach
            FolderRenamePaths.rebase(path, old, new)?.let { edit.putString(id, it) }
        }
        if (oldId != null && newId != null && oldId != newId) {
            val key = oldId.toString()
            val hidden = key in SettingsSharedPrefs.getHiddenMediaIds(context)
            val excluded = key in SettingsSharedPrefs.getExcludedMediaIds(context)
            if (hidden) {
                SettingsSharedPrefs.removeHiddenMediaIds(listOf(oldId), context)
                SettingsSharedPrefs.addHiddenMediaIds(listOf(newId), context)
            }
            if (excluded) {
                SettingsSharedPrefs.removeExcludedMediaIds(listOf(oldId), context)
                SettingsSharedPrefs.addExcludedMediaIds(listOf(newId), context)
            }
            edit.remove(key)
            if (hidden || excluded) edit.putString(newId.toString(), new)
        }
        edit.apply()
    }

    /** The file name last recorded for a marked id, or null when none was recorded. */
    fun label(context: Context, id: String): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(id, null)?.let { File(it).name }
}
