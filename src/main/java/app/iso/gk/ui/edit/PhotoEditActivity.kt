/*
 * Edits one photo through a working PNG in the cache folder. onCreate copies the item's uri into
 * it. Each tool either draws views over the photo with PhotoEditor, or renders photo plus
 * drawings, changes that render and makes it the new working file. After each change,
 * recordPhotoHistory stores a rendered step, and undo or redo copies a stored step back in.
 * Methods that render or read history join the pending recording first. Saving either returns a
 * file to the merge editor, overwrites the original, or saves a copy through SaveImageViewModel.
 */
package app.iso.gk.ui.edit

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.lifecycle.lifecycleScope
import app.iso.gk.main.App
import app.iso.gk.R
import app.iso.gk.databinding.ActivityPhotoEditBinding
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.edit.video.CheckIcon
import app.iso.gk.ui.edit.photo.BrushDialog
import app.iso.gk.ui.edit.photo.EmojiDialog
import app.iso.gk.ui.edit.photo.PhotoMusicSheet
import app.iso.gk.ui.edit.photo.StickerDialog
import app.iso.gk.ui.edit.photo.TextDialog
import app.iso.gk.utils.BrushListener
import app.iso.gk.utils.Data
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.EditProgress
import app.iso.gk.utils.EditorBackgroundWork
import app.iso.gk.utils.EditorExecution
import app.iso.gk.utils.EmojiListener
import app.iso.gk.utils.FilterAdjustments
import app.iso.gk.utils.FilterType
import app.iso.gk.utils.PhotoEdit
import app.iso.gk.utils.StickerListener
import app.iso.gk.utils.getCropIntent
import app.iso.gk.utils.showMessage
import app.iso.gk.utils.showProgress
import app.iso.gk.viewmodel.SaveImageViewModel
import app.iso.gk.viewmodel.SaveVideoViewModel
import app.obvoto.shared.controls.CountOperation
import app.obvoto.shared.screens.EditorFilterAdjustment
import app.obvoto.shared.screens.EditorFilterColor
import app.obvoto.shared.screens.PhotoFilterDrawer
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.Target
import jp.wasabeef.glide.transformations.ColorFilterTransformation
import ja.burhanrashid52.photoeditor.PhotoEditor
import ja.burhanrashid52.photoeditor.SaveSettings
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The photo editor: brush, eraser, text, emoji and stickers drawn over the photo, rotate, flip,
 * crop and colour filters baked into the working file, an undo/redo history of rendered steps,
 * and photo-to-video tools (music, fades). Saves a copy to the gallery, or in merge-clip mode
 * hands the edited photo back to the merge editor.
 */
class PhotoEditActivity : ThemedActivity(), BrushListener, EmojiListener, StickerListener, TextDialog.TextListener {
    lateinit var binding: ActivityPhotoEditBinding
    /**
     * A LifecycleOwner for the save observers below. It reads the processing overlay's visibility,
     * its stage text and its progress, which is null while the bar is indeterminate.
     */
    lateinit var backgroundWork: EditorBackgroundWork
    val generatedVideoSave: SaveVideoViewModel by viewModels()
    private val saveImage: SaveImageViewModel by viewModels()
    private lateinit var photoEditor: PhotoEditor
    private var item: MediaItemObj? = null
    private var mergeClip = false
    private var photoFile: File? = null
    /**
     * The latest history-recording job. Undo, redo, renders and saves join it first, so a pending
     * step finishes before they read.
     */
    private var recording: Job? = null
    /**
     * Kept so the audio picker's result reaches the sheet that asked for it.
     */
    private var musicSheet: PhotoMusicSheet? = null
    /**
     * Read by the undo and redo buttons and set by updatePhotoHistoryButtons.
     */
    private val canUndo = mutableStateOf(false)
    private val canRedo = mutableStateOf(false)
    private val saveLocation = EditorSaveLocation(this)
    /**
     * Its callbacks show the processing overlay while an overwrite runs and refresh the library
     * entry for the item's uri.
     */
    private val overwriteController = EditorOverwriteController(
        this,
        { updating -> binding.layoutProcessing.root.visibility = if (updating) View.VISIBLE else View.GONE },
        { (application as App).libraryViewModel.refreshMediaUris(listOf(item?.uri)) },
    )

    /** Every temp file the history wrote; all are deleted when the editor closes. */
    val historyFiles = mutableListOf<String>()
    /**
     * Paths of the rendered steps; photoHistoryIndex is the step on screen. At -1 with an empty
     * list, both buttons stay disabled.
     */
    val photoHistory = mutableListOf<String>()
    var photoHistoryIndex = -1

    private val cropLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val output = result.data?.let { com.yalantis.ucrop.UCrop.getOutput(it) }
        // A cancelled or pathless crop changes nothing; otherwise the cropped file becomes the
        // working photo and a new step.
        if (result.resultCode == RESULT_OK && output?.path != null) {
            lifecycleScope.launch { applyPhotoFile(File(output.path!!)); recordPhotoHistory() }
        }
    }

    /**
     * A dismissed picker gives null, which is ignored.
     */
    private val pickAudio = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { musicSheet?.setAudio(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPhotoEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Created before the observers below, which use it as their lifecycle owner.
        backgroundWork = EditorBackgroundWork(
            this,
            { binding.layoutProcessing.root.visibility == View.VISIBLE },
            { binding.layoutProcessing.txtStage.text.toString() },
            { binding.layoutProcessing.progressExport.let { if (it.isIndeterminate) null else it.progress } },
            kind = CountOperation.PHOTO_EDIT,
        )
        backgroundWork.addButton(binding.layoutProcessing.root)
        photoEditor = PhotoEditor.Builder(this, binding.photoEditorView).setPinchTextScalable(true).build()
        // In merge-clip mode the Save button reads Done, and results go back to the caller.
        mergeClip = intent.getBooleanExtra("merge_clip_editor", false)
        item = intent.getParcelableExtra("MediaKey")
        binding.videoEditorTools.mountEditorTools(photoEditorTools) { performPhotoTool(it) }
        binding.layoutButtonsTop.setContent {
            Row {
                TextButton({ step(-1) }, enabled = canUndo.value) { Text(getString(R.string.editor_undo)) }
                TextButton({ step(1) }, enabled = canRedo.value) { Text(getString(R.string.editor_redo)) }
                TextButton({ save() }) { Text(getString(if (mergeClip) R.string.done else R.string.save)) }
            }
        }
        // Reports the copy saved by the Copy option in save; the overlay hides on either outcome.
        saveImage.saveImage.observe(backgroundWork) { saved ->
            binding.layoutProcessing.root.visibility = View.GONE
            if (saved) {
                backgroundWork.saved()
                (application as App).libraryViewModel.refreshMediaUris(listOf(saveImage.savedUri))
                DuplicateScanCompletion.saved(this, saveImage.savedUri, "Photo saved as a copy")
            } else {
                backgroundWork.failure()
                Toast.makeText(this, "Unable to save the photo", Toast.LENGTH_SHORT).show()
            }
        }
        saveImage.progress.observe(backgroundWork) { binding.layoutProcessing.showProgress(it) }
        // Without a uri the editor closes; the observers above are already registered by then.
        val uri = item?.uri ?: return finish()
        binding.layoutProcessing.showProgress(EditProgress("Preparing photo…"))
        binding.layoutProcessing.root.visibility = View.VISIBLE
        lifecycleScope.launch {
            // Decoding and writing the copy run on the editor dispatcher. Any failure, including
            // an undecodable stream, gives null.
            val file = runCatching { withContext(EditorExecution.dispatcher) { copyToWorkingFile(uri) } }.getOrNull()
            binding.layoutProcessing.root.visibility = View.GONE
            if (file == null) {
                Toast.makeText(this@PhotoEditActivity, "Unable to open the photo", Toast.LENGTH_SHORT).show()
                return@launch finish()
            }
            applyPhotoFile(file)
            // The opened photo becomes the first history step, so undo cannot go below it.
            recordPhotoHistory()
            // An initial tool id of 0 means no tool was requested.
            intent.getIntExtra("initial_editor_tool", 0).takeIf { it != 0 }?.let(::performPhotoTool)
        }
    }

    override fun onDestroy() {
        // Cleanup runs only when finishing, so a configuration change keeps the files. On
        // finishing, every history file and the working file are deleted.
        if (isFinishing) overwriteController.close()
        if (isFinishing) (historyFiles + listOfNotNull(photoFile?.path)).forEach { File(it).delete() }
        super.onDestroy()
    }

    private fun copyToWorkingFile(uri: Uri): File {
        // A stream that can't open or decode fails checkNotNull, which the runCatching in onCreate
        // turns into the open error.
        val bitmap = checkNotNull(contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream))
        return File.createTempFile("photo-edit-", ".png", cacheDir).also { saveBitmapToFile(it, bitmap); bitmap.recycle() }
    }

    /** Makes [file] the photo being edited; drawings over the previous one are cleared. */
    fun applyPhotoFile(file: File) {
        // The previous working file is deleted here, which is why step applies a fresh copy of a
        // history file rather than the file itself.
        if (photoFile != null && photoFile != file) photoFile?.delete()
        photoFile = file
        photoEditor.clearAllViews()
        photoEditor.setBrushDrawingMode(false)
        binding.photoEditorView.source.setImageBitmap(BitmapFactory.decodeFile(file.path))
    }

    /** Renders the photo with its drawings and stores it as a new history step. */
    fun recordPhotoHistory() {
        val previous = recording
        recording = lifecycleScope.launch {
            // Rendered with the views kept on screen; the previous job goes to
            // PhotoHistoryRecorder along with the bitmap.
            val bitmap = photoEditor.saveAsBitmap(SaveSettings.Builder().setClearViewsEnabled(false).build())
            PhotoHistoryRecorder(previous, this@PhotoEditActivity, bitmap).record()
        }
    }

    fun updatePhotoHistoryButtons() {
        // With three steps and index 2 only undo is enabled; at index 0, the opened photo, undo is
        // off.
        canUndo.value = photoHistoryIndex > 0
        canRedo.value = photoHistoryIndex < photoHistory.lastIndex
    }

    private fun step(direction: Int) {
        lifecycleScope.launch {
            recording?.join()
            // A step beyond either end does nothing and leaves the index alone.
            val target = photoHistory.getOrNull(photoHistoryIndex + direction) ?: return@launch
            photoHistoryIndex += direction
            val copy = File.createTempFile("photo-edit-", ".png", cacheDir)
            File(target).copyTo(copy, overwrite = true)
            applyPhotoFile(copy)
            updatePhotoHistoryButtons()
        }
    }

    /** The current photo with its drawings baked in, written to a new working file. */
    private suspend fun renderedFile(): File {
        recording?.join()
        val bitmap = photoEditor.saveAsBitmap(SaveSettings.Builder().setClearViewsEnabled(false).build())
        // The render is written off the main thread to a new file, which the tools then work on.
        return withContext(EditorExecution.dispatcher) { saveBitmapToTempFile(bitmap) }
    }

    fun performPhotoTool(tool: Int) {
        // Every tool hides the filter drawer first.
        binding.bottomSheet.root.visibility = View.GONE
        when (tool) {
            R.id.btnPhotoBrush -> {
                // Brush mode stays on until applyPhotoFile turns it off for the next working file.
                photoEditor.setBrushDrawingMode(true)
                BrushDialog(this).show(supportFragmentManager, "brush")
            }
            R.id.btnPhotoEraser -> photoEditor.brushEraser()
            R.id.btnPhotoText -> TextDialog(this).show(supportFragmentManager, "text")
            R.id.btnPhotoEmoji -> EmojiDialog(this).show(supportFragmentManager, "emoji")
            R.id.btnPhotoSticker -> StickerDialog(this).show(supportFragmentManager, "sticker")
            // Rotate and the flips render the photo with its drawings and pass that render with
            // the matrix to transformPhoto, so the drawings turn with the photo.
            R.id.btnPhotoRotate -> transform(Matrix().apply { postRotate(90f) })
            R.id.btnPhotoFlipH -> transform(Matrix().apply { postScale(-1f, 1f) })
            R.id.btnPhotoFlipV -> transform(Matrix().apply { postScale(1f, -1f) })
            R.id.btnPhotoCrop -> lifecycleScope.launch {
                // The crop tool gets the current render and runs as ProgressCropActivity; its
                // result arrives in cropLauncher.
                cropLauncher.launch(getCropIntent(Uri.fromFile(renderedFile())).setClass(this@PhotoEditActivity, ProgressCropActivity::class.java))
            }
            R.id.btnPhotoFilters -> chooseFilter()
            R.id.btnPhotoMusic -> lifecycleScope.launch {
                // The music sheet decodes this render for as long as it is open, so the render is
                // listed in historyFiles to be deleted when the editor closes.
                val rendered = renderedFile().also { historyFiles += it.path }
                musicSheet = PhotoMusicSheet(
                    this@PhotoEditActivity,
                    { pickAudio.launch(arrayOf("audio/*")) },
                    { BitmapFactory.decodeFile(rendered.path) },
                    { value ->
                        binding.layoutProcessing.root.visibility = if (value == null) View.GONE else View.VISIBLE
                        // The overlay shows only for a non-null progress, which it then displays;
                        // null hides it.
                        value?.let { binding.layoutProcessing.showProgress(it) }
                    },
                    { openCreatedVideo(it) },
                ).also { it.show() }
            }
            R.id.btnPhotoFadeIn, R.id.btnPhotoFadeOut, R.id.btnPhotoFadeBoth -> lifecycleScope.launch {
                // Fade In passes false and true, Fade Out passes false and false, and Fade Both
                // passes true and true.
                createPhotoFadeVideo(renderedFile(), 5.0, tool == R.id.btnPhotoFadeBoth, tool != R.id.btnPhotoFadeOut)
            }
            else -> Toast.makeText(this, "Turn the photo into a video first (Music or Fade)", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * recordPhotoHistory runs once transformPhoto returns.
     */
    private fun transform(matrix: Matrix) = lifecycleScope.launch {
        transformPhoto(renderedFile(), matrix)
        recordPhotoHistory()
    }

    /**
     * Shows the filter drawer over a render of the photo: a preset, its strength or its colour
     * is applied through [PhotoEdit] (Glide transformations) as a new history step.
     */
    private fun chooseFilter() = lifecycleScope.launch {
        // Every filter is applied to this one render, so choosing another preset replaces the last
        // filter instead of stacking on it.
        val base = renderedFile()
        val filters = Data.filters
        // Duplicate colours are dropped, so each swatch index maps to one colour.
        val tints = Data.colors.distinct()
        val selected = mutableStateOf(0)
        val amount = mutableStateOf(0f)
        val tint = mutableStateOf(FilterAdjustments.DEFAULT_TINT)
        var applying: Job? = null
        // Cancels any apply still running, then starts one for the current selection.
        fun applyFilter() {
            applying?.cancel()
            val filter = filters[selected.value]
            val transformation = when {
                // Adjustable presets are rebuilt from the strength, the COLOR preset from the
                // chosen tint, and the rest use their stored transformation.
                FilterAdjustments.control(filter.filterType) != null -> PhotoEdit.getTransformation(amount.value, filter.filterType)
                filter.filterType == FilterType.COLOR -> ColorFilterTransformation(tint.value)
                else -> filter.transformation
            }
            applying = lifecycleScope.launch {
                val file = withContext(EditorExecution.dispatcher) {
                    File.createTempFile("photo-edit-", ".png", cacheDir).also { saveBitmapToFile(it, filtered(base, transformation)) }
                }
                applyPhotoFile(file)
                recordPhotoHistory()
            }
        }
        binding.bottomSheet.root.visibility = View.VISIBLE
        binding.bottomSheet.photoFilterDrawer.setContent {
            SharedAndroidTheme(binding.bottomSheet.photoFilterDrawer) {
                val type = filters[selected.value].filterType
                val control = FilterAdjustments.control(type)
                // Dragging the strength only updates amount; the photo is filtered again when the
                // drag finishes. Choosing a preset resets the strength to its control's initial
                // value, or to 0.
                PhotoFilterDrawer(
                    options = filters.map { it.name },
                    selected = selected.value,
                    adjustment = control?.let { EditorFilterAdjustment(it.position(amount.value), it.intervals, String.format(Locale.US, "%.3f", amount.value)) },
                    colors = if (type != FilterType.COLOR) emptyList() else tints.map {
                        // A swatch is marked when its converted tint equals the chosen one.
                        EditorFilterColor("Color ${Integer.toHexString(it)}", Color(it), FilterAdjustments.tint(it) == tint.value)
                    },
                    adjustmentLabel = "Filter strength",
                    drawerColor = Color.Black.copy(alpha = 0.6f),
                    onSelect = { index ->
                        selected.value = index
                        amount.value = FilterAdjustments.control(filters[index].filterType)?.initial ?: 0f
                        applyFilter()
                    },
                    onAdjust = { position -> control?.let { amount.value = it.value(position) } },
                    onAdjustmentFinished = ::applyFilter,
                    onColor = { index -> tint.value = FilterAdjustments.tint(tints[index]); applyFilter() },
                    thumbnail = { index, modifier ->
                        val image by produceState<ImageBitmap?>(null, index) {
                            // Thumbnails use each preset's stored transformation at 96px; a failed
                            // filter leaves that thumbnail empty.
                            value = withContext(EditorExecution.dispatcher) { runCatching { filtered(base, filters[index].transformation, 96).asImageBitmap() }.getOrNull() }
                        }
                        image?.let { Image(it, null, modifier, contentScale = ContentScale.Crop) }
                    },
                    selectedMark = { CheckIcon(it) },
                )
            }
        }
    }

    /**
     * [file] through the Glide [transformation], within [size] pixels (at full size by default).
     * Uncached: a plain GPUFilterTransformation keys alike whatever filter and value it holds.
     */
    private fun filtered(file: File, transformation: Transformation<Bitmap>?, size: Int = Target.SIZE_ORIGINAL): Bitmap =
        Glide.with(this).asBitmap().load(file).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
            .let { request -> transformation?.let { request.transform(it) } ?: request }.submit(size, size).get()

    /** Opens a video made from this photo in the video editor, or returns it to the merge editor. */
    fun openCreatedVideo(file: File) {
        if (mergeClip) {
            // In merge-clip mode the video's path is returned as the result instead of opening the
            // video editor.
            setResult(RESULT_OK, Intent().putExtra("merge_clip_result", file.path))
            return backgroundWork.whenVisible { finish() }
        }
        // The item's id is the hash code of the file path.
        startActivity(
            Intent(this, VideoEditActivity::class.java)
                .putExtra("MediaKey", MediaItemObj(file.path.hashCode().toLong(), Uri.fromFile(file), file.name, folderPath = file.parent, mediaType = 3))
                .putExtra("created_photo_video", true)
                .putExtra("created_photo_video_path", file.path)
        )
    }

    private fun save() = lifecycleScope.launch {
        // Waits for any pending step, then renders the photo with its drawings.
        recording?.join()
        val bitmap = photoEditor.saveAsBitmap(SaveSettings.Builder().setClearViewsEnabled(false).build())
        if (mergeClip) {
            // Merge-clip mode skips the save options: ClipResultWriter writes the file and its
            // path goes back to the caller.
            val file = withContext(EditorExecution.dispatcher) { ClipResultWriter(this@PhotoEditActivity, bitmap).write() }
            setResult(RESULT_OK, Intent().putExtra("merge_clip_result", file.path))
            return@launch finish()
        }
        // Without a uri there is nothing to overwrite or to name a copy after.
        val uri = item?.uri ?: return@launch
        EditorSaveOptions.show(
            this@PhotoEditActivity,
            {
                // The original keeps its own format; one that can't be written back is saved as a copy.
                val format = when (contentResolver.getType(uri)) {
                    "image/png" -> Bitmap.CompressFormat.PNG
                    // An unknown type is written as JPEG.
                    null, "image/jpeg" -> Bitmap.CompressFormat.JPEG
                    else -> return@show showMessage("This photo format cannot be overwritten. Save a copy instead.")
                }
                lifecycleScope.launch {
                    val file = withContext(EditorExecution.dispatcher) { WatermarkedPhotoWriter(this@PhotoEditActivity, bitmap, format).write() }
                    // The watermarked file is handed with the uri to overwriteController, whose
                    // callbacks show the overlay and refresh the library.
                    overwriteController.request(uri, file)
                }
            },
            {
                binding.layoutProcessing.root.visibility = View.VISIBLE
                // The copy is named by nameRaw, or else name, and goes to the chosen save
                // location; the observer in onCreate reports the result.
                saveImage.saveBitmap(bitmap, item?.nameRaw ?: item?.name, saveLocation.path)
            },
            saveLocation,
        )
    }

    /**
     * Brush settings add no history step; only added emoji, stickers and text record one.
     */
    override fun onColorChanged(color: Int) { photoEditor.brushColor = color }

    override fun onBrushSizeChanged(size: Float) { photoEditor.brushSize = size }

    override fun onOpacityChanged(opacity: Int) = photoEditor.setOpacity(opacity)

    override fun onEmojiClicked(emoji: String) {
        photoEditor.addEmoji(emoji)
        recordPhotoHistory()
    }

    override fun onStickerClicked(imgRes: Int) {
        photoEditor.addImage(BitmapFactory.decodeResource(resources, imgRes))
        recordPhotoHistory()
    }

    override fun onTextChanged(text: String, color: Int) {
        photoEditor.addText(text, color)
        recordPhotoHistory()
    }
}
