package app.iso.gk.viewer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.ocr.OcrExtractor
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Job "extract the text of an image": the viewer's OCR reads the words drawn on a photo. */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExtractTextTest {
    @Test
    fun readsTheWordsOfAPhoto() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val bitmap = Bitmap.createBitmap(900, 220, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            drawText("GALLERY 2026", 40f, 140f, Paint().apply { color = Color.BLACK; textSize = 96f; isAntiAlias = true })
        }
        val file = File(context.cacheDir, "sign.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }

        var result: OcrExtractor.Result? = null
        // The recognizer answers on the main looper, so the looper runs while the OCR works.
        val work = GlobalScope.launch(Dispatchers.IO) { result = OcrExtractor.extractText(context, Uri.fromFile(file)) }
        while (work.isActive) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val text = result!!

        assertTrue(text.fullText, text.fullText.contains("GALLERY"))
        assertTrue(text.wordCount >= 2)
    }
}
