/*
 * An IOException with a fixed message saying album settings changed and need refreshing.
 */
package app.iso.gk.utils

import java.io.IOException

class AlbumMetadataConflict : IOException(
    "Album settings changed; refresh before applying this update"
)
