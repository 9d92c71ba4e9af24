package app.iso.gk.adapter

/**
 * Wraps an AlbumAdapter in a ForwardGridAdapter tagged "AlbumsForwardLoop", with one initial pass
 * by default.
 */
class ForwardAlbumAdapter(
    source: AlbumAdapter,
    initialPasses: Int = 1,
) : ForwardGridAdapter(source, "AlbumsForwardLoop", initialPasses)
