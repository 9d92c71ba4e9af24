/*
 * Loads one native ad in the background, keeps it cached, and on request shows it as a full-screen
 * page over the activity with previous and next buttons that call back into the caller's
 * navigation. preload fetches into cached. show moves the cached ad to displayed and builds the
 * page. dismiss removes the page, destroys the shown ad and starts the next preload, so each shown
 * ad is followed by a new request. destroy sets closed, which stops all later loads and shows. SDK
 * callbacks post back through runOnUiThread before touching state.
 */
package app.iso.gk.ui.viewer

import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.billing.ProAccess
import app.iso.gk.release.ReleaseCapabilities
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView
import com.google.android.material.color.MaterialColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ViewerNativeAds(
    private val activity: AppCompatActivity,
    private val placement: AdPlacement = AdPlacement.MEDIA_VIEWER,
    private val navigationLabel: String = "media"
) {
    /**
     * This must be declared above proObserver because property initializers run top to bottom; if
     * the two were swapped, observe would receive a null lambda. When ads stop being supported, it
     * drops the cached ad and removes any visible page; the preload inside dismiss then returns at
     * once because enabled is false.
     */
    private val proChanged: () -> Unit = { activity.runOnUiThread { if (!enabled) { cached?.destroy(); cached = null; dismiss() } } }
    private val proObserver: AutoCloseable = ProAccess.observe(proChanged)
    private val enabled: Boolean get() = ReleaseCapabilities.adsSupported

    private var cached: NativeAd? = null
    private var displayed: NativeAd? = null
    private var page: View? = null
    private var adView: NativeAdView? = null
    /**
     * loadedAt is the elapsedRealtime when cached was stored, used by show for expiry; retryAt is
     * the earliest time preload may request again after a failure.
     */
    private var loadedAt = 0L
    private var retryAt = 0L
    private var loading = false
    private var closed = false

    /**
     * True from the moment show attaches its page until dismiss removes it.
     */
    val showing: Boolean get() = page != null

    fun preload() {
        // Skips the request if one is in flight, an ad is already cached, or the back-off has not
        // passed: a failure at 100000 ms sets retryAt to 130000, so calls before then do nothing.
        if (!enabled || closed || loading || cached != null || SystemClock.elapsedRealtime() < retryAt) return
        loading = true
        activity.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { NativeAdsSdk.initialize(activity) }
                // Rechecked after the suspension because destroy or a capability change may have
                // happened while the SDK was initializing.
                if (closed || !enabled) {
                    loading = false
                    return@launch
                }
                NativeAdLoader.load(
                    NativeAdRequest.Builder(
                        placement.unitId(),
                        listOf(NativeAd.NativeAdType.NATIVE)
                    ).build(),
                    object : NativeAdLoaderCallback {
                        override fun onNativeAdLoaded(nativeAd: NativeAd) {
                            activity.runOnUiThread {
                                loading = false
                                // An ad that arrives after destroy or after the activity is gone
                                // is destroyed rather than cached, so nothing holds it.
                                if (closed || !enabled || activity.isDestroyed) {
                                    nativeAd.destroy()
                                    return@runOnUiThread
                                }
                                // Any earlier cached ad is destroyed before being replaced.
                                cached?.destroy()
                                cached = nativeAd
                                loadedAt = SystemClock.elapsedRealtime()
                                Log.d(TAG, "Native ad ready")
                            }
                        }

                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            activity.runOnUiThread {
                                loading = false
                                retryAt = SystemClock.elapsedRealtime() + 30_000
                                Log.d(TAG, "Native ad unavailable: $adError")
                            }
                        }
                    })
            } catch (error: Exception) {
                // Covers initialize or load throwing, with the same 30 second back-off as a failed
                // load.
                loading = false
                retryAt = SystemClock.elapsedRealtime() + 30_000
                Log.w(TAG, "Native ad setup unavailable", error)
            }
        }
    }

    /**
     * Returns true only when a page was attached. It returns false when ads are disabled, a page
     * is already showing, the helper is closed, or no fresh ad is cached; in that last case it
     * starts a preload so a later call can succeed.
     */
    fun show(navigate: (Int) -> Unit): Boolean {
        if (!enabled || showing || closed) return false
        // Cached ads older than an hour are discarded.
        if (cached != null && SystemClock.elapsedRealtime() - loadedAt >= 3_600_000L) {
            cached?.destroy(); cached = null
        }
        val ad = cached ?: run { preload(); return false }
        // Ownership moves from cached to displayed, so dismiss destroys the shown ad and preload
        // sees an empty cache and fetches the next one.
        cached = null
        displayed = ad

        val scrim = AdSwipePage(activity, navigate).apply {
            setBackgroundColor(MaterialColors.getColor(View(activity), R.attr.colorSurfaceContainer))
            isClickable = true
        }
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        scrim.addView(content, FrameLayout.LayoutParams(-1, -1))

        val nativeView = NativeAdView(activity)
        adView = nativeView
        // Zero height with weight 1 lets the ad take all space left above the navigation row.
        content.addView(nativeView, LinearLayout.LayoutParams(-1, 0, 1f))
        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(32), dp(24), dp(12))
        }
        nativeView.addView(panel, FrameLayout.LayoutParams(-1, -1))
        panel.addView(label(NativeAdsSdk.label, 12f))
        val mediaView = MediaView(activity).apply { imageScaleType = ImageView.ScaleType.FIT_CENTER }
        panel.addView(mediaView, LinearLayout.LayoutParams(-1, 0, 1f).apply {
            topMargin = dp(12); bottomMargin = dp(12)
        })

        val header = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        val iconView = ImageView(activity).apply {
            setImageDrawable(ad.icon?.drawable)
            if (ad.icon == null) visibility = View.GONE
        }
        header.addView(iconView, LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginEnd = dp(12) })
        val headline = label(ad.headline, 20f)
        header.addView(headline, LinearLayout.LayoutParams(0, -2, 1f))
        panel.addView(header)
        val advertiser = label(ad.advertiser, 12f); panel.addView(advertiser)
        val body = label(ad.body, 14f).apply { maxLines = 3 }
        panel.addView(body, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        val action = Button(activity).apply {
            text = ad.callToAction
            if (ad.callToAction.isNullOrBlank()) visibility = View.GONE
        }
        panel.addView(action, LinearLayout.LayoutParams(-1, dp(52)).apply { topMargin = dp(8) })

        // The asset views are assigned before registerNativeAd, which then receives the ad
        // together with the media view.
        nativeView.headlineView = headline
        nativeView.advertiserView = advertiser
        nativeView.bodyView = body
        nativeView.iconView = iconView
        nativeView.callToActionView = action
        nativeView.registerNativeAd(ad, mediaView)

        val navigation = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), 0, dp(12), dp(8))
        }
        navigation.addView(arrow(navigate, "‹", "Previous $navigationLabel", -1),
            LinearLayout.LayoutParams(dp(64), dp(56)))
        val hint = label("Swipe or scroll to continue", 12f).apply { gravity = Gravity.CENTER }
        navigation.addView(hint, LinearLayout.LayoutParams(0, -2, 1f))
        navigation.addView(arrow(navigate, "›", "Next $navigationLabel", 1),
            LinearLayout.LayoutParams(dp(64), dp(56)))
        content.addView(navigation)

        // Added to the activity's content root so it covers the whole screen; the elevation set
        // below draws it above sibling views.
        activity.findViewById<ViewGroup>(android.R.id.content).addView(scrim,
            ViewGroup.LayoutParams(-1, -1))
        page = scrim
        // Pads the page by the system bar and cutout insets so its content stays clear of them,
        // and returns the insets unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(scrim) { view, insets ->
            insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
                .let { view.setPadding(it.left, it.top, it.right, it.bottom) }
            insets
        }
        ViewCompat.requestApplyInsets(scrim)
        scrim.elevation = dp(32).toFloat()
        Log.d(TAG, "Native ad shown")
        return true
    }

    /**
     * A null or blank text hides the view, so a missing advertiser or body takes no space.
     */
    private fun label(text: String?, size: Float) = TextView(activity).apply {
        this.text = text; textSize = size; setTextColor(MaterialColors.getColor(this, R.attr.colorOnSurface))
        if (text.isNullOrBlank()) visibility = View.GONE
    }

    /**
     * direction is passed to navigate unchanged: -1 for the previous item, 1 for the next.
     */
    private fun arrow(navigate: (Int) -> Unit, text: String, description: String, direction: Int) =
        Button(activity).apply {
            this.text = text; contentDescription = description; setOnClickListener { navigate(direction) }
        }

    /**
     * Truncates toward zero; at density 2.75, dp(24) gives 66 pixels.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()

    /**
     * When nothing is shown, the removal and destroy steps do nothing and only the preload runs.
     */
    fun dismiss() {
        page?.let { (it.parent as? ViewGroup)?.removeView(it) }
        page = null
        adView?.destroy(); adView = null
        displayed?.destroy(); displayed = null
        preload()
    }

    /**
     * closed is set before dismiss, so the preload at the end of dismiss returns at once; the
     * cached ad is destroyed last.
     */
    fun destroy() {
        proObserver.close()
        closed = true
        dismiss()
        cached?.destroy(); cached = null
    }

    companion object {
        private const val TAG = "ViewerNativeAds"
        const val TEST_UNIT_ID = "ca-app-pub-3940256099942544/2247696110"
    }
}
