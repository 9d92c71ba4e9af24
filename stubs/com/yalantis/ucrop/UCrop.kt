// Stand-in for uCrop (com.yalantis:ucrop, not served by Maven Central): only the members the app
// calls. Builds the intent for UCropActivity, which crops for real, and reads its result.
package com.yalantis.ucrop

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle

class UCrop private constructor(source: Uri, destination: Uri) {
    private val extras = Bundle().apply {
        putParcelable(EXTRA_INPUT_URI, source)
        putParcelable(EXTRA_OUTPUT_URI, destination)
    }

    fun withOptions(options: Options): UCrop = apply { extras.putAll(options.extras) }

    fun getIntent(context: Context): Intent = Intent(context, UCropActivity::class.java).putExtras(extras)

    class Options {
        internal val extras = Bundle()

        fun setCompressionQuality(quality: Int) = extras.putInt(EXTRA_COMPRESSION_QUALITY, quality)

        fun setCompressionFormat(format: Bitmap.CompressFormat) = extras.putString(EXTRA_COMPRESSION_FORMAT, format.name)

        fun setStatusBarColor(color: Int) = extras.putInt(EXTRA_STATUS_BAR_COLOR, color)

        fun setToolbarTitle(title: String?) = extras.putString(EXTRA_TOOLBAR_TITLE, title)

        fun setActiveControlsWidgetColor(color: Int) = extras.putInt(EXTRA_ACTIVE_CONTROLS_COLOR, color)

        fun setFreeStyleCropEnabled(enabled: Boolean) = extras.putBoolean(EXTRA_FREE_STYLE_CROP, enabled)

        fun withAspectRatio(x: Float, y: Float) {
            extras.putFloat(EXTRA_ASPECT_RATIO_X, x)
            extras.putFloat(EXTRA_ASPECT_RATIO_Y, y)
        }
    }

    companion object {
        const val RESULT_ERROR = 96
        private const val PREFIX = "com.yalantis.ucrop."
        const val EXTRA_INPUT_URI = PREFIX + "InputUri"
        const val EXTRA_OUTPUT_URI = PREFIX + "OutputUri"
        const val EXTRA_ERROR = PREFIX + "Error"
        const val EXTRA_COMPRESSION_QUALITY = PREFIX + "CompressionQuality"
        const val EXTRA_COMPRESSION_FORMAT = PREFIX + "CompressionFormatName"
        const val EXTRA_STATUS_BAR_COLOR = PREFIX + "StatusBarColor"
        const val EXTRA_TOOLBAR_TITLE = PREFIX + "UcropToolbarTitleText"
        const val EXTRA_ACTIVE_CONTROLS_COLOR = PREFIX + "UcropColorControlsWidgetActive"
        const val EXTRA_FREE_STYLE_CROP = PREFIX + "FreeStyleCrop"
        const val EXTRA_ASPECT_RATIO_X = PREFIX + "AspectRatioX"
        const val EXTRA_ASPECT_RATIO_Y = PREFIX + "AspectRatioY"

        @JvmStatic
        fun of(source: Uri, destination: Uri) = UCrop(source, destination)

        @Suppress("DEPRECATION")
        @JvmStatic
        fun getOutput(intent: Intent): Uri? = intent.getParcelableExtra(EXTRA_OUTPUT_URI)
    }
}
