/*
 * Makes edition-limit decisions as pure functions of their arguments. A true preview flag bypasses
 * the limits, and otherwise EditionLimits or the caller's flags decide.
 */
package app.iso.gk.release

/**
 * Pure edition-limit decisions.
 */
internal object QuotaPolicy {
    fun permitsScan(
        preview: Boolean,
        limits: EditionLimits,
        size: ScanSizeSummary
    ): Boolean = preview || limits.permitsDuplicate(size.bytes, size.unknownSizes)

    fun <T> runnablePairings(
        preview: Boolean,
        limits: EditionLimits,
        rules: List<T>,
        key: (T) -> Pair<String, String>
    ): List<T> {
        // A null pairing limit means no limit. Keys are deduplicated in first-seen order, and
        // every rule whose key is allowed runs. Example: keys A, B, A, C with limit 2 allow {A,
        // B}, so three rules run.
        val pairingLimit = limits.organizerPairings
        if (preview || pairingLimit == null) return rules
        val allowed = rules.map(key).distinct().take(pairingLimit).toSet()
        return rules.filter { key(it) in allowed }
    }

    fun permitsAutomaticOrganizer(development: Boolean, pro: Boolean): Boolean =
        development || pro
}
