/*
 * Orders media items by their duration, shortest first, through compareValues.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj

class MediaDurationComparator<T> : Comparator<MediaItemObj> {
    override fun compare(a: MediaItemObj, b: MediaItemObj): Int = compareValues(a.duration, b.duration)
}
