/*
 * Shows one document, opened from an intent, under a shared header with an actions sheet. In PDF
 * mode, onCreate starts a single-thread executor running the render task, and render adds page
 * bitmaps to a Compose list on the main thread while preview stays Loading. The volatile fields
 * are shared between that worker and the main thread. In preview mode, a coroutine reads the item
 * on IO and picks an archive, external or local preview state, with any failure becoming an
 * external message. onDestroy flags closed, stops the worker, closes the renderer and deletes the
 * cached file.
 */
package app.iso.gk.ui.viewer

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.IntentCompat
import androidx.core.os.BundleCompat
import androidx.lifecycle.lifecycleScope
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.info.DetailsMediaActivity
import app.iso.gk.ui.offcanvas.GroupedMenuUi
import app.iso.gk.ui.offcanvas.RenameMediaDialog
import app.iso.gk.ui.offcanvas.SharedDocumentActions
import app.iso.gk.ui.offcanvas.ZipExtractionSheet
import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.GridBatchRecycle
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.ViewerFavoritesActions
import app.obvoto.shared.screens.DocumentAction
import app.obvoto.shared.screens.DocumentPreviewBody
import com.google.android.material.bottomsheet.BottomSheetDialog
import dagger.hilt.android.AndroidEntryPoint
import app.obvoto.shared.screens.DocumentPreviewState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Document viewer: PDF pages rendered by the isolated document process ([IsolatedDocumentSession]),
 * and, with [rendersPdf] off ([FileViewerActivity]), text, Markdown, Word and workbook previews
 * read by [LocalDocumentReader].
 */
@AndroidEntryPoint(ThemedActivity::class)
open class PdfViewerActivity : Hilt_PdfViewerActivity() {
    /**
     * Subclasses return false to use the non-PDF preview path.
     */
    open val rendersPdf: Boolean get() = true

    @Volatile var document: MediaItemObj? = null
    @Volatile var cached: File? = null
    @Volatile var renderer: IsolatedDocumentSession? = null
    @Volatile var closed = false

    private val header by lazy { DocumentMediaHeader(this) }
    private val pages = mutableStateListOf<Bitmap>()
    private var pageCount by mutableStateOf(0)
    private var preview by mutableStateOf<DocumentPreviewState>(DocumentPreviewState.Loading)
    private var work: ExecutorService? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        document = IntentCompat.getParcelableExtra(intent, "MediaKey", MediaItemObj::class.java)
            ?.takeIf { it.uri == intent.data || intent.data == null }
        header.bind(document)
        // A renamed document keeps its viewer, under the new name.
        supportFragmentManager.setFragmentResultListener(RenameMediaDialog.RESULT, this) { _, result ->
            BundleCompat.getParcelable(result, "renamedSingle", MediaItemObj::class.java)?.let { document = it; header.bind(it) }
        }
        setContent {
            Column(Modifier.fillMaxSize().background(Color.Black)) {
                header.Content(::showActions)
                // Pages are listed only while preview is still Loading; showError switches the
                // body to the preview layout with its message.
                if (rendersPdf && preview == DocumentPreviewState.Loading) {
                    LazyColumn(Modifier.fillMaxSize()) {
                        itemsIndexed(pages) { index, page ->
                            Image(
                                page.asImageBitmap(),
                                contentDescription = "Page ${index + 1} of $pageCount",
                                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                contentScale = ContentScale.FillWidth,
                            )
                        }
                    }
                } else {
                    DocumentPreviewBody(
                        preview,
                        TextStyle(color = Color.White, fontSize = 15.sp),
                        TextStyle(color = Color.LightGray, fontSize = 13.sp),
                        Modifier.fillMaxSize(),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
                        onOpenWith = ::openWith,
                        onExtract = { document?.let { ZipExtractionSheet.show(supportFragmentManager, it) } },
                        workbook = pdfViewerWorkbookPreview,
                    )
                }
                // Shown until the first page arrives.
                if (rendersPdf && pages.isEmpty() && preview == DocumentPreviewState.Loading) {
                    BasicText("Opening document…", style = TextStyle(color = Color.LightGray), modifier = Modifier.padding(16.dp))
                }
            }
        }
        if (rendersPdf) {
            // The render width is the screen width clamped to 1–2048 pixels, so a 2560-pixel-wide
            // display renders pages at 2048.
            val width = resources.displayMetrics.widthPixels.coerceIn(1, 2048)
            work = Executors.newSingleThreadExecutor().also { it.execute(PdfViewerActivityRenderTask(this, width)) }
        } else {
            lifecycleScope.launch {
                preview = runCatching {
                    val item = withContext(Dispatchers.IO) { PdfViewerActivityDocumentLoader(this@PdfViewerActivity).read() }
                    document = item
                    header.bind(item)
                    // Zip files are recognised by MIME type or by a case-insensitive .zip suffix,
                    // before the local reader's support check.
                    if (item.mimeType == "application/zip" || item.nameRaw?.endsWith(".zip", true) == true) {
                        DocumentPreviewState.Archive
                    } else if (!LocalDocumentReader.supports(item)) {
                        DocumentPreviewState.External("This file type has no preview. Open With shows it in another app.")
                    } else {
                        withContext(Dispatchers.IO) { PdfViewerActivityPreviewLoader(this@PdfViewerActivity, item).read() }
                    }
                }.getOrElse { DocumentPreviewState.External(it.message ?: "The file cannot be read.") }
            }
        }
    }

    /** The document behind [uri]: the launching item when it is the same file, else what the provider tells. */
    fun readDocument(uri: Uri): MediaItemObj {
        // The launching item is returned as-is when it is the same uri, with no provider query.
        document?.takeIf { it.uri == uri }?.let { return it }
        var name: String? = null
        var size = 0L
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
            if (it.moveToFirst()) {
                name = it.getString(0)
                // The name stays null and the size 0 when the provider returns no cursor or no
                // row; a null size column also reads as 0.
                size = if (it.isNull(1)) 0L else it.getLong(1)
            }
        }
        return MediaItemObj(
            id = ExternalDocumentMetadata.stableId(uri.toString()),
            uri = uri,
            nameRaw = ExternalDocumentMetadata.safeName(name, uri.lastPathSegment),
            size = size,
            mimeType = intent.type ?: contentResolver.getType(uri),
        ).also { item -> runOnUiThread { header.bind(item) } }
    }

    /** Renders every page of the cached copy at [width] pixels, adding each as it arrives. Runs off the main thread. */
    fun render(width: Int) {
        // Nothing renders until both the cached file and the render session are set.
        val file = cached ?: return
        val session = renderer ?: return
        var index = 0
        // The first page reports the total count, which then bounds the loop; a count of 3 renders
        // indices 0, 1 and 2.
        do {
            val page = session.render(file, index, width)
            // Checked after each page, so a page finished after onDestroy is recycled instead of
            // being posted to a closed screen.
            if (closed) {
                page.bitmap.recycle()
                return
            }
            // Compose state is changed only on the main thread.
            runOnUiThread {
                pageCount = page.count
                pages += page.bitmap
            }
            index++
        } while (index < page.count)
    }

    fun showError(message: String?) {
        runOnUiThread {
            preview = DocumentPreviewState.External(message ?: "This document cannot be shown.")
        }
    }

    /** The document actions sheet: Rename, Details, Open With, and Recycle Bin (or a permanent delete in the bin). */
    private fun showActions() {
        val shown = document ?: return
        val sheet = BottomSheetDialog(this)
        val menu = GroupedMenuUi(this)
        SharedDocumentActions.add(menu, RecycleBinUtil.isRecycleBinMedia(shown)) { action ->
            sheet.dismiss()
            // A file's document reaches this viewer under the app's own FileProvider uri
            // (DocumentViewerIntents), which no rename or recycle can change: they take the file.
            val item = if (shown.uri?.authority != "$packageName.files") shown
                else FileBrowser.media(this, File(shown.folderPath.orEmpty(), shown.nameRaw.orEmpty()))
            // Rename, details and delete use the item chosen above; Open With uses the current
            // document.
            when (action) {
                DocumentAction.RENAME -> ViewerFavoritesActions.rename(this, listOf(item))
                DocumentAction.DETAILS -> startActivity(Intent(this, DetailsMediaActivity::class.java).putExtra("MediaKey", item))
                DocumentAction.OPEN_WITH -> openWith()
                DocumentAction.DELETE -> lifecycleScope.launch {
                    // The viewer closes only when the batch recycle reports recycling at least one
                    // item.
                    GridBatchRecycle.run(this@PdfViewerActivity, listOf(item)) { if (it.isNotEmpty()) finish() }
                }
            }
        }
        menu.showExpanded(sheet)
    }

    private fun openWith() {
        // Falls back to the intent's data and type when there is no document or it has no uri.
        val uri = document?.uri ?: intent.data ?: return
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, document?.mimeType ?: intent.type)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                null,
            ),
        )
    }

    override fun onDestroy() {
        // The flag is set first so the render loop drops any page it is still producing.
        // shutdownNow then interrupts the worker before the renderer is closed and the cached copy
        // deleted.
        closed = true
        work?.shutdownNow()
        renderer?.close()
        cached?.delete()
        super.onDestroy()
    }
}
