/*
 * Lists and describes folders on the device's attached storage volumes for a file-browser screen,
 * and turns single files into media items. `roots` finds the volume roots. `checked` validates
 * every path against those roots before anything touches it. `children` reads one directory into
 * `Entry` records. `rows` builds the visible, flattened tree with depth, folder summaries,
 * hidden-folder filtering, sorting and pin/favorite ordering. `selected` and `directories`
 * validate targets for changes by calling `checked` in mutation mode, which also requires writable
 * storage. The `checkActive` callbacks are called inside every loop so the caller can abort long
 * walks, and `CancellationException` is always rethrown rather than turned into a label.
 */
package app.iso.gk.utils

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.MediaStore
import android.text.format.Formatter
import android.webkit.MimeTypeMap
import app.iso.gk.model.MediaItemObj
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.concurrent.CancellationException

object FileBrowser {
    /**
     * One row of the browser. `depth` is the indentation level set by `rows`, `storage` marks a
     * volume root, and `childCount` stays null unless the folder was summarized. In `typeCounts`,
     * key 0 counts subfolders and key 9 counts files with no positive kind. `added` defaults to
     * `modified` when no creation time is known.
     */
    data class Entry(
        val path: String,
        val name: String,
        val directory: Boolean,
        val depth: Int = 0,
        val storage: Boolean = false,
        val detail: String = "",
        val size: Long = 0,
        val modified: Long = 0,
        val added: Long = modified,
        val childCount: Int? = null,
        val pinned: Boolean = false,
        val favorite: Boolean = false,
        val typeCounts: Map<Int, Int> = emptyMap(),
        val otherTypeCounts: Map<String, Int> = emptyMap()
    )

    /**
     * The primary storage entry is added first, so `distinctBy` keeps it with its "On this device"
     * detail when a volume resolves to the same canonical path.
     */
    fun roots(c: Context) = buildList {
        val internal = Environment.getExternalStorageDirectory()
        add(Entry(internal.canonicalPath, "Internal storage", true, storage = true, detail = "On this device"))
        /**
         * Before Android R there is no volume directory API, so each root is recovered from the
         * app-specific dirs: `/storage/XXXX-XXXX/Android/data/pkg/files` becomes
         * `/storage/XXXX-XXXX`. Null entries are skipped.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            c.getExternalFilesDirs(null).mapNotNull { it?.path?.substringBefore("/Android/") }
                .map(::File).forEach { root ->
                    val label = if (root == internal) "Internal storage" else c.getSystemService(StorageManager::class.java).getStorageVolume(root)?.getDescription(c) ?: root.name
                    add(Entry(root.canonicalPath, label, true, storage = true))
                }
        } else addAll(c.getSystemService(StorageManager::class.java).storageVolumes.mapNotNull { volume ->
            volume.directory?.takeIf(File::exists)?.let {
                // Only volumes whose directory exists are listed, so unmounted volumes drop out.
                Entry(
                    it.canonicalPath,
                    if (volume.isPrimary) "Internal storage" else volume.getDescription(c),
                    true,
                    storage = true,
                    detail = if (volume.isPrimary) "On this device" else "Removable storage"
                )
            }
        })
    }.distinctBy { it.path }

    /**
     * Adding the slash keeps sibling prefixes apart. `within("/storage/emulated", "/storage/emu")`
     * is false, while a root written as `/storage/` still matches `/storage/x`.
     */
    fun within(path: String, root: String) = path == root || path.startsWith("${root.trimEnd('/')}/")

    /**
     * The checks run in order and each throws `IllegalArgumentException` with a user-facing
     * message, so the first failing rule decides the error shown.
     */
    fun checked(path: String, roots: List<String>, mutation: Boolean = false): File {
        if (mutation) BackupReadOnly.requireWritable()
        val file = File(path).absoluteFile
        // The absolute path is not normalized, so a path containing a symlink, or `.` or `..`
        // segments, gives a different canonical path and is rejected.
        require(file.canonicalPath == file.path) { "Symbolic links are not supported" }
        require(roots.any { within(file.path, it) }) { "Choose a folder on an attached storage device" }
        // This blocks the `Android` folder itself and anything below it, on every root and not
        // only on the primary one.
        require(roots.none { within(file.path, File(it, "Android").path) }) { "Android's private app folders are unavailable" }
        require(!RecycleBinUtil.isRecycleBinMedia(MediaItemObj(folderName = file.name, folderPath = file.path))) { "Use Recycle Bin for recycled files" }
        // Roots can be browsed, but a mutation aimed at a root path is refused.
        require(!mutation || file.path !in roots) { "Storage roots cannot be changed" }
        return file
    }

    /**
     * With `sort` set to "none", the listing's own order is kept. `rows` uses that and sorts
     * later.
     */
    fun children(path: String, roots: List<String>, hidden: Boolean, sort: String, checkActive: () -> Unit = {}): List<Entry> {
        checkActive()
        val directory = checked(path, roots)
        require(directory.isDirectory) { "This folder is no longer available" }
        return (directory.listFiles()
            ?: throw IllegalStateException("Folder access is unavailable. Grant file access or reconnect storage."))
            .mapNotNull { file ->
                checkActive()
                // `&&` binds tighter than `||`, so dot-names are dropped only when `hidden` is
                // false, while symlinks and recycle-bin folders are always dropped.
                if (!hidden && file.name.startsWith('.') || Files.isSymbolicLink(file.toPath()) || RecycleBinUtil.isRecycleBinMedia(MediaItemObj(folderName = file.name, folderPath = file.path))) return@mapNotNull null
                // Only the first root's direct `Android` child is skipped here. Deeper or
                // other-volume ones were already refused by `checked` when browsed.
                if (file.parent == roots.firstOrNull() && file.name == "Android") return@mapNotNull null
                // Entries whose attributes cannot be read are left out instead of failing the
                // whole listing.
                val attributes = runCatching { Files.readAttributes(file.toPath(), BasicFileAttributes::class.java) }.getOrNull() ?: return@mapNotNull null
                Entry(
                    file.path,
                    file.name,
                    attributes.isDirectory,
                    size = if (attributes.isDirectory) 0 else attributes.size(),
                    modified = attributes.lastModifiedTime().toMillis(),
                    added = attributes.creationTime().toMillis()
                )
            }.let { result -> if (sort == "none") result else sortEntries(result, sort) }
    }

    /**
     * `sort` may be a `LibrarySortMode` name or one of the short keys; anything else falls back to
     * name ascending.
     */
    fun sortEntries(entries: List<Entry>, sort: String): List<Entry> {
        val mode = LibrarySortMode.entries.firstOrNull { it.name == sort } ?: when (sort) {
            "modified" -> LibrarySortMode.LAST_MODIFIED_DESCENDING
            "size" -> LibrarySortMode.SIZE_DESCENDING
            else -> LibrarySortMode.NAME_ASCENDING
        }
        // Entries are turned into media items for the shared sorter and then matched back by path
        // through the URI, so each returned item maps to its `Entry`.
        val lookup = entries.associateBy { it.path }
        fun sorted(items: List<Entry>) = MediaSortUtil
            .sortMediaItems(items.map {
                MediaItemObj(
                    uri = Uri.fromFile(File(it.path)),
                    size = it.size,
                    dateModified = it.modified / 1000,
                    dateAdded = it.added / 1000,
                    name = it.name
                )
            }, mode)
            .mapNotNull { lookup[it.uri?.path] }
        // Folders always come before files, and each group is sorted on its own.
        return sorted(entries.filter(Entry::directory)) + sorted(entries.filterNot(Entry::directory))
    }

    fun rows(
        c: Context,
        current: String?,
        expanded: Set<String>,
        hidden: Boolean,
        sort: String,
        grid: Boolean,
        pinnedPaths: List<String> = emptyList(),
        favoritePaths: Set<String> = emptySet(),
        checkActive: () -> Unit = {}
    ): List<Entry> {
        val roots = roots(c)
        val rootPaths = roots.map(Entry::path)
        val result = mutableListOf<Entry>()
        // Excluded folders are always removed. Hidden ones are removed only when neither the
        // `hidden` argument nor the setting shows them.
        val hiddenFolders = SettingsSharedPrefs.getExcludedMediaIds(c) +
            if (hidden || SettingsSharedPrefs.shouldShowHiddenMedia(c)) emptySet() else SettingsSharedPrefs.getHiddenMediaIds(c)
        // Ids from `stableId` always have the sign bit set, so only path-derived ids, whose text
        // starts with "-", can match a folder here.
        val hiddenPaths = hiddenFolders.filter { it.startsWith("-") }.toHashSet()
        val pinned = pinnedPaths.toHashSet()
        val pinnedByFolder = pinnedPaths.groupBy { File(it).parent }
        // With no path-derived ids there is no ancestry check, and `visible` returns true for
        // every path. Parent lookup stops before `/`.
        val ancestry = hiddenPaths.takeIf { it.isNotEmpty() }?.let { ids ->
            FolderAncestry<String>(
                parentOf = { File(it).parent.takeIf { parent -> parent != "/" } },
                matches = { ids.contains(stableId(it).toString()) }
            )
        }
        fun visible(path: String) = ancestry?.containsMatch(path) != true
        fun List<Entry>.withoutHidden() = filter { visible(it.path) }
        // Directories carry size 0 from `children`, so the summed size counts only files directly
        // inside. The dates take the newest of the folder and its children.
        fun Entry.describe(children: List<Entry>) = copy(
            detail = "${children.size} items",
            size = children.sumOf { it.size },
            added = maxOf(added, children.maxOfOrNull { it.added } ?: 0L),
            modified = maxOf(modified, children.maxOfOrNull { it.modified } ?: 0L),
            childCount = children.size,
            typeCounts = children.groupingBy {
                // Folders count under 0. A null, zero or negative kind counts under 9, and only
                // kind 0 is also broken down by uppercase extension.
                if (it.directory) 0
                else FilesHeaderEntries.kind(it)?.takeIf { kind -> kind > 0 } ?: 9
            }.eachCount(),
            otherTypeCounts = children
                .filter { !it.directory && FilesHeaderEntries.kind(it) == 0 }
                .groupingBy { it.name.substringAfterLast('.', "").uppercase().ifBlank { "Other" } }
                .eachCount()
        )
        // Used for folders that are not expanded: any failure other than cancellation turns into a
        // "Folder access unavailable" detail.
        fun Entry.describeSafe() =
            runCatching { describe(children(path, rootPaths, hidden, "none", checkActive).withoutHidden()) }
                .getOrElse { if (it is CancellationException) throw it; copy(detail = "Folder access unavailable") }

        // Appends depth-first, so each expanded folder's rows follow it directly.
        fun append(parent: String, depth: Int, children: List<Entry>) {
            val childLookup = HashMap<String, List<Entry>>()
            sortEntries(children.map { entry ->
                checkActive()
                // In list mode an expanded folder's listing is kept in `childLookup`, so recursion
                // below reuses it instead of reading the folder twice.
                if (entry.directory && !grid && entry.path in expanded)
                    runCatching {
                        children(entry.path, rootPaths, hidden, "none", checkActive)
                            .withoutHidden()
                            .also { childLookup[entry.path] = it }
                            .let { entry.describe(it) }
                    }.getOrElse { if (it is CancellationException) throw it; entry.copy(detail = "Folder access unavailable") }
                else if (entry.directory) entry.describeSafe()
                else entry.copy(detail = Formatter.formatFileSize(c, entry.size))
            }, sort).let {
                // Pins are looked up by the parent folder, so a pin only lifts an entry inside its
                // own folder.
                PrioritySorting.sort(it, pinnedByFolder[parent].orEmpty(), favoritePaths, PrioritySorting.pins(c, "files"), PrioritySorting.favorites(c, "files")) { entry -> entry.path }
            }.forEach { entry ->
                checkActive()
                result += entry.copy(depth = depth, pinned = entry.path in pinned, favorite = entry.path in favoritePaths)
                // `remove` makes sure each stored listing is appended once, right under its
                // folder.
                childLookup.remove(entry.path)?.let { append(entry.path, depth + 1, it) }
            }
        }
        // When a folder is open, its contents start at depth 0 and no roots are shown.
        if (current != null) append(current, 0, children(current, rootPaths, hidden, "none", checkActive).withoutHidden())
        else roots.forEach { root ->
            checkActive()
            // The first root is listed inline. If it fails, the error is rethrown only when it is
            // the only root; otherwise it is skipped.
            if (root.path == rootPaths.first()) {
                val children = try {
                    children(root.path, rootPaths, hidden, "none", checkActive).withoutHidden()
                } catch (e: Exception) {
                    if (e is CancellationException || roots.size == 1) throw e
                    return@forEach
                }
                append(root.path, 0, children)
            } else if (!grid && root.path in expanded) {
                // A failing expanded root still appears, labelled unavailable.
                val children = runCatching { children(root.path, rootPaths, hidden, "none", checkActive).withoutHidden() }
                    .getOrElse { if (it is CancellationException) throw it; result += root.copy(detail = "Folder access unavailable"); return@forEach }
                // Root rows keep their own size, 0, instead of the summed child size.
                result += root.describe(children).copy(size = root.size)
                append(root.path, 1, children)
            } else result += root.describeSafe().copy(size = root.size)
        }
        return result
    }

    /**
     * The result keeps the file-based fields and only replaces the ones MediaStore knows. Any
     * query error or missing row returns the raw item.
     */
    fun media(c: Context, file: File) = rawMedia(file).let { raw ->
        val mimeType = raw.mimeType ?: "application/octet-stream"
        // Prefer the MediaStore row when it knows the file; otherwise describe the file directly.
        runCatching {
            // On Q and later, pending rows are excluded, so a file still being written falls back
            // to the raw description.
            c.contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.DURATION),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "${MediaStore.Files.FileColumns.DATA}=? AND ${MediaStore.MediaColumns.IS_PENDING}=0"
                else "${MediaStore.Files.FileColumns.DATA}=?",
                arrayOf(file.path), null
            )?.use { cursor -> if (cursor.moveToFirst()) {
                val id = cursor.getLong(0)
                val storedType = cursor.getInt(1)
                val mediaType = MediaTypeSupport.resolveMediaType(storedType, cursor.getString(2), file.name)
                raw.copy(
                    id = id,
                    uri = ContentUris.withAppendedId(if (MediaTypeSupport.isVisualType(storedType)) CursorUtils.getMediaContentUri(storedType) else CursorUtils.CONTENT_URI, id),
                    mediaType = mediaType,
                    mimeType = cursor.getString(2) ?: mimeType, duration = cursor.getLong(3)
                )
            } else null }
        }.getOrNull() ?: raw
    }

    /**
     * The MIME type comes from the lowercased extension, size and date from the file system, and
     * the id from `stableId`, so the same path always gives the same id.
     */
    fun rawMedia(file: File): MediaItemObj {
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "application/octet-stream"
        return MediaItemObj(
            id = stableId(file.path),
            uri = Uri.fromFile(file),
            nameRaw = file.name,
            folderName = file.parentFile?.name,
            folderPath = file.parent,
            size = file.length(),
            mediaType = MediaTypeSupport.resolveMediaType(0, mimeType, file.name),
            mimeType = mimeType,
            dateModified = file.lastModified() / 1000,
            name = file.nameWithoutExtension
        )
    }

    // Negative id derived from the SHA-256 hash of the path.
    fun stableId(path: String) = Long.MIN_VALUE or ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(path.toByteArray())).long

    /**
     * Every path is validated for mutation and must exist. Items inside another selected folder
     * are dropped, so `/a` plus `/a/b.txt` yields just `/a`.
     */
    fun selected(paths: List<String>, roots: List<String>): List<File> {
        val files = paths.distinct().map { checked(it, roots, true) }
        require(files.all(File::exists)) { "Some selected files are no longer available" }
        return files.filterNot { file -> files.any { it != file && it.isDirectory && within(file.path, it.path) } }
    }

    /**
     * A breadth-first walk that returns the root first and every folder before its subfolders.
     * Each one is validated for mutation.
     */
    fun directories(root: File, roots: List<String>, checkActive: () -> Unit = {}): List<File> {
        val result = mutableListOf<File>(); val pending = ArrayDeque(listOf(root))
        while (pending.isNotEmpty()) {
            checkActive()
            val directory = checked(pending.removeFirst().path, roots, true); result += directory
            // A folder that cannot be read stops the whole walk before anything is returned.
            val children = directory.listFiles() ?: throw IllegalStateException("Cannot read ${directory.name}; files were kept")
            // A single symlink anywhere in the tree aborts the walk.
            require(children.none { Files.isSymbolicLink(it.toPath()) }) { "${directory.name} contains a symbolic link; use the system file manager" }
            children.filter(File::isDirectory).forEach { pending += checked(it.path, roots, true) }
        }
        return result
    }
}
