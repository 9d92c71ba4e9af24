/*
 * Presents two row sources as one list: positions below the prefix count go to prefix, and later
 * ones go to media, shifted down by that count. Counts and revision are sums of both sources, and
 * rows are concatenated. Prefix view types get their sign bit flipped so createViewHolder can tell
 * the owner by sign alone. Each created holder is remembered with its owner, so bind, recycle and
 * selection calls go back to that owner; a holder this class did not create is ignored.
 */
package app.iso.gk.ui.mainnavigation

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.iso.gk.utils.GridAdPositions

import java.util.WeakHashMap

class AndroidBrowseSections(
    private val prefix: AndroidBrowseRows,
    private val media: AndroidBrowseRows,
) : AndroidBrowseRows {
    /**
     * Weak keys let holders the RecyclerView discards drop out of this map without explicit
     * removal.
     */
    private val holders = WeakHashMap<RecyclerView.ViewHolder, AndroidBrowseRows>()

    override val collectionRevision: Int get() = prefix.collectionRevision + media.collectionRevision
    override val collectionCount: Int get() = prefix.collectionCount + media.collectionCount
    override val collectionContentCount: Int get() = prefix.collectionContentCount + media.collectionContentCount

    override fun displayRows(): List<GridAdPositions.Row> =
        prefix.displayRows() + media.displayRows()

    /**
     * Tags keep a prefix row and a media row with equal local identities distinct. With prefix
     * count 3, position 5 asks media for its position 2.
     */
    override fun displayIdentity(position: Int): Any? =
        if (position < prefix.collectionCount) {
            "album:" + prefix.displayIdentity(position)
        } else {
            "media:" + media.displayIdentity(position - prefix.collectionCount)
        }

    override fun collectionHeight(position: Int): Int =
        if (position < prefix.collectionCount) {
            prefix.collectionHeight(position)
        } else {
            media.collectionHeight(position - prefix.collectionCount)
        }

    override fun getItemViewType(position: Int): Int =
        if (position < prefix.collectionCount) {
            // Flipping the sign bit is reversible: 3 becomes -2147483645, and flipping again
            // restores 3.
            prefix.getItemViewType(position) xor Int.MIN_VALUE
        } else {
            media.getItemViewType(position - prefix.collectionCount)
        }

    override fun createViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // A negative type is taken as a flipped prefix type; the prefix type is restored before
        // delegating.
        val owner = if (viewType < 0) prefix else media
        val nestedViewType = if (owner === prefix) viewType xor Int.MIN_VALUE else viewType
        return owner.createViewHolder(parent, nestedViewType).also { holders[it] = owner }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val owner = holders[holder] ?: return
        // With prefix count 3, a media holder at position 5 binds media position 2.
        val localPosition = if (owner === prefix) position else position - prefix.collectionCount
        // Positions outside the owner's range, for example after counts change, are skipped rather
        // than forwarded.
        if (localPosition in 0 until owner.collectionCount) owner.onBindViewHolder(holder, localPosition)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        holders[holder]?.onViewRecycled(holder)
    }

    override fun updateCollectionSelection(holder: RecyclerView.ViewHolder, position: Int) {
        val owner = holders[holder] ?: return
        val localPosition = if (owner === prefix) position else position - prefix.collectionCount
        if (localPosition in 0 until owner.collectionCount) {
            owner.updateCollectionSelection(holder, localPosition)
        }
    }
}
