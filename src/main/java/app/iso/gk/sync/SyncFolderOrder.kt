/*
 * Applies a peer's advertised folder order to a row list. Only valid entries at the highest
 * revision count, and a stale order or one with clashing positions yields null instead of rows.
 */
package app.iso.gk.sync

internal object SyncFolderOrder {
  const val REVISION = "folderOrderRevision"
  const val RECEIVED_REVISION = "receivedFolderOrderRevision"
  const val POSITION = "folderOrderPosition"

  data class Applied<T>(val rows: List<T>, val revision: Long)
  data class Entry(val position: Long, val revision: Long) {
    /**
     * Positions must be non-negative and below Int.MAX_VALUE, and revisions must be non-negative.
     */
    val valid get() = position in 0 until Int.MAX_VALUE && revision >= 0
  }

  // Reorders the rows named in the newest consistent advertised order; other rows keep their slots.
  fun <T> apply(rows: List<T>, receivedRevision: Long, advertised: Map<String, Entry>, sourceId: (T) -> String?): Applied<T>? {
    val revision = advertised.values.filter { it.valid }.maxOfOrNull { it.revision } ?: return null
    // An order older than the one already received is ignored, while an equal revision is applied
    // again.
    if (revision < receivedRevision) return null
    val valid = advertised.filter { it.value.valid && it.value.revision == revision }
    if (valid.values.map { it.position }.toSet().size != valid.size) return null
    val fixed = rows.filter { it.let(sourceId) in valid }.sortedBy { valid.getValue(checkNotNull(sourceId(it))).position }.iterator()
    // Matched rows fill the slots matched rows held, in position order; rows A, x, C with
    // positions A=5 and C=1 become C, x, A.
    return Applied(rows.map { if (sourceId(it) in valid) fixed.next() else it }, revision)
  }
}
