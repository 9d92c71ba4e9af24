/*
 * Carries a pair's position within a batch; fields writes it out, and read parses it back or
 * returns null.
 */
package app.iso.gk.sync

data class SyncPairProgress(
    val current: Int,
    val total: Int
) {
    fun fields(): Map<String, Int> = mapOf(
        "pairNumber" to current,
        "pairTotal" to total
    )

    companion object {
        fun read(number: (String) -> Long?): SyncPairProgress? {
            val current = number("pairNumber") ?: return null
            val total = number("pairTotal") ?: return null
            // Requires 1 ≤ current ≤ total ≤ 50000, which keeps toInt lossless. A total of 0 or
            // current 3 of 2 gives null.
            if (current !in 1L..total || total > 50000L) return null
            return SyncPairProgress(current.toInt(), total.toInt())
        }
    }
}
