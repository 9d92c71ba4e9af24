/*
 * Type 1 requires at least one photo, type 3 at least one video, and any other type passes.
 */
package app.iso.gk.utils

object AlbumMediaFilter {

    fun matches(type: Int, photos: Int, videos: Int) = when (type) {
        1 -> photos > 0
        3 -> videos > 0
        else -> true
    }
}
