// Stand-in for GPUImage (jp.co.cyberagent.android:gpuimage), an OpenGL ES renderer that cannot run
// on the JVM: only the members the app and glide-transformations call. Filters that are a plain
// colour matrix are applied on the CPU; every other filter gives an unchanged copy of the image.
package jp.co.cyberagent.android.gpuimage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

class GPUImage(context: Context) {
    private var image: Bitmap? = null
    private var filter = GPUImageFilter()

    fun setImage(bitmap: Bitmap) {
        image = bitmap
    }

    fun setFilter(filter: GPUImageFilter) {
        this.filter = filter
    }

    fun getBitmapWithFilterApplied(): Bitmap {
        val source = checkNotNull(image) { "No image set" }
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint().apply { filter.colorMatrix()?.let { colorFilter = ColorMatrixColorFilter(it) } }
        Canvas(output).drawBitmap(source, 0f, 0f, paint)
        return output
    }
}
