/*
 * Gates Google Mobile Ads initialization behind UMP consent. initialize blocks a background thread
 * while consentReady runs the consent flow on the main thread, then starts the SDK once per
 * process and waits for its callback. The consent field lets a call made while a flow is running
 * wait on that flow instead of starting another.
 */
package app.iso.gk.ui.viewer

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.iso.gk.release.ReleaseCapabilities
import com.google.android.libraries.ads.mobile.sdk.MobileAds
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object NativeAdsSdk {
  private val main = Handler(Looper.getMainLooper())
  private var initialized = false
  /**
   * Cleared on failure or when the activity has closed, so a later call retries. After success it
   * stays set, and later calls only re-read canRequestAds.
   */
  private var consent: CompletableFuture<Boolean>? = null

  /**
   * Follows the ContextWrapper chain to an Activity, and an application context yields null.
   */
  private fun activity(context: Context): Activity? = when (context) {
    is Activity -> context
    is ContextWrapper -> activity(context.baseContext)
    else -> null
  }

  // Runs consent gathering on the main thread; resolves true only if ads may be requested afterwards.
  private fun consentReady(context: Context): CompletableFuture<Boolean> {
    val future = CompletableFuture<Boolean>()
    main.post {
      val ui = UserMessagingPlatform.getConsentInformation(context)
      consent?.let {
        it.whenComplete { _, error -> future.complete(error == null && ui.canRequestAds()) }
        return@post
      }

      // Without a live activity, the future resolves false and no flow is recorded.
      val foreground = activity(context).takeUnless { it == null || it.isFinishing || it.isDestroyed }
        ?: run { future.complete(false); return@post }

      consent = future
      ui.requestConsentInfoUpdate(
        foreground,
        ConsentRequestParameters.Builder().build(),
        {
          if (foreground.isFinishing || foreground.isDestroyed) { consent = null; future.complete(false) }
          else UserMessagingPlatform.loadAndShowConsentFormIfRequired(foreground) { future.complete(ui.canRequestAds()) }
        },
        { consent = null; future.complete(ui.canRequestAds()) }
      )
    }
    return future
  }

  @Synchronized
  fun initialize(context: Context) {
    check(ReleaseCapabilities.adsSupported) { "Ads disabled for Pro" }
    // Must run off the main thread, because the blocking get below waits for work posted to it.
    check(Looper.myLooper() != Looper.getMainLooper())
    // A timeout throws after 120 seconds, and a false result fails the check.
    check(consentReady(context).get(120, TimeUnit.SECONDS)) { "Ads unavailable until consent is resolved" }
    check(ReleaseCapabilities.adsSupported) { "Ads disabled for Pro" }
    if (initialized) return
    val done = java.util.concurrent.CountDownLatch(1)
    MobileAds.initialize(
      context.applicationContext,
      InitializationConfig.Builder("ca-app-pub-0000000000000000~0000000000").build()
    ) { done.countDown() }
    // On timeout the check throws and initialized stays false, so the next call tries again.
    check(done.await(30, TimeUnit.SECONDS)) { "Ads initialization timed out" }
    initialized = true
  }

  fun privacyOptionsRequired(context: Context) =
    UserMessagingPlatform.getConsentInformation(context).privacyOptionsRequirementStatus ==
      ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

  fun showPrivacyOptions(activity: Activity) {
    UserMessagingPlatform.showPrivacyOptionsForm(activity) { error ->
      error?.let { Toast.makeText(activity, it.message, Toast.LENGTH_LONG).show() }
      // Recreates the activity after the form closes, unless it is already finishing or destroyed.
      if (!activity.isFinishing && !activity.isDestroyed) activity.recreate()
    }
  }

  val label = "Ad"
}
