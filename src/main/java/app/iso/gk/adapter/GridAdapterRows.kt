/*
 * Gives grid rows a stable identity across AlbumAdapter, LibraryAdapter and FilesAdapter,
 * including inside nested ConcatAdapters. identity and position are inverses: identity turns a
 * position into a key, and position turns the key back into a row. For a ConcatAdapter the key is
 * wrapped in SectionKey with the child's index. absolutePosition and visitSelection translate
 * child-local positions into positions in the enclosing adapter.
 */
package app.iso.gk.adapter

import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.utils.SelectionPositionSource

object GridAdapterRows {
  /**
   * Recurses through stacked ForwardGridAdapter wrappers until a non-forwarding adapter or null
   * remains.
   */
  fun unwrap(adapter: RecyclerView.Adapter<*>?): RecyclerView.Adapter<*>? =
    when (adapter) {
      is ForwardGridAdapter -> unwrap(adapter.source)
      else -> adapter
    }

  fun identity(adapter: RecyclerView.Adapter<*>, position: Int): Any? =
    when (adapter) {
      is AlbumAdapter -> adapter.displayIdentity(position)
      is LibraryAdapter -> adapter.displayIdentity(position)
      is FilesAdapter -> adapter.displayIdentity(position)
      is ConcatAdapter -> {
        // Start of the current child in the concatenated range; children of 3 and 5 items with
        // position 4 give local 4 (out of range), then local 1 in section 1.
        var cursor = 0
        val match = adapter.adapters.withIndex().firstNotNullOfOrNull { (section, child) ->
          val local = position - cursor
          cursor += child.itemCount
          // Returning null only skips this child, so the search moves on to the next section.
          if (local !in 0 until child.itemCount) return@firstNotNullOfOrNull null
          identity(child, local)?.let { SectionKey(section, it) }
        }
        match
      }
      else -> null
    }

  fun position(adapter: RecyclerView.Adapter<*>, key: Any): Int =
    when (adapter) {
      is AlbumAdapter -> if (key is String) adapter.positionForDisplayIdentity(key) else RecyclerView.NO_POSITION
      is LibraryAdapter -> adapter.positionForDisplayIdentity(key)
      is FilesAdapter -> adapter.positionForDisplayIdentity(key)
      is ConcatAdapter -> {
        val section = key as? SectionKey
        // A plain key, or a section index the current children no longer have, yields NO_POSITION.
        if (section == null || section.section !in adapter.adapters.indices) return RecyclerView.NO_POSITION
        val local = position(adapter.adapters[section.section], section.key)
        if (local < 0) {
          RecyclerView.NO_POSITION
        } else {
          // Adds the item counts of earlier children; local 2 in section 1 after a 3-item child
          // gives 5.
          local + adapter.adapters.take(section.section).sumOf { it.itemCount }
        }
      }
      else -> RecyclerView.NO_POSITION
    }

  /**
   * Counts content only: AlbumAdapter reports albumCount rather than itemCount, and unrecognised
   * adapters add 0.
   */
  fun contentCount(adapter: RecyclerView.Adapter<*>): Int =
    when (adapter) {
      is AlbumAdapter -> adapter.albumCount
      is LibraryAdapter -> adapter.currentList.size
      is FilesAdapter -> adapter.currentList.size
      is ConcatAdapter -> adapter.adapters.sumOf { contentCount(it) }
      else -> 0
    }

  /**
   * Returns null when target is not found under root; matching is by reference.
   */
  fun absolutePosition(root: RecyclerView.Adapter<*>?, target: RecyclerView.Adapter<*>, local: Int): Int? {
    if (local < 0) return null
    if (root === target) return local
    if (root is ForwardGridAdapter) return root.positionForAdapter(target, local)
    if (root !is ConcatAdapter) return null
    var cursor = 0
    // Depth-first; the offset is taken before this child's count is added to cursor.
    return root.adapters.firstNotNullOfOrNull { child ->
      absolutePosition(child, target, local)?.plus(cursor).also { cursor += child.itemCount }
    }
  }

  fun visitSelection(
    adapter: RecyclerView.Adapter<*>,
    keys: Set<String>,
    visit: (key: String, selectionIndex: Int, position: Int) -> Unit
  ): Int =
    when (adapter) {
      is SelectionPositionSource -> adapter.visitSelectionPositions(keys, visit)
      is LibraryAdapter -> adapter.visitSelectionPositions(keys, visit)
      is AlbumAdapter -> adapter.visitSelectionPositions(keys, visit)
      is ConcatAdapter -> {
        // Each child's indices are shifted by the selections already visited, its positions by the items before it.
        var visitedCount = 0
        var itemCursor = 0
        for (child in adapter.adapters) {
          visitedCount += visitSelection(child, keys) { key, selectionIndex, position ->
            visit(key, visitedCount + selectionIndex, itemCursor + position)
          }
          itemCursor += child.itemCount
        }
        // Total selections visited across all children, used by a parent ConcatAdapter as its
        // index offset.
        visitedCount
      }
      else -> 0
    }

  /**
   * Data-class equality compares both fields, so equal inner keys from different sections stay
   * distinct.
   */
  private data class SectionKey(val section: Int, val key: Any)
}
