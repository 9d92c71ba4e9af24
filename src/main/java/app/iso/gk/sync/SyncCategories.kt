/*
 * Reads and writes per-category enable flags kept as a nested JSON object under KEY in a sync
 * configuration, and leaves the decision rules to SyncContentCategories.Selection. Most helpers
 * build a Selection from the config on each call and forward to it. fileAccess combines a local
 * and a remote selection for one path, classifying the path either with
 * SyncContentCategories.classifyPath or with the extension-based category below.
 */
package app.iso.gk.sync

import android.provider.MediaStore
import android.webkit.MimeTypeMap
import app.iso.gk.utils.MediaTypeSupport
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

internal object SyncCategories {
    internal val categories = SyncContentCategories.items

    const val KEY = "contentCategories"

    internal fun selection(cfg: JSONObject): SyncContentCategories.Selection = readFlags(cfg.optJSONObject(KEY))

    /**
     * Each lookup reads the flag from the JSON object and uses the caller's fallback when the key
     * is absent or flags is null, so a config without KEY yields the defaults.
     */
    internal fun readFlags(flags: JSONObject?): SyncContentCategories.Selection = SyncContentCategories.Selection { key, fallback ->
        flags?.optBoolean(key, fallback) ?: fallback
    }
    fun enabled(cfg: JSONObject, key: String): Boolean = selection(cfg).enabled(key)
    fun set(cfg: JSONObject, key: String, value: Boolean) {
        // Only known category keys may be written; an unknown key throws IllegalArgumentException.
        // The nested object is created and attached on first use.
        require(categories.any { it.key == key })
        (cfg.optJSONObject(KEY) ?: JSONObject().also { cfg.put(KEY, it) }).put(key, value)
    }
    @Throws(JSONException::class)
    fun flags(cfg: JSONObject) = JSONObject().also { obj -> val selected = selection(cfg); categories.forEach { obj.put(it.key, selected.enabled(it.key)) } }
    fun transferSignature(cfg: JSONObject, tool: String, quick: Boolean = false): String = selection(cfg).transferSignature(tool, quick)
    fun folderEnabled(cfg: JSONObject, tool: String): Boolean = selection(cfg).folderEnabled(tool)
    fun acceptsPeer(cfg: JSONObject, tool: String, peerVersion: Int): Boolean = selection(cfg).acceptsPeer(tool, peerVersion)
    internal fun fileAccess(local: SyncContentCategories.Selection, remote: SyncContentCategories.Selection, tool: String, path: String, sharedFileTypes: Boolean = false): SyncContentCategories.Access =
        SyncContentCategories.access(local, remote, SyncContentCategories.fileKey(tool) { if (sharedFileTypes) SyncContentCategories.classifyPath(path) else category(path) })

    // Groups a file into albums, music or files by its extension and MIME type.
    fun category(path: String): String {
        // Takes the text after the last dot, or an empty string when there is none; "a/Song.MP3"
        // yields "mp3".
        val extension = path.substringAfterLast('.', "").lowercase(Locale.ROOT)
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        // MEDIA_TYPE_NONE is passed as the starting media type, so resolveMediaType decides from
        // the MIME type and the path.
        val mediaType = MediaTypeSupport.resolveMediaType(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE, mime, path)
        return when {
            mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ||
                mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO -> "albums"
            // The extension list makes these files count as music even when the resolved media
            // type is not audio; images and video are tested first, so they stay in albums.
            mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO || extension in setOf("mp3", "m4a", "aac", "flac", "wav", "ogg", "opus", "wma", "aiff", "aif", "amr", "mid", "midi", "alac") -> "music"
            else -> "files"
        }
    }

    // True when both configurations allow the file at this path.
    fun includesBoth(local: JSONObject, remote: JSONObject, tool: String, path: String): Boolean =
        fileAccess(selection(local), selection(remote), tool, path).allowed
}
