/*
 * Drives the Google Play subscription check and checkout, and turns the results into a Pro grant
 * that other code reads through ProAccess and through the state flow. install builds the billing
 * client, restores a cached grant off the main thread and then calls refresh. refresh connects if
 * needed, queries subscriptions, verifies each purchased token, publishes and caches the best
 * grant, and then loads the monthly price. buy opens checkout for the monthly base plan, and the
 * purchases listener runs refresh again when checkout ends. Billing callbacks hop onto scope
 * before touching state, and the restoringLease, connecting, busy and checkout flags gate refresh
 * so only one request runs at a time.
 */
package app.iso.gk.billing

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import app.iso.gk.sync.SyncPush
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object ProBilling {
    /**
     * When false, install skips all billing setup, refresh only posts a message, and buy refuses.
     */
    val available: Boolean get() = verifier.configured

    /**
     * Returns null when billing is unavailable, the fallback text after 75 seconds, or otherwise
     * the message that refresh left in the state.
     */
    internal suspend fun restoreSignedInPurchase(): String? {
        return withContext(Dispatchers.Main.immediate) {
            if (!available) return@withContext null
            withTimeoutOrNull(75_000) {
                // refresh returns early while busy, so the first wait lets any earlier connect or
                // query settle before a new one is requested.
                state.first { !it.busy }
                refresh()
                state.first { !it.busy }.message
            } ?: "Google Play is still checking your subscription. Check the Pro screen shortly."
        }
    }

    const val PRODUCT = "obvoto_pro"
    const val BASE_PLAN = "monthly"

    private val verifier = ProVerification()
    /**
     * Created only by install when billing is available; while null, reads and writes of the
     * cached grant are skipped.
     */
    private var leaseCache: ProLeaseCache? = null
    /**
     * SupervisorJob keeps one failing launch from cancelling the others, and Main.immediate runs
     * inline when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Serializes purchase checks when query callbacks overlap, so grants are published and cached
     * one check at a time.
     */
    private val mutex = Mutex()
    private val mutable = MutableStateFlow(ProUiState())
    val state: StateFlow<ProUiState> = mutable.asStateFlow()

    private var client: BillingClient? = null
    private var application: Application? = null
    /**
     * Makes install run its setup only once, however often it is called.
     */
    private var installed = false
    /**
     * True from startConnection until the setup or disconnect callback runs.
     */
    private var connecting = false
    /** True while a Google Play checkout flow is open. */
    private var checkout = false
    /** True while a persisted Pro grant is being restored from local storage. */
    private var restoringLease = false

    /**
     * Must run before refresh or buy can do anything, because client stays null until then.
     * ProAccounts is installed even when billing is unavailable.
     */
    fun install(app: Application) {
        if (installed) return
        installed = true
        application = app
        ProAccounts.install(app)
        if (!available) return

        // Set before the launch so resume-triggered refresh calls wait until the cached grant is
        // published; the launch's own refresh then does the first real check.
        restoringLease = true
        leaseCache = ProLeaseCache(app)
        scope.launch {
            // File I/O is performed off the Main thread and `ProAccess.publish` runs back on it.
            val grant = withContext(Dispatchers.IO) { leaseCache?.read() }
            if (grant != null) ProAccess.publish(grant)
            restoringLease = false
            refresh()
        }
        client = BillingClient.newBuilder(app)
            .setListener { result, _ ->
                scope.launch {
                    // The checkout flow has ended; re-query purchases on success or when already owned.
                    checkout = false
                    // Clears the busy flag that buy set when it opened checkout.
                    mutable.value = mutable.value.copy(busy = false)
                    when (result.responseCode) {
                        BillingClient.BillingResponseCode.OK -> refresh()
                        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> refresh()
                        BillingClient.BillingResponseCode.USER_CANCELED -> message(
                            "Purchase canceled. You have not been charged by this action."
                        )
                        else -> message("Purchase could not finish. Try again or Restore purchases.")
                    }
                }
            }
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build()
        // Refreshing on every resume keeps the grant current when the user returns to the app. It
        // is skipped during checkout because the purchases listener handles that case.
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                if (!checkout) refresh()
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    fun refresh() {
        if (!available) {
            message("Google Play checkout is unavailable in this build. Sign in through Restore purchases to use an existing Pro account.")
            return
        }
        val active = client ?: return
        // `BillingClient.isReady()` alone allows a second `startConnection` while the first setup
        // callback is pending. Keep one connection in flight and coalesce callers behind it.
        if (restoringLease || connecting || state.value.busy || checkout) return
        if (!active.isReady) {
            connecting = true
            // Setting busy here also blocks buy until the connection settles.
            mutable.value = mutable.value.copy(busy = true, message = "Connecting to Google Play…")
            active.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    scope.launch {
                        connecting = false
                        mutable.value = mutable.value.copy(busy = false)
                        // The second call finds the client ready and goes on to query purchases.
                        if (result.responseCode == BillingClient.BillingResponseCode.OK) refresh()
                        else message("Google Play is unavailable. Check your connection and try again.")
                    }
                }

                override fun onBillingServiceDisconnected() {
                    scope.launch {
                        connecting = false
                        // message also clears busy.
                        message("Google Play disconnected. Try again.")
                    }
                }
            })
            return
        }
        mutable.value = mutable.value.copy(busy = true, message = "Checking your subscription…")
        active.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        ) { result, purchases ->
            scope.launch { mutex.withLock {
                // Defaults to true, so the price still loads after verification throws; it becomes
                // false only when the purchase query itself failed.
                var refreshPrice = true
                try {
                    refreshPrice = checkPurchases(result, purchases)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                    // Keep the last verified grant.
                    message("Could not verify your subscription. Please retry Restore purchases.")
                }
                if (refreshPrice) loadPrice()
            } }
        }
    }

    /**
     * Returns false only when the query failed. Example: one PENDING purchase and none PURCHASED
     * publishes a PENDING grant and shows the pending message.
     */
    private suspend fun checkPurchases(result: BillingResult, purchases: List<Purchase>): Boolean {
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            message("Unable to check purchases. Existing verified access remains until its verification expires.")
            return false
        }
        val pro = purchases.filter { PRODUCT in it.products }
        val active = pro.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        if (active.isEmpty()) {
            val pending = pro.any { it.purchaseState == Purchase.PurchaseState.PENDING }
            publishVerified(ProGrant(if (pending) ProStatus.PENDING else ProStatus.FREE))
            message(
                if (pending) "Payment is pending. Pro unlocks after Google confirms payment."
                else "No active Pro subscription was found for this Google Play account."
            )
            return true
        }
        // Once any registerPurchase returns true, the OR keeps this true for the remaining
        // purchases.
        var sharedAccount = false
        var accountFailed = false
        val grants = active.map { purchase ->
            val grant = verifier.verify(purchase.purchaseToken)
            val valid = grant.permits(SystemClock.elapsedRealtime())
            // Authorize Sync for each verified, active token; failures are ignored.
            if (valid) {
                withContext(Dispatchers.IO) {
                    runCatching { application?.let { SyncPush.authorizePurchase(it, purchase.purchaseToken) } }
                }
            }
            // Link the token to the signed-in account; a failure only changes the final message.
            if (grant.permits(SystemClock.elapsedRealtime()) && ProAccounts.email.isNotBlank()) {
                try {
                    sharedAccount = ProAccounts.registerPurchase(purchase.purchaseToken) || sharedAccount
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                    accountFailed = true
                }
            }
            grant
        }
        // Use the valid grant that expires farthest in the future, else the latest-expiring one.
        val verified = grants
            .filter { it.permits(SystemClock.elapsedRealtime()) }
            .maxByOrNull { it.expiresAtMs }
            ?: grants.maxByOrNull { it.expiresAtMs }!!
        publishVerified(verified)
        // Linking success wins over linking failure. ProAccess.active reflects the grant that was
        // just published.
        message(
            when {
                sharedAccount -> "Your Google Play subscription is linked to your obvoTo account."
                accountFailed -> "Google Play Pro works on this device. Account linking failed. Check that you signed in with the account used at checkout, then retry."
                ProAccess.active -> "Your Google Play Pro subscription is restored on this device."
                else -> "Your subscription is not active. Manage it in Google Play."
            }
        )
        return true
    }

    /**
     * Publishes first so the UI updates without waiting on disk. Write failures are swallowed, so
     * the cached grant can lag behind the published one.
     */
    private suspend fun publishVerified(grant: ProGrant) {
        ProAccess.publish(grant)
        withContext(Dispatchers.IO) {
            try { leaseCache?.write(grant) } catch (_: Exception) {}
        }
    }

    /**
     * The callback always runs, on scope, with nulls when there is no client, the query fails, or
     * no product or offer matches.
     */
    private fun details(callback: (ProductDetails?, ProductDetails.SubscriptionOfferDetails?) -> Unit) {
        val active = client ?: return callback(null, null)
        active.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(
                listOf(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(PRODUCT).setProductType(BillingClient.ProductType.SUBS).build())
            ).build()
        ) { result, productDetailsResult ->
            scope.launch {
                val details = if (result.responseCode == BillingClient.BillingResponseCode.OK)
                    productDetailsResult.productDetailsList.firstOrNull { it.productId == PRODUCT }
                else null
                // Accepts only the plain monthly base plan: the BASE_PLAN id, no offer id, and a
                // single pricing phase whose ISO 8601 billing period is one month.
                val offer = details?.subscriptionOfferDetails?.firstOrNull { candidate ->
                    candidate.basePlanId == BASE_PLAN &&
                        candidate.offerId == null &&
                        candidate.pricingPhases.pricingPhaseList.size == 1 &&
                        candidate.pricingPhases.pricingPhaseList.first().billingPeriod == "P1M"
                }
                callback(details, offer)
            }
        }
    }

    /**
     * The price becomes null when no matching offer is found.
     */
    private fun loadPrice() {
        details { _, offer ->
            mutable.value = mutable.value.copy(price = offer?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice)
        }
    }

    fun buy(activity: Activity) {
        if (!available) return message("Purchases are not available yet.")
        if (checkout || state.value.busy) return
        val active = client ?: return
        if (!active.isReady) {
            refresh()
            return
        }
        if (ProAccounts.accountBinding.isBlank()) {
            message("Sign in through Restore purchases before buying, so your license can be linked across platforms.")
            return
        }
        // Set before the asynchronous details lookup so that a resume refresh or a second buy is
        // blocked while the lookup runs.
        checkout = true
        mutable.value = mutable.value.copy(busy = true, message = "Opening Google Play…")
        details { product, offer ->
            if (product == null || offer == null || activity.isFinishing || activity.isDestroyed) {
                checkout = false
                // message clears busy, ending the state that buy set.
                return@details message("The monthly plan is unavailable. Please try again later.")
            }
            val result = active.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(ProAccounts.accountBinding)
                .setProductDetailsParamsList(listOf(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(product).setOfferToken(offer.offerToken).build()))
                .build())
            // On OK, checkout and busy stay set until the purchases listener reports the result.
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                checkout = false
                message("Google Play could not open checkout. Please try again.")
            }
        }
    }

    /**
     * Every status update ends the busy state, so each path that finishes through message releases
     * the gate that refresh and buy check.
     */
    private fun message(text: String) { mutable.value = mutable.value.copy(busy = false, message = text) }
}
