package app.iso.gk.ui.mainnavigation

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.GalleryProfiles

/**
 * Returns [items] unchanged when [profileRoots] is null; otherwise keeps only the items whose
 * folder is allowed by [GalleryProfiles.allows] for those roots.
 */
suspend fun scopedLibraryItems(profileRoots: Set<String>?, items: List<MediaItemObj>): List<MediaItemObj> {
    if (null == profileRoots) return items
    // An empty root set still goes through allows; only null skips filtering.
    return items.filter { item -> GalleryProfiles.allows(profileRoots, item.folderPath) }
}
