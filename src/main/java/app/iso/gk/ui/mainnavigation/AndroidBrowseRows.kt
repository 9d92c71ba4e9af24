package app.iso.gk.ui.mainnavigation

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.utils.GridAdPositions

/**
 * The rows a shared browse collection draws: an adapter's items with the display rows, identities
 * and heights the collection lays out, and the holders it binds.
 */
interface AndroidBrowseRows {
    /** Changes whenever the rows change in a way the collection must redraw; 0 for adapters that don't track it. */
    val collectionRevision: Int get() = 0
    val collectionCount: Int
    val collectionContentCount: Int

    fun displayRows(): List<GridAdPositions.Row>

    fun displayIdentity(position: Int): Any?

    fun collectionHeight(position: Int): Int

    fun getItemViewType(position: Int): Int

    fun createViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)

    fun onViewRecycled(holder: RecyclerView.ViewHolder)

    fun updateCollectionSelection(holder: RecyclerView.ViewHolder, position: Int)
}
