/*
 * Computes how many devices may be paired from the verified seat count, and what adding one more
 * should do: pair, offer an upgrade at the single-slot limit, or report that every slot is taken.
 */
package app.iso.gk.sync

object SyncDeviceCapacity {
    enum class AddAction {
        PAIR,
        UPGRADE,
        FULL
    }

    /**
     * Zero or negative seats give 1 slot and 3 seats give 30; large counts use Long math and clamp
     * to Int.MAX_VALUE instead of overflowing.
     */
    fun limit(verifiedSeats: Int): Int =
        if (verifiedSeats <= 0) {
            1
        } else {
            (verifiedSeats * 10L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        }

    fun fullMessage(limit: Int): String =
        if (limit == 1) {
            "Free sync supports one paired device. Upgrade to Pro to add another."
        } else {
            "All $limit device slots are in use. Unpair a device or add a Pro seat."
        }

    fun addAction(pairedCount: Int, limit: Int): AddAction =
        when {
            pairedCount < limit -> AddAction.PAIR
            limit == 1 -> AddAction.UPGRADE
            else -> AddAction.FULL
        }

    // Throws when every slot allowed by the verified seats is already taken.
    fun requireSlot(pairedCount: Int, verifiedSeats: Int) {
        val limit = limit(verifiedSeats)
        if (pairedCount >= limit) throw IllegalStateException(fullMessage(limit))
    }
}
