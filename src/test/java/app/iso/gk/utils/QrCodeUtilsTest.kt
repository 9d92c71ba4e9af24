/*
 * Checks that a pairing code drawn as a QR bitmap by QrCodeUtils is decoded again from a camera
 * frame built from that bitmap's pixels. It also checks that extractDeviceKey picks the code out
 * of surrounding message text and returns null for text that does not hold one. Frame is a minimal
 * ImageProxy carrying one luminance plane.
 */
package app.iso.gk.utils

import android.graphics.Color
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QrCodeUtilsTest {
    /** A camera frame whose luminance plane is the given bitmap, as CameraX hands it to the scanner. */
    private class Frame(private val w: Int, private val h: Int, luma: ByteArray) : ImageProxy {
        /**
         * A single plane with a row stride equal to the width and a pixel stride of 1, so byte i
         * is the pixel at column i % w, row i / w.
         */
        private val plane = object : ImageProxy.PlaneProxy {
            private val buffer = ByteBuffer.wrap(luma)
            override fun getRowStride() = w
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = buffer
        }
        override fun close() = Unit
        /**
         * The crop covers the whole frame, so the entire code is in view.
         */
        override fun getCropRect() = Rect(0, 0, w, h)
        override fun setCropRect(rect: Rect?) = Unit
        override fun getFormat() = 35
        override fun getHeight() = h
        override fun getWidth() = w
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(plane)
        /**
         * Throws, so the test fails if decoding reads the frame's image info.
         */
        override fun getImageInfo(): ImageInfo = throw UnsupportedOperationException()
        override fun getImage(): Image? = null
    }

    @Test
    fun pairingQrCodeIsReadBackFromACameraFrame() {
        val code = "JGS2:" + "eyJ2IjoyLCJuYW1lIjoiUGl4ZWwifQ=="
        val bitmap = QrCodeUtils.generateQrBitmap(code, 240)!!
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Pure black becomes 0 and every other colour becomes 255, giving a two-level luminance
        // plane of the same size as the bitmap.
        val luma = ByteArray(pixels.size) { (if (pixels[it] == Color.BLACK) 0 else 255).toByte() }

        val scanned = QrCodeUtils.decodeQrFromImageProxy(Frame(bitmap.width, bitmap.height, luma))

        assertEquals(code, scanned)
        // a code shared inside a message is found; text without one gives nothing
        assertEquals(code, QrCodeUtils.extractDeviceKey("Pair with me: $code\n"))
        assertNull(QrCodeUtils.extractDeviceKey("https://example.org"))
    }
}
