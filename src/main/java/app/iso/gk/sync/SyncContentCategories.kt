/*
 * Decides which sync content categories may pass between this device and a paired one. Each
 * category's on/off state comes from a Selection, one for local settings and one for the peer's.
 * An Access is allowed only when both sides allow its key. Files map to a category by their owning
 * tool or by extension, and FileFilter applies this per path once requirePeer has accepted the
 * peer. Exclusions collects the keys each side blocked and merges the peer's report with the sides
 * swapped.
 */
package app.iso.gk.sync

import java.util.Locale

object SyncContentCategories {
    /**
     * Compared against the peer's version: peers below 2 are gated by acceptsPeer and
     * usesSharedFileTypes.
     */
    const val wireVersion = 2

    data class Category(val key: String, val title: String)

    data class Access(
        val key: String,
        val localAllowed: Boolean,
        val remoteAllowed: Boolean
    ) {
        val allowed: Boolean
            get() = localAllowed && remoteAllowed
    }

    class Exclusions {
        val local = linkedSetOf<String>()
        val remote = linkedSetOf<String>()

        val blocked: Boolean
            get() = local.isNotEmpty() || remote.isNotEmpty()

        /**
         * Records the key in each set whose side denies it, so a denied category both returns
         * false and leaves a trace for fields(); repeat calls add nothing, as the sets dedupe and
         * keep first-insertion order.
         */
        fun includes(access: Access): Boolean {
            if (!access.localAllowed) local += access.key
            if (!access.remoteAllowed) remote += access.key
            return access.allowed
        }

        fun fields(): Map<String, List<String>> = mapOf("local" to local.toList(), "remote" to remote.toList())

        /**
         * The peer reports from its own point of view, so its local list lands in this side's
         * remote set and vice versa. At most items.size entries are read, non-strings are skipped,
         * and only keys naming a known category are kept.
         */
        fun mergePeer(fields: Map<String, Any?>) {
            fun add(name: String, target: MutableSet<String>) {
                (fields[name] as? List<*>)?.take(items.size)?.filterIsInstance<String>()?.forEach { key ->
                    if (items.any { it.key == key }) {
                        target += key
                    }
                }
            }
            add("local", remote)
            add("remote", local)
        }
    }

    val items: List<Category> =
        listOf(
        Category("albums", "Albums"),
        Category("music", "Music"),
        Category("files", "Files"),
        Category("profiles", "Profiles"),
        Category("notes", "Notes"),
        Category("todos", "To-do"),
        Category("recorder", "Voice"),
        Category("favorites", "Favorites"),
        Category("pinned", "Pinned"),
        Category("quickshare", "Quick Share")
    )

    // Derived locally from the file name.
    private val visualExtensions =
        setOf(
            "jpg", "jpeg", "jpe", "png", "apng", "gif", "webp", "bmp", "dib", "heic", "heif", "heics", "avif", "dng", "tif", "tiff", "raw", "arw", "cr2", "cr3", "nef", "orf", "rw2", "svg", "svgz", "ico", "jfif", "jxl", "psd", "raf", "sr2", "pef", "x3f",
            "mp4", "m4v", "mov", "qt", "3gp", "3gpp", "3g2", "webm", "mkv", "avi", "mpeg", "mpg", "mpe", "ts", "m2ts", "mts", "wmv", "flv", "asf", "vob", "mpv", "ogv"
        )
    private val audioExtensions =
        setOf(
            "mp3", "m4a", "aac", "flac", "wav", "ogg", "opus", "wma", "aiff", "aif", "amr",
            "mid", "midi", "alac", "oga", "aifc", "mka", "mp2", "m4b", "ac3", "eac3", "caf"
        )

    /**
     * The categories classifyPath can return for a blank-tool file; transfers additionally cover
     * favorites.
     */
    private val folderFileKeys = listOf("albums", "music", "files")
    private val folderTransferKeys = folderFileKeys + "favorites"

    /**
     * Only the last path segment's extension counts, so "a.d/readme" yields "" and falls to files,
     * while "Photo.JPG" lowercases to "jpg" and maps to albums.
     */
    fun classifyPath(path: String): String {
        val extension =
            path.substringAfterLast('/')
                .substringAfterLast('.', "")
                .lowercase(Locale.ROOT)
        return when (extension) {
            in visualExtensions -> "albums"
            in audioExtensions -> "music"
            else -> "files"
        }
    }

    // Profiles are opt-in; every other category defaults to enabled.
    fun defaultEnabled(key: String): Boolean = key != "profiles"

    /**
     * Unlisted kinds pass through unchanged as their own key.
     */
    fun toolKey(kind: String): String =
        when (kind) {
            "note" -> "notes"
            "todo" -> "todos"
            "voice" -> "recorder"
            else -> kind
        }

    // A non-blank tool names its own category; otherwise the path's extension decides.
    fun fileKey(tool: String, classifyPath: () -> String): String = if (tool.isNotBlank()) toolKey(tool) else classifyPath()

    fun access(local: Selection, remote: Selection, key: String): Access = Access(key, local.enabled(key), remote.enabled(key))

    /**
     * A quick share is governed only by quickshare, a tool transfer by its own category, and a
     * plain folder transfer by all four folder keys.
     */
    private fun transferKeys(tool: String, quick: Boolean): List<String> =
        when {
            quick -> listOf("quickshare")
            tool.isNotBlank() -> listOf(toolKey(tool))
            else -> folderTransferKeys
        }

    class FileFilter(private val local: Selection, private val remote: Selection, private val tool: String) {
        /**
         * Checks the remote folder first, then runs acceptsPeer against wireVersion for both
         * sides, so a version 1 peer passes only when each side has all of the transfer's keys on;
         * either failure throws IllegalStateException.
         */
        fun requirePeer(peerVersion: Int) {
            if (!remote.folderEnabled(tool)) throw IllegalStateException("This sync category is off on the paired device")
            if (!local.acceptsPeer(tool, peerVersion, wireVersion) ||
                !remote.acceptsPeer(tool, peerVersion, wireVersion)
            ) {
                throw IllegalStateException("Update the paired app to use device sync categories")
            }
        }

        /**
         * With tool blank, "x/song.flac" checks music on both sides; with tool "voice", every path
         * checks recorder and the path is never classified.
         */
        fun access(path: String): Access = access(
            local,
            remote,
            fileKey(tool) { classifyPath(path) }
        )

        fun includes(path: String): Boolean = access(path).allowed
    }

    class Selection(private val read: (String, Boolean) -> Boolean) {
        /**
         * read receives the key and the fallback from defaultEnabled, which is false only for
         * profiles.
         */
        fun enabled(key: String): Boolean = read(key, defaultEnabled(key))

        /**
         * A blank tool counts as enabled when any of albums, music or files is on; favorites is
         * not considered here.
         */
        fun folderEnabled(tool: String): Boolean =
            if (tool.isNotBlank()) enabled(toolKey(tool)) else folderFileKeys.any(::enabled)

        // Older peers are accepted only while every transfer category is enabled.
        fun acceptsPeer(tool: String, peerVersion: Int, minimumVersion: Int = 1): Boolean =
            peerVersion >= minimumVersion || transferKeys(tool, false).all(::enabled)

        /**
         * One digit per key from transferKeys, in that order: with a blank tool, not quick, and
         * only music off, this gives "1011".
         */
        fun transferSignature(tool: String, quick: Boolean = false): String =
            transferKeys(tool, quick).joinToString("") { if (enabled(it)) "1" else "0" }
    }

    fun usesSharedFileTypes(peerVersion: Int): Boolean = peerVersion >= wireVersion
}
