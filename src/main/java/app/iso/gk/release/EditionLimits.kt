/*
 * Holds per-edition caps and checks a requested size or count against each one. FREE and PAID are
 * the preset editions.
 */
package app.iso.gk.release

// A null limit means unlimited.
data class EditionLimits(
    val duplicateBytes: Long?,
    val organizerPairings: Int?,
    val profiles: Int? = 1,
) {
    fun permitsDuplicate(bytes: Long, unknownSizes: Int = 0): Boolean {
        // Under a cap, any unknown size fails even when the known bytes fit, so FREE rejects
        // 500_000_000 bytes with unknownSizes = 1.
        return duplicateBytes == null || (unknownSizes == 0 && bytes <= duplicateBytes)
    }
    fun permitsPairings(count: Int): Boolean = organizerPairings == null || count <= organizerPairings
    fun permitsProfiles(count: Int): Boolean = profiles == null || count <= profiles

    companion object {
        val FREE = EditionLimits(duplicateBytes = 1_000_000_000L, organizerPairings = 1)
        val PAID = EditionLimits(duplicateBytes = null, organizerPairings = null, profiles = null)
    }
}
