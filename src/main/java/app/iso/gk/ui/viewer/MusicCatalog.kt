/*
 * Builds the music list by querying MediaStore audio rows and turning each surviving row into an
 * Entry with a display title, album and artist. Rows are dropped when they fall outside the
 * gallery profile scope, lack a usable size, sit in the recycle bin or are hidden. Audio indexed
 * from document trees the app still holds read grants for is then merged in by canonical path, so
 * a file already present from MediaStore is kept once. Merged entries that did not come from
 * MediaStore are resolved again from cached tags, with cancellation checked while rows are walked.
 */
package app.iso.gk.ui.viewer

import android.content.ContentUris
import android.content.Context
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.MediaVisibility
import app.iso.gk.utils.MusicTags
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.StorageTreePath
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object MusicCatalog {

    /**
     * Album and artist are never null here; when nothing usable is found they hold the "Unknown
     * album" or "Unknown artist" placeholder.
     */
    data class Entry(
        val item: MediaItemObj,
        val title: String,
        val album: String,
        val artist: String
    )

    /**
     * Keeps the order produced by entries and drops the labels.
     */
    suspend fun load(context: Context): List<MediaItemObj> = entries(context).map { it.item }

    // Returns the trimmed value, or null when it is empty or one of the "unknown" placeholders.
    private fun label(value: String?, unknown: String): String? {
        // Matching ignores case after trimming, so label(" Unknown Album ", "Unknown album") gives
        // null and lets the caller fall through to the next source.
        return value?.trim()?.takeIf { it.isNotEmpty() && !it.equals("<unknown>", true) && !it.equals("unknown", true) && !it.equals(unknown, true) }
    }

    private fun resolveEntry(
        context: Context,
        item: MediaItemObj,
        storedTitle: String?,
        storedAlbum: String?,
        storedArtist: String?,
        storedAlbumArtist: String?
    ): Entry {
        val albumLabel = label(storedAlbum, "Unknown album")
        val artistLabel = label(storedArtist, "Unknown artist")
        // Tags are only read from the file when the stored metadata is incomplete.
        val tags = if (
            albumLabel != null &&
            artistLabel != null &&
            !storedTitle.isNullOrBlank()
        ) {
            emptyMap()
        } else {
            MusicTags.cached(context, item)
        }
        // Title tries the stored title first, then the tag title, then the item name.
        val title = storedTitle?.takeIf { it.isNotBlank() } ?: tags["title"]?.takeIf { it.isNotBlank() } ?: item.name
        // Album falls back from the stored value to the tag, then to the folder name.
        val album = albumLabel
            ?: label(tags["album"], "Unknown album")
            ?: label(item.folderName, "Unknown album")
            ?: "Unknown album"
        // Track artist beats album artist from either source: stored artist "<unknown>", stored
        // album artist "X" and tag artist "Y" give "Y".
        val artist = artistLabel
            ?: label(tags["artist"], "Unknown artist")
            ?: label(storedAlbumArtist, "Unknown artist")
            ?: label(tags["album_artist"], "Unknown artist")
            ?: "Unknown artist"
        return Entry(item, title, album, artist)
    }

    suspend fun entries(context: Context): List<Entry> {
        val profiles = GalleryProfiles.scope(context)
        val mediaEntries = mutableListOf<Entry>()
        val visibility = MediaVisibility(context)
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM_ARTIST
        )
        try {
            context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                "${MediaStore.Audio.Media.DISPLAY_NAME} COLLATE NOCASE ASC"
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Throws CancellationException once the calling coroutine is cancelled, ending
                    // a long cursor walk early.
                    currentCoroutineContext().ensureActive()
                    // Column indexes follow the projection order: 0 _ID, 1 DISPLAY_NAME, 2 DATA, 8
                    // TITLE, 9 ALBUM, 10 ARTIST, 11 ALBUM_ARTIST.
                    val id = cursor.getLong(0)
                    val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
                    // DATA can be null, which leaves file, parentPath and folderName null and
                    // passes null to the profile check.
                    val data = cursor.getString(2)
                    val file = data?.let(::File)
                    val parentPath = file?.parent
                    // The profile check runs before the size lookup, so excluded rows never touch
                    // the file or open a descriptor.
                    if (!GalleryProfiles.allows(profiles, parentPath)) continue
                    val name = cursor.getString(1)?.takeIf { it.isNotBlank() }
                        ?: file?.name
                    // Size falls back to the file length, then to the descriptor length; rows without a size are skipped.
                    val size = cursor.getLong(3).takeIf { it > 0L }
                        ?: file?.length()?.takeIf { it > 0L }
                        ?: try {
                            context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { descriptor ->
                                descriptor.length.takeIf { it != 0L }
                            }
                        } catch (_: IOException) {
                            null
                        } catch (_: SecurityException) {
                            null
                        }
                        ?: continue
                    val folderName = file?.parentFile?.name
                    val item = MediaItemObj(
                        id,
                        uri,
                        name,
                        folderName,
                        parentPath,
                        size.coerceAtLeast(0L),
                        2,
                        cursor.getString(4)
                            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name?.substringAfterLast('.', "")?.lowercase(Locale.ROOT)),
                        cursor.getLong(5),
                        cursor.getLong(7),
                        cursor.getLong(6)
                    )
                    if (RecycleBinUtil.isRecycleBinMedia(item)) continue
                    if (!visibility.isVisible(item)) continue
                    mediaEntries.add(
                        resolveEntry(
                            context,
                            item,
                            cursor.getString(8),
                            cursor.getString(9),
                            cursor.getString(10),
                            cursor.getString(11)
                        )
                    )
                }
            }
        } catch (_: SecurityException) {}

        // Trees the user granted read access to, as (authority, tree document id) pairs.
        val roots = context.contentResolver.persistedUriPermissions
            .filter { it.isReadPermission }
            .mapNotNull { runCatching { it.uri.authority to DocumentsContract.getTreeDocumentId(it.uri) }.getOrNull() }
            .toHashSet()
        // Empty when the application context is not App.
        val indexedAudio = (context.applicationContext as? App)?.libraryViewModel?.externalMusicItems().orEmpty()
            .filter { item ->
                val itemUri = item.uri
                // Items whose tree grant was released no longer match a root and are left out.
                item.isAudio &&
                    itemUri != null &&
                    itemUri.authority != MediaStore.AUTHORITY &&
                    runCatching { itemUri.authority to DocumentsContract.getTreeDocumentId(itemUri) in roots }.getOrDefault(false)
            }
        return mergeIndexed(mediaEntries, indexedAudio, profiles, visibility::isVisible).map { entry ->
            currentCoroutineContext().ensureActive()
            // Entries from MediaStore were resolved while the cursor was read; the others carry
            // placeholder labels from mergeIndexed and are resolved here with no stored values, so
            // their tags are always read.
            if (entry.item.uri?.authority != MediaStore.AUTHORITY) resolveEntry(context, entry.item, null, null, null, null) else entry
        }
    }

    /**
     * With no folder path, or no canonical path, the key is the URI string, so such an item only
     * merges with an item that has the same URI.
     */
    private fun mergeKey(item: MediaItemObj): String {
        val folder = item.folderPath
        if (folder != null) {
            StorageTreePath.canonicalVolumePath(File(folder, item.nameRaw ?: item.name).path)?.let { return it }
        }
        return item.uri.toString()
    }

    // MediaStore rows win; indexed items are only added for paths not already present.
    internal fun mergeIndexed(
        rows: List<Entry>,
        indexed: List<MediaItemObj>,
        roots: Set<String>?,
        visible: (MediaItemObj) -> Boolean
    ): List<Entry> {
        // Insertion order keeps MediaStore rows first, in name order, with new indexed items after
        // them; a duplicate row key overwrites the value but keeps its first position.
        val merged = linkedMapOf<String, Entry>()
        rows.forEach { merged[mergeKey(it.item)] = it }
        indexed.forEach { item ->
            if (item.isAudio &&
                !RecycleBinUtil.isRecycleBinMedia(item) &&
                visible(item) &&
                GalleryProfiles.allows(roots, item.folderPath)
            ) {
                // An indexed item whose key already exists is ignored, so the MediaStore row and
                // its labels stay.
                merged.putIfAbsent(
                    mergeKey(item),
                    Entry(item, item.name, item.folderName?.takeIf { it.isNotBlank() } ?: "Unknown album", "Unknown artist")
                )
            }
        }
        return merged.values.toList()
    }

}
