/*
 * Bounded cache of MediaItemObj values by string key, evicting the least recently accessed entry.
 */
package app.iso.gk.utils

import app.iso.gk.model.MediaItemObj

private class MediaItemCache : LinkedHashMap<String, MediaItemObj>(512, 0.75f, true) {
    /**
     * After an insert makes the size 513, the eldest entry is dropped; because the third
     * constructor argument is true, entries are kept in access order, so the eldest is the one
     * least recently read or written.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, MediaItemObj>?) = size > 512
}
