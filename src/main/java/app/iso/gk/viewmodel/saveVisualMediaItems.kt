package app.iso.gk.viewmodel

import app.iso.gk.utils.MediaItemsCache

/**
 * Caches the model's media items, and saves a null list as empty.
 */
fun saveVisualMediaItems(model: LibraryViewModel) {
  MediaItemsCache.save(model.app, model.allMediaItems ?: emptyList())
}
