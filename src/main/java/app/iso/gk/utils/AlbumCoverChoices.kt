/*
 * Keeps, per folder path, the identities of up to four chosen cover images in a private
 * shared-preferences store, with each folder's list held as a JSON array string. save writes
 * identities built by identity, and load reads them back, capped at four. rebase moves every entry
 * whose key maps under a renamed root, then commits a fresh generation token in the same edit.
 */
package app.iso.gk.utils

import android.content.Context
import app.iso.gk.model.MediaItemObj
import org.json.JSONArray
import java.util.UUID

/**
 * Per-folder album cover choices, stored as the identities of up to four images.
 */
object AlbumCoverChoices {
    /**
     * Prefers the non-blank raw name, then a positive id, then the URI; for example, a blank name
     * with id 42 yields "id:42".
     */
    fun identity(item: MediaItemObj): String =
        item.nameRaw?.ifBlank { null}?.let { "name:$it" } ?: if (item.id > 0) "id:${item.id}" else "uri:${item.uri}"

    fun load(context: Context, root: String?): List<String> {
        if (root == null) return emptyList()
        // Any failure while reading or parsing the stored array yields an empty list instead of
        // throwing.
        return runCatching {
            val array = JSONArray(
                context.getSharedPreferences("album_cover_choices", Context.MODE_PRIVATE)
                    .getString(root, "[]")
            )
            (0 until minOf(array.length(), 4)).map(array::getString)
        }.getOrDefault(emptyList())
    }
    fun save(context: Context, root: String, items: List<MediaItemObj>) {
        // Rejects an empty list, more than four items, or any item that isn't an image or lies
        // outside this folder.
        require(items.size in 1..4 && items.all { it.isImage && it.folderPath == root })
        context.getSharedPreferences("album_cover_choices", Context.MODE_PRIVATE).edit()
            .putString(root, JSONArray(items.map(::identity)).toString()).apply()
    }
    fun rebase(context: Context, oldRoot: String, newRoot: String) {
        val preferences = context.getSharedPreferences("album_cover_choices", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        preferences.all.forEach { (key, value) ->
            FolderRenamePaths.rebase(key, oldRoot, newRoot)?.let {
                // Keys for which FolderRenamePaths.rebase gives null stay as they are, and a value
                // that isn't a string is stored as an empty array under the new key.
                editor.remove(key).putString(it, value as? String ?: "[]")
            }
        }
        // commit runs synchronously, and a false result raises IllegalStateException, so a failed
        // write is not silently lost; the token is written in the same commit as the moved keys.
        check(editor.putString(
            "rename_recovery_generation",
            UUID.randomUUID().toString()
        ).commit()) {
            "Could not persist renamed folder covers; recovery retained"
        }
    }
}
