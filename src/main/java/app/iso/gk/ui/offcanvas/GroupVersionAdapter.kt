/*
 * Lays out each version in one duplicate group as a card column in a nested horizontal list. It
 * asks the sheet to clear and fill each card. Before binding, it checks that the outer row still
 * shows this same group.
 */
package app.iso.gk.ui.offcanvas

import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import app.iso.gk.utils.DuplicateCardLayout
import app.iso.gk.viewmodel.DuplicateFinderViewModel

internal class GroupVersionAdapter(
    private val group: List<DuplicateFinderViewModel.Entry>,
    private val sheet: DuplicateFinderSheet,
    private val groupHolder: DuplicateFinderSheet.GroupHolder,
) : RecyclerView.Adapter<DuplicateFinderSheet.Holder>() {
    override fun getItemCount() = group.size
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): DuplicateFinderSheet.Holder {
        val column = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            // The parent reports width 0 before its first layout, so the screen width is used
            // instead.
            val width = parent.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
            val columns = DuplicateCardLayout.columns((width / resources.displayMetrics.density).toInt())
            // Two versions share the row; otherwise each card takes one grid column.
            layoutParams = RecyclerView.LayoutParams(
                if (group.size == 2) ((width - sheet.dp(24)) / 2).coerceIn(sheet.dp(160), sheet.dp(280))
                else ((width - sheet.dp(8) * columns) / columns).coerceAtLeast(1),
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { marginEnd = sheet.dp(8) }
        }
        return DuplicateFinderSheet.Holder(column)
    }
    /**
     * Clears the card when its view leaves the screen, so a recycled column does not keep the
     * content of another version.
     */
    override fun onViewRecycled(holder: DuplicateFinderSheet.Holder) = sheet.clearVersionCard(holder.column)
    override fun onBindViewHolder(member: DuplicateFinderSheet.Holder, position: Int) {
        sheet.clearVersionCard(member.column)
        val groupPosition = groupHolder.bindingAdapterPosition
        // The identity check skips binding when the outer holder has no position or now holds a
        // different group list. In that case the card stays cleared.
        if (groupPosition == RecyclerView.NO_POSITION || sheet.groups.getOrNull(groupPosition) !== group) return
        sheet.bindVersion(member.column, group, groupPosition, group[position])
    }
}
