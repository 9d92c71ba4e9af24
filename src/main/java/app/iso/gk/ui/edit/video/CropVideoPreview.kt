/*
 * Shows only a cropped region of a video by placing the full-size TextureView inside a clipping
 * viewport sized to the crop. showCrop and size changes both post updateFrame, so the layout is
 * computed after this view has been measured.
 */
package app.iso.gk.ui.edit.video

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import android.widget.FrameLayout

class CropVideoPreview @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private val viewport = FrameLayout(context).apply { clipChildren = true }
    val texture = TextureView(context)
    private var crop: VideoCropBounds? = null
    private var sourceWidth = 0
    private var sourceHeight = 0

    init { setBackgroundColor(0xff000000.toInt()); addView(viewport); viewport.addView(texture) }
    fun showCrop(bounds: VideoCropBounds, width: Int, height: Int) {
        crop = bounds; sourceWidth = width; sourceHeight = height; post { updateFrame() }
    }
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { super.onSizeChanged(w, h, oldw, oldh); post { updateFrame() } }
    private fun updateFrame() {
        val bounds = crop ?: return; if (width <= 0 || height <= 0) return
        // One scale fits the crop inside this view and keeps its aspect ratio: a 400×200 crop in a
        // 1000×1000 view gives min(2.5, 5) = 2.5.
        val scale = minOf(width / bounds.width.toFloat(), height / bounds.height.toFloat())
        val shown = FrameLayout.LayoutParams((bounds.width * scale).toInt(), (bounds.height * scale).toInt(), android.view.Gravity.CENTER)
        viewport.layoutParams = shown
        val source = LayoutParams((sourceWidth * scale).toInt(), (sourceHeight * scale).toInt())
        // Negative margins shift the scaled source so that the crop's top-left corner sits at the
        // viewport's origin. The viewport clips everything outside the crop.
        source.leftMargin = -(bounds.x * scale).toInt(); source.topMargin = -(bounds.y * scale).toInt(); texture.layoutParams = source
    }
}
