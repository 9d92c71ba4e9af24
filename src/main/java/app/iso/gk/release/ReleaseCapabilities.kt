/*
 * Combines a distribution policy fixed at initialization with the current Pro state to answer
 * feature questions. The getters read ProAccess.active on every access, so limits, ads and the
 * organizer follow Pro changes without a restart. While LIMITS_PREVIEW_ONLY is true, scan and
 * profile limits are not enforced.
 */
package app.iso.gk.release

import app.iso.gk.billing.ProAccess

/** Applies distribution and billing rules to the shared feature flags. */
object ReleaseCapabilities {
    // When true, edition limits are not enforced.
    val LIMITS_PREVIEW_ONLY = false

    /**
     * The when runs once, when the object initializes. An unknown channel string throws and the
     * object fails to load.
     */
    val policy = DistributionPolicy(
        when ("play") {
            "development" -> StoreChannel.DEVELOPMENT
            "play" -> StoreChannel.PLAY
            "alternative" -> StoreChannel.ALTERNATIVE
            else -> error("Unsupported distribution channel")
        },
        true,
        true
    )

    /**
     * Runs at the first use of the object. It can read policy only because policy is declared
     * above it. A failed check throws during initialization.
     */
    init {
        check("https://billing.example/verify".startsWith("https://")) { "Pro requires a verification service" }
        check(policy.plannedBillingProvider.name.lowercase() == "google_play")
    }

    val limits: EditionLimits
        get() = if (ProAccess.active) EditionLimits.PAID else EditionLimits.FREE

    internal fun permitsScan(size: ScanSizeSummary): Boolean = QuotaPolicy.permitsScan(LIMITS_PREVIEW_ONLY, limits, size)
    fun permitsProfiles(count: Int): Boolean =
        LIMITS_PREVIEW_ONLY || limits.permitsProfiles(count)

    /**
     * Only Pro state decides here, because the development argument is always false.
     */
    val automaticOrganizerAllowed: Boolean
        get() = QuotaPolicy.permitsAutomaticOrganizer(false, ProAccess.active)

    val adsSupported: Boolean
        get() = policy.adSupported && !ProAccess.active

    const val PRO_COMING_SOON_MESSAGE =
        "Pro is coming soon: an annual subscription through Google Play, with no ads, unlimited duplicate scans, and unlimited auto-organize pairings, and unlimited profiles."
}
