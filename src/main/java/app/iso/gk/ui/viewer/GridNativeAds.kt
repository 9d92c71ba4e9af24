/*
 * Fills grid cells of a RecyclerView with native ads. create builds a padded frame for each cell,
 * and bind tags a holder with its slot and layout flags, shows a placeholder and initializes the
 * SDK on a shared background thread. It then starts the load on the main thread and renders one of
 * three layouts once an ad arrives. The holder's token is captured at bind and checked at each
 * asynchronous step, so results for a holder that was recycled or rebound are dropped. A failure
 * recycles the holder, adds its slot to omitted and calls changed, while the holders set lets a
 * pro-access change or close recycle every bound ad.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import java.util.concurrent.Executors

/**
 * changed is always invoked from the main thread, after a slot is omitted or after a pro-access
 * change.
 */
class GridNativeAds(
    private val context: Context,
    private val placement: AdPlacement,
    private val changed: () -> Unit
) {
    class Holder(val root: FrameLayout) : RecyclerView.ViewHolder(root) {
        /**
         * bind compares compact, rowHeight, horizontal, twoColumns and slot to skip redundant
         * work; ad and native belong to the holder and are destroyed by clear.
         */
        var slot = -1; var token = 0; var compact = false; var rowHeight = 0; var horizontal = false; var twoColumns = false; var ad: NativeAd? = null; var native: NativeAdView? = null
        // Bumping the token makes any load still in flight for this holder stale.
        fun clear() { token++; native?.destroy(); native = null; ad?.destroy(); ad = null; root.removeAllViews(); slot = -1 }
    }

    companion object {
        const val VIEW_TYPE = 192841
        /**
         * A single thread is shared by every instance, so SDK initialization calls run one at a
         * time and off the main thread.
         */
        private val loader = Executors.newSingleThreadExecutor()
    }

    /**
     * Slots whose ad failed or was rejected; only close and a pro-access change clear it.
     */
    val omitted = mutableSetOf<Int>()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Read afresh on each access, so every asynchronous check sees the current capability.
     */
    val enabled: Boolean get() = ReleaseCapabilities.adsSupported
    private val holders = mutableSetOf<Holder>()
    /**
     * Posting moves the work to the main thread, where holders and views are touched. Clearing
     * omitted gives failed slots another try.
     */
    private val proChanged: () -> Unit = {
        main.post {
            // toList copies the set because recycle removes from it during the loop.
            if (!enabled) holders.toList().forEach(::recycle)
            omitted.clear()
            changed()
        }
    }
    init { ProAccess.observe(proChanged) }

    fun create(parent: ViewGroup): Holder {
        val root = FrameLayout(parent.context).apply {
            // The height comes from GridAdTileSize; bind may later override it for compact rows.
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                GridAdTileSize.pixels(parent.context)
            ); setPadding(dp(2), dp(2), dp(2), dp(2))
        }
        return Holder(root)
    }
    /**
     * The result is truncated, so at density 2.75, dp(2) is 5.5 and becomes 5.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    /**
     * Must run on the main thread because it edits views and the holders set.
     */
    fun bind(holder: Holder, slot: Int, compact: Boolean = false, rowHeight: Int = 0, horizontal: Boolean = false, twoColumns: Boolean = false) {
        if (!enabled) { recycle(holder); return }
        // Rebinding the same slot with the same layout keeps the ad already shown or loading.
        if (holder.slot == slot && holder.compact == compact && holder.rowHeight == rowHeight && holder.horizontal == horizontal && holder.twoColumns == twoColumns) return
        // recycle bumps the token first, so the captured value is the new one. A holder at token 3
        // becomes 4 and captures 4, and a later rebind makes 5, which turns every callback holding
        // 4 into a no-op.
        recycle(holder); holders += holder; holder.slot = slot; holder.compact = compact; holder.rowHeight = rowHeight; holder.horizontal = horizontal; holder.twoColumns = twoColumns; val token = holder.token
        GridAdTileSize.apply(holder.root)
        if (compact) holder.root.layoutParams = holder.root.layoutParams.apply { height = rowHeight }
        holder.root.setBackgroundColor(MaterialColors.getColor(View(context), R.attr.colorSurfaceContainer))
        holder.root.addView(TextView(context).apply {
            text = "Ad · Loading"; setTextColor(MaterialColors.getColor(this, R.attr.colorOnSurfaceVariant))
            textSize = 12f; setPadding(dp(8), dp(8), dp(32), dp(8))
        })
        loader.execute {
            try {
                NativeAdsSdk.initialize(context)
                main.post {
                    // The holder may have been recycled, or ads disabled, while initialization
                    // ran.
                    if (holder.token != token || !enabled) return@post
                    try {
                        NativeAdLoader.load(
                            NativeAdRequest.Builder(placement.unitId(), listOf(NativeAd.NativeAdType.NATIVE)).build(),
                            object : NativeAdLoaderCallback {
                                override fun onNativeAdLoaded(nativeAd: NativeAd) {
                                    main.post {
                                        // A stale ad is destroyed without touching the holder. A
                                        // compact cell rejects video content and marks the slot as
                                        // failed.
                                        if (holder.token != token || !enabled) nativeAd.destroy()
                                        else if (holder.compact && nativeAd.mediaContent?.hasVideoContent == true) { nativeAd.destroy(); fail(holder, token, slot) }
                                        else { holder.ad = nativeAd; render(holder, nativeAd) }
                                    }
                                }
                                // Errors are posted so that fail runs on the main thread like the
                                // success path.
                                override fun onAdFailedToLoad(adError: LoadAdError) { main.post { fail(holder, token, slot) } }
                            }
                        )
                    } catch (_: Exception) { fail(holder, token, slot) }
                }
            } catch (_: Exception) { main.post { fail(holder, token, slot) } }
        }
    }

    private fun fail(holder: Holder, token: Int, slot: Int) {
        // A token mismatch means the holder now shows another bind, so a late failure must not
        // omit its slot. recycle bumps the token, so a second fail with the same token does
        // nothing.
        if (holder.token == token) { recycle(holder); omitted += slot; changed() }
    }

    private fun render(holder: Holder, ad: NativeAd) {
        holder.root.removeAllViews()
        // Compact with horizontal gives a one-line row, compact alone gives a small tile, and
        // otherwise the full layout with media is used.
        if (holder.compact && holder.horizontal) { renderCompact(holder, ad); return }
        if (holder.compact) { renderCompactTile(holder, ad); return }
        val view = NativeAdView(context).also { holder.native = it }
        holder.root.addView(view, FrameLayout.LayoutParams(-1, -1))
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(4), dp(6), dp(4), dp(6)) }
        view.addView(root, FrameLayout.LayoutParams(-1, -1))
        fun text(value: String?, size: Float) = TextView(context).apply {
            text = value; textSize = size; setTextColor(MaterialColors.getColor(this, R.attr.colorOnSurface))
            // Null or blank values are hidden so they take no space in the column.
            if (value.isNullOrBlank()) visibility = android.view.View.GONE
        }
        root.addView(text(NativeAdsSdk.label, 11f), LinearLayout.LayoutParams(-1, dp(24)))
        val media = MediaView(context).apply { setImageScaleType(ImageView.ScaleType.FIT_CENTER); minimumHeight = dp(120) }
        // A height of 0 with weight 1 lets the media fill whatever height the fixed rows leave.
        root.addView(media, LinearLayout.LayoutParams(-1, 0, 1f))
        val icon = ImageView(context).apply { setImageDrawable(ad.icon?.drawable); if (ad.icon == null) visibility = android.view.View.GONE }
        root.addView(icon, LinearLayout.LayoutParams(dp(32), dp(32)))
        val headline = text(ad.headline, 13f)
        root.addView(headline)
        val advertiser = text(ad.advertiser, 11f)
        root.addView(advertiser)
        val cta = Button(context).apply { text = ad.callToAction; textSize = 12f; isAllCaps = false; minimumWidth = 0; setPadding(dp(4), 0, dp(4), 0) }
        root.addView(cta, LinearLayout.LayoutParams(-1, -2))
        view.headlineView = headline; view.iconView = icon; view.advertiserView = advertiser; view.callToActionView = cta
        // Only this full layout passes a MediaView; the compact layouts register with null media.
        view.registerNativeAd(ad, media)
    }

    private fun renderCompactTile(holder: Holder, ad: NativeAd) {
        // A 30-character headline becomes its first 25 characters plus an ellipsis, 26 characters
        // in all.
        val maxHeadline = 25
        val view = NativeAdView(context).also { holder.native = it }
        holder.root.addView(view, FrameLayout.LayoutParams(-1, -1))
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(4), 0, dp(4), 0)
        }
        view.addView(root, FrameLayout.LayoutParams(-1, -1))
        root.addView(TextView(context).apply {
            text = "Ad"; textSize = 10f
            setTextColor(MaterialColors.getColor(this, R.attr.colorOnSurface))
        }, LinearLayout.LayoutParams(-1, dp(18)))
        val icon = ImageView(context).apply {
            setImageDrawable(ad.icon?.drawable); if (ad.icon == null) visibility = android.view.View.GONE
        }
        root.addView(icon, LinearLayout.LayoutParams(dp(28), dp(28)))
        val headline = TextView(context).apply {
            text = ad.headline?.let { if (it.length > maxHeadline) "${it.take(maxHeadline)}…" else it }
            textSize = 12f; setTextColor(MaterialColors.getColor(this, R.attr.colorOnSurface))
        }
        // The headline takes the spare height between the fixed label, icon and call-to-action
        // rows.
        root.addView(headline, LinearLayout.LayoutParams(-1, 0, 1f))
        val cta = TextView(context).apply {
            text = ad.callToAction; textSize = 11f
            setTextColor(MaterialColors.getColor(this, R.attr.colorPrimary))
            gravity = android.view.Gravity.CENTER
        }
        root.addView(cta, LinearLayout.LayoutParams(-1, dp(28)))
        view.headlineView = headline; view.iconView = icon; view.callToActionView = cta
        view.registerNativeAd(ad, null)
    }

    private fun renderCompact(holder: Holder, ad: NativeAd) {
        val view = NativeAdView(context).also { holder.native = it }
        holder.root.addView(view, FrameLayout.LayoutParams(-1, -1))
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(6), 0, dp(6), 0) }
        view.addView(root, FrameLayout.LayoutParams(-1, -1))
        root.addView(TextView(context).apply {
            text = NativeAdsSdk.label; textSize = 10f
            setTextColor(MaterialColors.getColor(this, R.attr.colorOnSurface))
        }, LinearLayout.LayoutParams(-1, dp(18)))
        // A horizontal row holds the icon, the headline and the call to action, centred
        // vertically.
        val line = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        root.addView(line, LinearLayout.LayoutParams(-1, 0, 1f))
        val icon = ImageView(context).apply { setImageDrawable(ad.icon?.drawable); if (ad.icon == null) visibility = android.view.View.GONE }
        line.addView(icon, LinearLayout.LayoutParams(dp(28), dp(28)).apply { marginEnd = dp(8) })
        val headline = TextView(context).apply { text = ad.headline; textSize = 12f; setTextColor(MaterialColors.getColor(this, R.attr.colorOnSurface)) }
        line.addView(headline, LinearLayout.LayoutParams(0, -2, 1f))
        val cta = TextView(context).apply { text = ad.callToAction; textSize = 12f; setTextColor(MaterialColors.getColor(this, R.attr.colorPrimary)); gravity = Gravity.CENTER; setPadding(dp(8), 0, dp(8), 0) }
        // In two columns the call to action gets weight .8 against the headline's 1, so about 44%
        // of the width left after the icon; otherwise it is a fixed 112dp.
        line.addView(cta, if (holder.twoColumns) LinearLayout.LayoutParams(0, -1, .8f) else LinearLayout.LayoutParams(dp(112), -1))
        view.headlineView = headline; view.iconView = icon; view.callToActionView = cta
        view.registerNativeAd(ad, null)
    }

    /**
     * Recycled holders leave holders, so later pro-access changes and close skip them.
     */
    fun recycle(holder: Holder) { holders -= holder; holder.clear() }
    /**
     * This copies the set before recycling, since recycle removes from it.
     */
    fun close() { holders.toList().forEach(::recycle); omitted.clear() }
}
