/*
 * Tells DiffUtil how two ScanRow lists differ, matching items by id and comparing contents by
 * equality.
 */
package app.iso.gk.ui.mainnavigation

import androidx.recyclerview.widget.DiffUtil

internal class ScanDiffCallback(
    private val oldList: List<DuplicateActivityFragment.ScanRow>,
    private val newList: List<DuplicateActivityFragment.ScanRow>,
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldList.size
    override fun getNewListSize(): Int = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // A row that keeps its id is treated as updated or moved, not as removed and reinserted.
        return oldList[oldItemPosition].id == newList[newItemPosition].id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition] == newList[newItemPosition]
    }
}
