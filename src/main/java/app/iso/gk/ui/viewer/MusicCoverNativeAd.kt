/*
 * Shows one preloaded native ad over the music cover panel and takes it down again. preload()
 * initializes the ads SDK off the main thread and keeps one loaded ad in a cache; show() moves
 * that ad into a built view tree inside the frame, and expire() or dismiss() removes it. All state
 * changes happen on the UI thread, and close() is final, blocking later loads and shows.
 */
package app.iso.gk.ui.viewer

import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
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

/**
 * A native ad for the music player's half-way cover panel. A preloaded ad is cached for up to
 * an hour, and a shown ad is removed once it has been up for 15 seconds without being touched.
 */
class MusicCoverNativeAd(
    private val activity: AppCompatActivity,
    private val frame: FrameLayout,
) {
    /**
     * Preloaded ad waiting to be shown, owned here until show() takes it or it is destroyed.
     */
    private var cached: NativeAd? = null
    /**
     * Non-null exactly while an ad view is on screen, which is what showing reports.
     */
    private var view: NativeAdView? = null
    /**
     * Ad registered into the current view, destroyed together with it in dismiss().
     */
    private var displayed: NativeAd? = null
    /**
     * Touch-shielding wrapper that was added to the frame and must be removed from it.
     */
    private var container: FrameLayout? = null
    /**
     * Blocks overlapping loads; every exit path of preload and its callbacks clears it.
     */
    private var loading = false
    /**
     * Set once by close() and never reset; every public entry point checks it.
     */
    private var closed = false
    private var loadedAt = 0L
    private var shownAt = 0L

    // Drops the shown and cached ads as soon as ads are no longer supported.
    private val changed: () -> Unit = {
        activity.runOnUiThread {
            if (!enabled) {
                dismiss()
                cached?.destroy()
                cached = null
            }
        }
    }
    /**
     * Registered at construction and closed only in close(), so changed can fire until then.
     */
    private val observer: AutoCloseable = ProAccess.observe(changed)

    val showing: Boolean get() = view != null

    val enabled: Boolean
        get() = ReleaseCapabilities.adsSupported

    /**
     * Does nothing while a load is running or an ad is already cached, so repeated calls request
     * at most one ad at a time.
     */
    fun preload() {
        if (closed || !enabled || loading || cached != null) return
        loading = true
        activity.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { NativeAdsSdk.initialize(activity) }
                // Checked again because close() or a capability change can happen while
                // initialization is suspended.
                if (closed || !enabled) {
                    loading = false
                    return@launch
                }
                val callback: NativeAdLoaderCallback = object : NativeAdLoaderCallback {
                    override fun onNativeAdLoaded(ad: NativeAd) {
                        activity.runOnUiThread {
                            loading = false
                            // Video ads are destroyed at once, so only static ads reach the cache.
                            val videoAd = ad.mediaContent?.hasVideoContent == true
                            if (closed || !enabled || activity.isDestroyed || videoAd) {
                                ad.destroy()
                                return@runOnUiThread
                            }
                            // Destroys any ad already cached so at most one is held.
                            cached?.destroy()
                            cached = ad
                            loadedAt = SystemClock.elapsedRealtime()
                        }
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        activity.runOnUiThread { loading = false }
                    }
                }
                NativeAdLoader.load(
                    NativeAdRequest.Builder(
                        AdPlacement.MUSIC_PLAYER_COVER.unitId(),
                        listOf(NativeAd.NativeAdType.NATIVE),
                    )
                        .build(),
                    callback,
                )
            } catch (_: Exception) {
                loading = false
            }
        }
    }

    /** Show the preloaded ad in the panel. Returns false if it was not shown. */
    fun show(): Boolean {
        if (closed || !enabled || showing) return false
        // An ad loaded 3,600,000 ms or more ago is destroyed instead of shown.
        if (SystemClock.elapsedRealtime() - loadedAt >= 3_600_000L) {
            cached?.destroy()
            cached = null
        }
        // Ownership moves from the cache to displayed, so another show needs a new preload first.
        val ad = cached ?: return false
        cached = null
        displayed = ad

        // Keeps the parents from intercepting a gesture that starts inside the panel until it
        // ends or is cancelled.
        val shield = object : FrameLayout(activity) {
            override fun dispatchTouchEvent(ev: android.view.MotionEvent): Boolean {
                if (ev.actionMasked == android.view.MotionEvent.ACTION_DOWN) {
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                // Children receive the event between the two requests, so the ad's own views still
                // get every touch.
                val consumed = super.dispatchTouchEvent(ev)
                if (ev.actionMasked == android.view.MotionEvent.ACTION_UP ||
                    ev.actionMasked == android.view.MotionEvent.ACTION_CANCEL
                ) {
                    parent?.requestDisallowInterceptTouchEvent(false)
                }
                return consumed
            }
        }
        val nativeAdView = NativeAdView(activity)
        shield.addView(nativeAdView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The theme colour is resolved through a throwaway View, since no ad view is themed yet.
        nativeAdView.setBackgroundColor(
            MaterialColors.getColor(View(activity), R.attr.colorSurfaceContainer),
        )
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        column.setPadding(dp(8), dp(6), dp(8), dp(6))
        nativeAdView.addView(column, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        column.addView(label(NativeAdsSdk.label, 11f), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(24)))
        // The media view is only added when the frame is at least 300dp tall.
        val media = if (frame.height >= dp(300)) {
            MediaView(activity).apply { setImageScaleType(ImageView.ScaleType.FIT_CENTER) }
        } else {
            null
        }
        if (media != null) column.addView(media, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val meta = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        val iconView = ImageView(activity).apply {
            setImageDrawable(ad.icon?.drawable)
            // Hiding a missing icon lets the headline take the full row width.
            if (ad.icon == null) visibility = View.GONE
        }
        meta.addView(iconView, LinearLayout.LayoutParams(dp(32), dp(32)))
        val headline = label(ad.headline, 14f)
        meta.addView(headline, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(6) })
        // When the cover ad shows the media panel, keep the meta row compact so the media gets the
        // height; when it doesn't, let the meta row take the spare vertical space instead.
        column.addView(
            meta,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, if (media != null) ViewGroup.LayoutParams.WRAP_CONTENT else 0, if (media != null) 0f else 1f),
        )
        val cta = label(ad.callToAction, 13f).apply {
            gravity = Gravity.CENTER
            setTextColor(MaterialColors.getColor(this, R.attr.colorPrimary))
        }
        column.addView(cta, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)))

        nativeAdView.headlineView = headline
        nativeAdView.iconView = iconView
        nativeAdView.callToActionView = cta
        // Registering the asset views lets the SDK handle taps on them; media is null when the
        // frame is too short.
        nativeAdView.registerNativeAd(ad, media)

        view = nativeAdView
        container = shield
        frame.addView(shield, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Starts the 15-second span that expire() measures.
        shownAt = SystemClock.elapsedRealtime()
        Log.d("MusicCoverAd", "Shown halfway cover ad")
        return true
    }

    /**
     * Truncates toward zero, for example 8 dp at density 2.625 gives 21 px.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    private fun label(text: String?, sizeSp: Float): TextView = TextView(activity).apply {
        setText(text)
        textSize = sizeSp
        setTextColor(MaterialColors.getColor(this, R.attr.colorOnSurface))
        maxLines = 2
        // A null or blank text hides the label so it takes no space in its row.
        if (text.isNullOrBlank()) visibility = View.GONE
    }

    /**
     * Takes the shown ad down once it has been up for 15 seconds, unless [touching] is set.
     */
    fun expire(touching: Boolean) {
        // Touching only skips the check and does not restart the timer, so the first call after
        // release dismisses an ad that has been up 15 seconds or more.
        if (!showing || touching) return
        if (SystemClock.elapsedRealtime() - shownAt >= 15_000L) {
            dismiss()
        }
    }

    fun dismiss() {
        // Removes the view from the frame before destroying the view and then the ad; with nothing
        // shown every step is skipped.
        container?.let { frame.removeView(it) }
        container = null
        view?.destroy()
        view = null
        displayed?.destroy()
        displayed = null
    }

    fun close() {
        // Setting closed first makes any load still in flight destroy its ad instead of caching
        // it.
        closed = true
        observer.close()
        dismiss()
        cached?.destroy()
        cached = null
    }
}
