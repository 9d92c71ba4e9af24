/*
 * Orders folder shortcuts by lowercased name, so "apple" and "Apple" compare equal and both sort
 * before "b".
 */
package app.iso.gk.adapter

import app.iso.gk.viewholder.PathHeaderViewHolder

class FolderShortcutNameComparator : Comparator<PathHeaderViewHolder.FolderShortcut> {
    override fun compare(a: PathHeaderViewHolder.FolderShortcut, b: PathHeaderViewHolder.FolderShortcut): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
