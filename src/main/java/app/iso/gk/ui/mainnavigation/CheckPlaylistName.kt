/*
 * Writes the trimmed name into the shared ref before checking it, so the caller sees the trimmed
 * value even when this throws.
 */
package app.iso.gk.ui.mainnavigation

import kotlin.jvm.internal.Ref

internal fun MusicAlbumsFragment.checkPlaylistName(text: String, name: Ref.ObjectRef<String>) {
    name.element = text.trim()
    if (name.element.isEmpty()) {
        throw IllegalArgumentException("Enter a playlist name")
    }
}
