// Stand-in for the Google Mobile Ads SDK (an ad service is not rebuilt): the native-ad types the app
// names. Every load reports "no fill", so no NativeAd is ever created.
package com.google.android.libraries.ads.mobile.sdk.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError

interface NativeAd {
    val headline: String?
    val body: String?
    val advertiser: String?
    val callToAction: String?
    val icon: Image?
    val mediaContent: MediaContent?

    fun destroy()

    enum class NativeAdType { NATIVE }

    interface Image {
        val drawable: Drawable?
    }
}

interface MediaContent {
    val hasVideoContent: Boolean
}

class NativeAdRequest private constructor(val adUnitId: String, val nativeAdTypes: List<NativeAd.NativeAdType>) {
    class Builder(private val adUnitId: String, private val nativeAdTypes: List<NativeAd.NativeAdType>) {
        fun build() = NativeAdRequest(adUnitId, nativeAdTypes)
    }
}

interface NativeAdLoaderCallback {
    fun onNativeAdLoaded(nativeAd: NativeAd)

    fun onAdFailedToLoad(adError: LoadAdError)
}

object NativeAdLoader {
    @JvmStatic
    fun load(request: NativeAdRequest, callback: NativeAdLoaderCallback) {
        callback.onAdFailedToLoad(LoadAdError(LoadAdError.NO_FILL, "No fill."))
    }
}

/** The frame that holds an ad's asset views. */
class NativeAdView(context: Context) : FrameLayout(context) {
    var headlineView: View? = null
    var bodyView: View? = null
    var advertiserView: View? = null
    var iconView: View? = null
    var callToActionView: View? = null
    private var nativeAd: NativeAd? = null

    fun registerNativeAd(nativeAd: NativeAd, mediaView: MediaView?) {
        this.nativeAd = nativeAd
    }

    fun destroy() {
        nativeAd = null
    }
}
