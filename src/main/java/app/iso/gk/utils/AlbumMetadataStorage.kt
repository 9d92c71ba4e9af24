package app.iso.gk.utils

/**
 * Where AlbumMetadataRepository keeps the album favorites and pins: read gives null when nothing
 * was stored yet.
 */
interface AlbumMetadataStorage {
    fun read(): AlbumMetadataState?

    fun write(state: AlbumMetadataState)
}
