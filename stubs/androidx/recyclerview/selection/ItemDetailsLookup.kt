// Stand-in for androidx.recyclerview:recyclerview-selection (not served by Maven Central): only the
// members the app calls. Finds the item under a touch and tells its position and selection key.
package androidx.recyclerview.selection

import android.view.MotionEvent

abstract class ItemDetailsLookup<K : Any> {
    abstract fun getItemDetails(e: MotionEvent): ItemDetails<K>?

    abstract class ItemDetails<K : Any> {
        abstract fun getPosition(): Int

        abstract fun getSelectionKey(): K?
    }
}
