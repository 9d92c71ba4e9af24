/*
 * Turns catalog entries into album-shaped groups for one browse kind. The kinds are single tracks,
 * playlists, favorites, artists, or albums as the fallback for any other kind string. Each group's
 * folderPath is tagged with music: and its kind.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.model.Album
import app.iso.gk.ui.viewer.MusicCatalog
import app.iso.gk.ui.viewer.MusicPlaylists

internal fun MusicAlbumsFragment.rebuildCategories(
    kind: String,
    entries: List<MusicCatalog.Entry>,
    lists: List<MusicPlaylists.Playlist>,
    favoriteKeys: Set<Long>,
    profileActive: Boolean,
    ): List<Album> = when (kind) {
    "Tracks" -> entries
        .map { entry -> Album(entry.title, entry.item.id, listOf(entry.item), "music:track:${entry.item.id}") }

    "Playlist" -> {
        // When two entries share a URI, the last one wins.
        val byUri = entries.associateBy { it.item.uri.toString() }
        // Playlist URIs missing from the catalog are dropped. With a profile active, playlists
        // left with no tracks are hidden.
        lists
            .map { playlist ->
                Album(
                    name = playlist.name,
                    id = playlist.id.hashCode().toLong(),
                    mediaItems = playlist.uris.mapNotNull { byUri[it]?.item },
                    folderPath = "music:playlist:${playlist.id}"
                )
            }
            .filter { !profileActive || it.mediaItems.isNotEmpty() }
    }
    "Favorites" -> entries
        .filter { it.item.id in favoriteKeys }
        .map { entry -> Album(entry.title, entry.item.id, listOf(entry.item), "music:track:${entry.item.id}") }
    "Artists" -> entries.groupBy { it.artist }.toAlbums("artist")
    else -> entries.groupBy { it.album }.toAlbums("album")
}


/**
 * Group order follows first appearance, and the id comes from the group's first item. For example,
 * artist A with items 7 then 9 gets id 7.
 */
private fun Map<String, List<MusicCatalog.Entry>>.toAlbums(kind: String): List<Album> = map { (name, entries) ->
    Album(
        name = name,
        id = entries.first().item.id,
        mediaItems = entries.map { it.item },
        folderPath = "music:$kind:$name"
    )
}
