/*
 * Decides for ListAdapter whether two file rows are the same item, by key, and whether a rebind is
 * needed.
 */
package app.iso.gk.adapter

import androidx.recyclerview.widget.DiffUtil

class FilesRowDiffCallback : DiffUtil.ItemCallback<FilesAdapter.Row>() {
    override fun areItemsTheSame(a: FilesAdapter.Row, b: FilesAdapter.Row) = a.key == b.key

    override fun areContentsTheSame(a: FilesAdapter.Row, b: FilesAdapter.Row): Boolean {
        val sameLayout = a.placement.span == b.placement.span &&
            a.style == b.style &&
            a.height == b.height &&
            a.snapshot.location == b.snapshot.location
        // Rows whose span, style, height or snapshot location differ always rebind.
        if (!sameLayout) {
            return false
        }
        val file = a.entry
        // A row without an entry depends only on the snapshot's columns and height; entry rows
        // compare the entry and its expanded state.
        if (file == null) {
            return a.snapshot.columns == b.snapshot.columns &&
                a.snapshot.height == b.snapshot.height
        }
        return file == b.entry &&
            (file.path in a.snapshot.expanded) == (file.path in b.snapshot.expanded)
    }
}
