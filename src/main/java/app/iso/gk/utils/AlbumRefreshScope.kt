/*
 * Filters media items for a refresh, matching by media type if set, otherwise by folder, otherwise
 * by the starting ids.
 */
package app.iso.gk.utils

import app.iso.gk.model.MediaItemObj

data class AlbumRefreshScope (
    val folderKey: String?,
    val mediaType: Int?,
    val initialIds: Set<Long>
) {
    fun select(items: List<MediaItemObj>): List<MediaItemObj> = items.filter {
        when {
            mediaType != null -> it.mediaType == mediaType
            folderKey != null -> (it.folderPath ?: it.folderName) == folderKey
            else -> it.id in initialIds
        }
    }
}
