/*
 * Binds a collapsible folder-group header row, keeping title, path, item count, collapsed state
 * and toggle callback in a SharedPathGroupHeader and the subfolder shortcuts in a
 * SharedSubfolderStrip. bind empties the strip on every call, so bindSubfolders has to be called
 * after bind for shortcuts to stay.
 */
package app.iso.gk.viewholder

import androidx.recyclerview.widget.RecyclerView

import app.iso.gk.databinding.CardPathHeaderBinding

class PathHeaderViewHolder(val binding: CardPathHeaderBinding) : RecyclerView.ViewHolder(binding.root) {
    private val header = SharedPathGroupHeader(binding)
    private val subfolders = SharedSubfolderStrip(binding)

    data class FolderShortcut(val name: String, val path: String, val identity: String)

    fun getTitle(): String = header.title

    /**
     * Returns an empty string when the header was bound without a path.
     */
    fun getFullPath(): String = header.path.orEmpty()

    fun getItemCount(): Int = header.count

    fun bindSubfolders(folders: List<FolderShortcut>, open: (FolderShortcut) -> Unit) = subfolders.bind(folders, open)

    fun bind(name: String, count: Int, collapsed: Boolean, depth: Int = 0, fullPath: String? = null, onToggle: () -> Unit) {
        // Clears the previous group's shortcuts when the holder is reused.
        bindSubfolders(emptyList()) { }
        subfolders.parentIdentity = fullPath
        header.title = name
        // Padding is given in dp and scaled by density; at depth 2 and density 2 the start padding
        // is (2*16+12)*2 = 88 px, and any depth above 6 gets the depth-6 value of 108 dp.
        val d = binding.root.resources.displayMetrics.density
        // Indent by nesting depth, capped at 6 levels
        binding.root.setPaddingRelative(
            ((depth.coerceAtMost(6) * 16 + 12) * d).toInt(),
            (16 * d).toInt(),
            (12 * d).toInt(),
            (8 * d).toInt()
        )
        header.path = fullPath
        header.count = count
        header.collapsed = collapsed
        header.onToggle = onToggle
        // The whole row toggles, not only the header's own control.
        binding.root.setOnClickListener { onToggle() }
    }
}
