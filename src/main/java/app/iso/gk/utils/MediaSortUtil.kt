/*
 * Orders media items and albums for the library browse views. Media items are sorted by a
 * comparator picked from the sort mode, or by natural name order, which is reversed for
 * descending. Pins and favorites are then handed to orderBrowsePriorities together with the sorted
 * list. Albums are split into recycle-bin albums and regular albums, which are sorted by mode and
 * priority. The two groups are joined in the chosen recycle-bin position and then stable-sorted so
 * that standard folders lead.
 */
package app.iso.gk.utils

import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj

object MediaSortUtil {

    fun sortMediaItems(mediaItems: List<MediaItemObj>, sortMode: LibrarySortMode): List<MediaItemObj> {
        // Both name modes map to null, so they fall through to the natural-name path below.
        val comparator = when (sortMode) {
            LibrarySortMode.SIZE_ASCENDING -> compareBy<MediaItemObj> { it.size }
            LibrarySortMode.SIZE_DESCENDING -> compareByDescending<MediaItemObj> { it.size }
            LibrarySortMode.DATE_ASCENDING -> compareBy<MediaItemObj> { it.dateAdded }
            LibrarySortMode.DATE_DESCENDING -> compareByDescending<MediaItemObj> { it.dateAdded }
            LibrarySortMode.LAST_MODIFIED_ASCENDING -> compareBy<MediaItemObj> { it.dateModified }
            LibrarySortMode.LAST_MODIFIED_DESCENDING -> compareByDescending<MediaItemObj> { it.dateModified }
            LibrarySortMode.NAME_ASCENDING, LibrarySortMode.NAME_DESCENDING -> null
        }
        if (comparator != null) return mediaItems.sortedWith(comparator)

        val sortedByName = mediaItems.sortedWith { left, right ->
            naturalCompare(left.name, right.name)
        }
        // The descending order is the ascending order reversed, so items with equal names also
        // come out in reversed input order.
        return if (sortMode == LibrarySortMode.NAME_DESCENDING) {
            sortedByName.asReversed()
        } else {
            sortedByName
        }
    }

    /**
     * With no pins, mediaPinKey gets an empty list and returns MediaArrivals::identity as the key.
     */
    fun putFavoritesFirst(mediaItems: List<MediaItemObj>, favoriteIds: Set<Long>): List<MediaItemObj> =
        prioritizeMedia(mediaItems, emptyList(), favoriteIds)

    /**
     * Album pins are appended to the media pins. groupPinKey is folderPath only when album pins
     * exist, and null otherwise.
     */
    internal fun prioritizeMedia(
        items: List<MediaItemObj>,
        pins: List<String>,
        favoriteIds: Set<Long>,
        albumPins: List<String> = emptyList(),
        favoriteAlbums: Set<String> = emptySet()
    ): List<MediaItemObj> = orderBrowsePriorities(
        items = items,
        pinnedKeys = pins + albumPins,
        isFavorite = favoriteIds.takeIf { it.isNotEmpty() || favoriteAlbums.isNotEmpty() }?.let {
            {
                // An item counts as a favorite if its own id is a favorite or its folder is a
                // favorite album. When both sets are empty, isFavorite is null instead.
                item -> item.id in favoriteIds || item.folderPath in favoriteAlbums
            }
        },
        groupPinKey = if (albumPins.isEmpty()) null else MediaItemObj::folderPath,
        key = mediaPinKey(pins)
    )

    // Pins stored as MediaStore file URIs are matched to media items by the
    // numeric id at the end of the URI.
    private fun mediaPinKey(pins: List<String>): (MediaItemObj) -> String {
        val idByUri = pins
            .filter { it.startsWith("content://media/external/file/") }
            .associate { it.substringAfterLast('/').toLongOrNull() to it }
        // Without any MediaStore file pins, the plain identity is the key for every item.
        if (idByUri.isEmpty()) return MediaArrivals::identity

        val exactPins = pins.toHashSet()
        return { item ->
            val identity = MediaArrivals.identity(item)
            // An exactly pinned identity wins; otherwise a MediaStore item takes
            // the pin URI that ends with its id, if there is one.
            if (identity in exactPins || item.uri?.authority != "media") {
                identity
            } else {
                idByUri[item.id] ?: identity
            }
        }
    }

    fun sortAlbums(
        albums: Collection<Album>,
        sortMode: LibrarySortMode,
        pinnedAlbumKeys: Set<String> = emptySet(),
        recycleBinPosition: RecycleBinPosition = RecycleBinPosition.FIRST,
        favoriteAlbumKeys: Set<String> = emptySet()
    ): List<Album> {
        // Recycle-bin albums are always ordered by name, whatever the sort mode, and get no pin or
        // favorite handling.
        val recycleBinAlbums = albums.filter(RecycleBinUtil::isRecycleBinAlbum)
            .sortedWith { left, right -> compareAlbumsByNameNaturally(left, right) }
        val regularAlbums = sortRegularAlbums(
            regularAlbums = albums.filterNot(RecycleBinUtil::isRecycleBinAlbum),
            sortMode = sortMode,
            pinnedAlbumKeys = pinnedAlbumKeys,
            favoriteAlbumKeys = favoriteAlbumKeys
        )
        val preserved = when (recycleBinPosition) {
            RecycleBinPosition.FIRST -> recycleBinAlbums + regularAlbums
            RecycleBinPosition.LAST -> regularAlbums + recycleBinAlbums
        }
        // sortedBy is stable. Unranked albums count as 5, so any album ranked below 5 moves ahead
        // of them, even ahead of recycle-bin albums placed FIRST. Equal ranks keep their joined
        // order.
        return preserved.sortedBy { priorityAlbumRank(it) ?: 5 }
    }

    // Orders albums by the browse mode, then applies pin, favorite and
    // standard-folder priorities.
    internal fun sortRegularAlbums(
        regularAlbums: Collection<Album>,
        sortMode: LibrarySortMode,
        pinnedAlbumKeys: Set<String> = emptySet(),
        favoriteAlbumKeys: Set<String> = emptySet(),
        standardFoldersFirst: Boolean = true
    ): List<Album> = orderBrowsePriorities(
        items = sortByBrowseMode(
            items = regularAlbums,
            mode = sortMode,
            name = Album::name,
            bytes = Album::totalSize,
            created = Album::latestDateAdded,
            modified = Album::latestDateModified,
            oldest = Album::earliestDateAdded,
            breakModifiedTiesByName = true
        ),
        pinnedKeys = pinnedAlbumKeys,
        isFavorite = favoriteAlbumKeys.takeIf { it.isNotEmpty() }?.let { keys ->
            { album -> getAlbumKey(album) in keys }
        },
        standardRank = if (standardFoldersFirst) ::priorityAlbumRank else null,
        key = ::getAlbumKey
    )

    /**
     * Albums without a folder path fall back to their name, so two pathless albums with the same
     * name share a key.
     */
    fun getAlbumKey(album: Album): String = album.folderPath ?: album.name

    // Rank of a standard storage folder, or null for any other folder.
    internal fun priorityAlbumRank(album: Album): Int? =
        standardStorageAlbum(album.folderPath.orEmpty())?.ordinal

    /**
     * In the shown code, this is called only to order recycle-bin albums.
     */
    private fun compareAlbumsByNameNaturally(left: Album, right: Album): Int =
        naturalCompare(left.name, right.name)
}
