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
import androidx.appcompat.app.AlertDialog
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import app.iso.gk.main.App
import app.iso.gk.R
import app.iso.gk.databinding.ActivityPhotoEditBinding
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.edit.photo.BrushDialog
import app.iso.gk.ui.edit.photo.EmojiDialog
import app.iso.gk.ui.edit.photo.PhotoMusicSheet
import app.iso.gk.ui.edit.photo.StickerDialog
import app.iso.gk.ui.edit.photo.TextDialog
import app.iso.gk.utils.BrushListener
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.EditProgress
import app.iso.gk.utils.EditorBackgroundWork
import app.iso.gk.utils.EditorExecution
import app.iso.gk.utils.EmojiListener
import app.iso.gk.utils.StickerListener
import app.iso.gk.utils.getCropIntent
import app.iso.gk.utils.showProgress
import app.iso.gk.viewmodel.SaveImageViewModel
import app.iso.gk.viewmodel.SaveVideoViewModel
import app.obvoto.shared.controls.CountOperation
import app.obvoto.shared.editor.PhotoColorFilter
import app.obvoto.shared.editor.PhotoColorPreset
import ja.burhanrashid52.photoeditor.PhotoEditor
import ja.burhanrashid52.photoeditor.SaveSettings
import java.io.File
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
    lateinit var backgroundWork: EditorBackgroundWork
    val generatedVideoSave: SaveVideoViewModel by viewModels()
    private val saveImage: SaveImageViewModel by viewModels()
    private lateinit var photoEditor: PhotoEditor
    private var item: MediaItemObj? = null
    private var mergeClip = false
    private var photoFile: File? = null
    private var recording: Job? = null
    private var musicSheet: PhotoMusicSheet? = null
    private val canUndo = mutableStateOf(false)
    private val canRedo = mutableStateOf(false)

    /** Every temp file the history wrote; all are deleted when the editor closes. */
    val historyFiles = mutableListOf<String>()
    val photoHistory = mutableListOf<String>()
    var photoHistoryIndex = -1

    private val cropLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val output = result.data?.let { com.yalantis.ucrop.UCrop.getOutput(it) }
        if (result.resultCode == RESULT_OK && output?.path != null) {
            lifecycleScope.launch { applyPhotoFile(File(output.path!!)); recordPhotoHistory() }
        }
    }

    private val pickAudio = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { musicSheet?.setAudio(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPhotoEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        backgroundWork = EditorBackgroundWork(
            this,
            { binding.layoutProcessing.root.visibility == View.VISIBLE },
            { binding.layoutProcessing.txtStage.text.toString() },
            { binding.layoutProcessing.progressExport.let { if (it.isIndeterminate) null else it.progress } },
            kind = CountOperation.PHOTO_EDIT,
        )
        backgroundWork.addButton(binding.layoutProcessing.root)
        photoEditor = PhotoEditor.Builder(this, binding.photoEditorView).setPinchTextScalable(true).build()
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
        val uri = item?.uri ?: return finish()
        binding.layoutProcessing.showProgress(EditProgress("Preparing photo…"))
        binding.layoutProcessing.root.visibility = View.VISIBLE
        lifecycleScope.launch {
            val file = runCatching { withContext(EditorExecution.dispatcher) { copyToWorkingFile(uri) } }.getOrNull()
            binding.layoutProcessing.root.visibility = View.GONE
            if (file == null) {
                Toast.makeText(this@PhotoEditActivity, "Unable to open the photo", Toast.LENGTH_SHORT).show()
                return@launch finish()
            }
            applyPhotoFile(file)
            recordPhotoHistory()
            intent.getIntExtra("initial_editor_tool", 0).takeIf { it != 0 }?.let(::performPhotoTool)
        }
    }

    override fun onDestroy() {
        if (isFinishing) (historyFiles + listOfNotNull(photoFile?.path)).forEach { File(it).delete() }
        super.onDestroy()
    }

    private fun copyToWorkingFile(uri: Uri): File {
        val bitmap = checkNotNull(contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream))
        return File.createTempFile("photo-edit-", ".png", cacheDir).also { saveBitmapToFile(it, bitmap); bitmap.recycle() }
    }

    /** Makes [file] the photo being edited; drawings over the previous one are cleared. */
    fun applyPhotoFile(file: File) {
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
            val bitmap = photoEditor.saveAsBitmap(SaveSettings.Builder().setClearViewsEnabled(false).build())
            PhotoHistoryRecorder(previous, this@PhotoEditActivity, bitmap).record()
        }
    }

    fun updatePhotoHistoryButtons() {
        canUndo.value = photoHistoryIndex > 0
        canRedo.value = photoHistoryIndex < photoHistory.lastIndex
    }

    private fun step(direction: Int) {
        val target = photoHistory.getOrNull(photoHistoryIndex + direction) ?: return
        lifecycleScope.launch {
            recording?.join()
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
        return withContext(EditorExecution.dispatcher) { saveBitmapToTempFile(bitmap) }
    }

    fun performPhotoTool(tool: Int) {
        when (tool) {
            R.id.btnPhotoBrush -> {
                photoEditor.setBrushDrawingMode(true)
                BrushDialog(this).show(supportFragmentManager, "brush")
            }
            R.id.btnPhotoEraser -> photoEditor.brushEraser()
            R.id.btnPhotoText -> TextDialog(this).show(supportFragmentManager, "text")
            R.id.btnPhotoEmoji -> EmojiDialog(this).show(supportFragmentManager, "emoji")
            R.id.btnPhotoSticker -> StickerDialog(this).show(supportFragmentManager, "sticker")
            R.id.btnPhotoRotate -> transform(Matrix().apply { postRotate(90f) })
            R.id.btnPhotoFlipH -> transform(Matrix().apply { postScale(-1f, 1f) })
            R.id.btnPhotoFlipV -> transform(Matrix().apply { postScale(1f, -1f) })
            R.id.btnPhotoCrop -> lifecycleScope.launch {
                cropLauncher.launch(getCropIntent(Uri.fromFile(renderedFile())).setClass(this@PhotoEditActivity, ProgressCropActivity::class.java))
            }
            R.id.btnPhotoFilters -> chooseFilter()
            R.id.btnPhotoMusic -> musicSheet = PhotoMusicSheet(
                this,
                { pickAudio.launch(arrayOf("audio/*")) },
                { BitmapFactory.decodeFile(photoHistory[photoHistoryIndex]) },
                { value ->
                    binding.layoutProcessing.root.visibility = if (value == null) View.GONE else View.VISIBLE
                    value?.let { binding.layoutProcessing.showProgress(it) }
                },
                { openCreatedVideo(it) },
            ).also { it.show() }
            R.id.btnPhotoFadeIn, R.id.btnPhotoFadeOut, R.id.btnPhotoFadeBoth -> lifecycleScope.launch {
                createPhotoFadeVideo(renderedFile(), 5.0, tool == R.id.btnPhotoFadeBoth, tool != R.id.btnPhotoFadeOut)
            }
            else -> Toast.makeText(this, "Turn the photo into a video first (Music or Fade)", Toast.LENGTH_SHORT).show()
        }
    }

    private fun transform(matrix: Matrix) = lifecycleScope.launch {
        transformPhoto(renderedFile(), matrix)
        recordPhotoHistory()
    }

    private fun chooseFilter() {
        val presets = PhotoColorPreset.entries.filter { !it.spatial && it != PhotoColorPreset.None }
        AlertDialog.Builder(this)
            .setTitle(R.string.filters)
            .setItems(presets.map { it.label }.toTypedArray()) { _, which ->
                lifecycleScope.launch {
                    val file = renderedFile()
                    withContext(EditorExecution.dispatcher) {
                        val source = BitmapFactory.decodeFile(file.path)
                        val pixels = IntArray(source.width * source.height)
                        source.getPixels(pixels, 0, source.width, 0, 0, source.width, source.height)
                        PhotoColorFilter(presets[which]).argbTransform()(pixels)
                        val output = Bitmap.createBitmap(pixels, source.width, source.height, Bitmap.Config.ARGB_8888)
                        saveBitmapToFile(file, output)
                        source.recycle()
                        output.recycle()
                    }
                    applyPhotoFile(file)
                    recordPhotoHistory()
                }
            }
            .show()
    }

    /** Opens a video made from this photo in the video editor, or returns it to the merge editor. */
    fun openCreatedVideo(file: File) {
        if (mergeClip) {
            setResult(RESULT_OK, Intent().putExtra("merge_clip_result", file.path))
            return backgroundWork.whenVisible { finish() }
        }
        startActivity(
            Intent(this, VideoEditActivity::class.java)
                .putExtra("MediaKey", MediaItemObj(file.path.hashCode().toLong(), Uri.fromFile(file), file.name, folderPath = file.parent, mediaType = 3))
                .putExtra("created_photo_video", true)
                .putExtra("created_photo_video_path", file.path)
        )
    }

    private fun save() = lifecycleScope.launch {
        recording?.join()
        val bitmap = photoEditor.saveAsBitmap(SaveSettings.Builder().setClearViewsEnabled(false).build())
        if (mergeClip) {
            val file = withContext(EditorExecution.dispatcher) { ClipResultWriter(this@PhotoEditActivity, bitmap).write() }
            setResult(RESULT_OK, Intent().putExtra("merge_clip_result", file.path))
            return@launch finish()
        }
        binding.layoutProcessing.root.visibility = View.VISIBLE
        saveImage.saveBitmap(bitmap, item?.nameRaw ?: item?.name)
    }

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
