package app.iso.gk.viewer

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileInputStream

/**
 * PdfRenderer's native side for every test (robolectric.properties names this shadow): pdfium does not
 * run under Robolectric, so PdfRenderer's processor here reads the page objects and their MediaBox
 * from the file and renders blank pages, enough for the app's paging code to run.
 */
@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
class PdfPagesShadow {
    private var pages: List<Pair<Int, Int>> = emptyList()

    @Implementation
    fun create(input: ParcelFileDescriptor, params: LoadParams?) {
        val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        pages = Regex("/Type\\s*/Page\\b(?!s)[^>]*?/MediaBox\\s*\\[\\s*[\\d.]+\\s+[\\d.]+\\s+([\\d.]+)\\s+([\\d.]+)")
            .findAll(text).map { it.groupValues[1].toFloat().toInt() to it.groupValues[2].toFloat().toInt() }.toList()
    }

    @Implementation fun getNumPages(): Int = pages.size
    @Implementation fun getPageWidth(page: Int): Int = pages[page].first
    @Implementation fun getPageHeight(page: Int): Int = pages[page].second
    @Implementation fun renderPage(page: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, forDisplay: Boolean) = Unit
    @Implementation fun retainPage(page: Int) = Unit
    @Implementation fun releasePage(page: Int) = Unit
    @Implementation fun ensurePdfDestroyed() = Unit
}
