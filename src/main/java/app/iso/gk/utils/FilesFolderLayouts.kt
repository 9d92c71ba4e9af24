package app.iso.gk.utils

import android.content.Context

/**
 * Per-folder layout of the Files tab (grid or list and its columns), kept in the Settings
 * preferences under "filesFolderLayout:<orientation>:<path>" as "LAYOUT:columns".
 */
object FilesFolderLayouts {
    private fun key(path: String, landscape: Boolean) =
        "filesFolderLayout:${if (landscape) "landscape" else "portrait"}:$path"

    /** The saved style of a folder, or the fallback when the folder has none. */
    fun read(c: Context, path: String, landscape: Boolean, fallback: FolderGridLayout.Style): FolderGridLayout.Style {
        val saved = c.getSharedPreferences("Settings", 0).getString(key(path, landscape), null) ?: return fallback
        val layout = LibraryViewType.entries.firstOrNull { it.name == saved.substringBefore(':') } ?: return fallback
        val columns = saved.substringAfter(':', "").toIntOrNull() ?: fallback.columns
        return FolderGridLayout.Style(layout, columns.coerceIn(1, 8))
    }

    fun write(c: Context, path: String, landscape: Boolean, style: FolderGridLayout.Style) {
        c.getSharedPreferences("Settings", 0).edit()
            .putString(key(path, landscape), "${style.layout.name}:${style.columns.coerceIn(1, 8)}")
            .apply()
    }
}
