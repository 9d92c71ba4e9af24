/*
 * Derives billing state from the store channel and the purchases flag. adSupported plays no part
 * in it.
 */
package app.iso.gk.release

data class DistributionPolicy(
    val channel: StoreChannel,
    val adSupported: Boolean = true,
    val purchasesEnabled: Boolean = false,
) {
    val plannedBillingProvider: BillingProvider
        get() = if (channel == StoreChannel.PLAY) BillingProvider.GOOGLE_PLAY else BillingProvider.NONE

    val activeBillingProvider: BillingProvider
        get() = if (purchasesEnabled && channel == StoreChannel.PLAY) BillingProvider.GOOGLE_PLAY else BillingProvider.NONE

    /**
     * True on PLAY while purchases are disabled, and on every other channel.
     */
    val proComingSoon: Boolean
        get() = activeBillingProvider == BillingProvider.NONE
}
