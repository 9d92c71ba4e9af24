/*
 * Orders media items newest dateModified first; a null item throws NullPointerException.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj

class PublishMediaItemsComparator : Comparator<MediaItemObj?> {
    override fun compare(a: MediaItemObj?, b: MediaItemObj?): Int = compareValues(b!!.dateModified, a!!.dateModified)
}
