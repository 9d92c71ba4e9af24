/*
 * Binds a song row only while the entry's source index is still below the source count.
 */
package app.iso.gk.ui.viewer

internal fun bindSongAt(entry: MusicQueueUi.Entry, source: MusicQueueUi.Songs, song: MusicQueueUi.SongState) {
    if (entry.sourceIndex < source.count) source.bind(song, entry.sourceIndex)
}
