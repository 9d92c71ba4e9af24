/*
 * Turns text into a black-and-white QR bitmap, shares such a bitmap as a PNG along with its text,
 * and reads QR text back from an image Uri or a camera frame. Both readers turn their pixels into
 * a ZXing luminance source and pass it to one shared decode step. The generator and both readers
 * return null instead of throwing. extractDeviceKey then pulls the invitation code out of whatever
 * text was read.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.camera.core.ImageProxy
import androidx.core.content.FileProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File

/** QR codes for sync invitations: draw one, share it, and read one from a photo or a camera frame. */
object QrCodeUtils {
    /**
     * Every decode looks only for QR codes and uses the slower, more thorough search.
     */
    private val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
    )

    fun generateQrBitmap(value: String, size: Int): Bitmap? = runCatching {
        // A margin of 1 keeps a one-module quiet zone around the code.
        val matrix = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
        // Pixels are in row-major order: index i is column i % width, row i / width, so with width
        // 200 index 401 is column 1, row 2.
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
        }
        Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }.getOrNull()

    /** Shares the QR image with the code as text, through the app's file provider. */
    fun shareQrCode(context: Context, bitmap: Bitmap, value: String) {
        // Each share overwrites the same file in cacheDir/shared, so only the latest invitation
        // image stays there.
        val file = File(File(context.cacheDir, "shared").apply { mkdirs() }, "sync-invitation.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val send = Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TEXT, value)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK lets a context that is not an activity start the chooser.
        context.startActivity(Intent.createChooser(send, "Share pairing code").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun decodeQrFromUri(context: Context, uri: Uri): String? = runCatching {
        // The return exits the whole function, so a missing stream or an image that can't be
        // decoded gives null.
        val bitmap = context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        decode(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))
    }.getOrNull()

    /** Reads the luminance plane of a camera frame; the caller closes the frame. */
    fun decodeQrFromImageProxy(imageProxy: ImageProxy): String? = runCatching {
        val plane = imageProxy.planes[0]
        val buffer = plane.buffer.duplicate().apply { rewind() }
        // Copies the luminance plane from a rewound duplicate, so the position of the frame's own
        // buffer is left as it was.
        val bytes = ByteArray(buffer.remaining()).also(buffer::get)
        // rowStride is the data width, and the width argument then crops out any padding at the
        // end of each row.
        decode(PlanarYUVLuminanceSource(bytes, plane.rowStride, imageProxy.height, 0, 0, imageProxy.width, imageProxy.height, false))
    }.getOrNull()

    private fun decode(source: LuminanceSource): String? = runCatching {
        // A new reader is made on each call; when no QR code is found, the exception becomes null.
        MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), hints).text
    }.getOrNull()

    /** The sync invitation code inside scanned text (a bare code or one inside a shared message). */
    fun extractDeviceKey(raw: String?): String? =
        raw?.let { Regex("JGS2:[A-Za-z0-9+/=_-]+").find(it)?.value }
}
