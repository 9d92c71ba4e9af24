/*
 * Access-ordered map that keeps at most 128 entries and drops the least recently used.
 */
package app.iso.gk.ui.offcanvas

import android.os.Parcelable

class HorizontalPositionCache : LinkedHashMap<String, Parcelable>(128, .75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Parcelable>?) = size > 128
}
