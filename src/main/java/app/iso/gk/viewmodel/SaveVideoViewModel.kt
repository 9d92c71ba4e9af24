/*
 * Saves an edited video on a background coroutine: it first writes a watermarked copy while
 * posting percent progress, then either hands that copy to EditorDestination for a chosen folder
 * or copies it into shared storage itself. saveVideo is the entry point. performSaveVideo picks
 * the storage target: a MediaStore Downloads entry on Android Q and later, or a plain file path
 * before that. copyVideoToGallery streams the bytes, and notifyFile makes the result visible.
 * Fields such as editedPath, sourceName, videoUri, videoPath and contentValues are set early in
 * this path and read by the later steps, and isSaving blocks overlapping saves.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.content.ContentValues
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.EditProgress
import app.iso.gk.utils.EditorDestination
import app.iso.gk.utils.ExportWatermark
import app.iso.gk.utils.FileUtil
import app.iso.gk.utils.ObvoToStorage
import app.iso.gk.utils.SettingsSharedPrefs
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SaveVideoViewModel(application: Application) : AndroidViewModel(application) {
    private var videoUri: Uri? = null
    private var videoPath: String? = null
    private var contentValues: ContentValues? = null

    private var editedPath: String? = null
    private var sourceName: String? = null

    /**
     * Volatile because the flag is set on the caller's thread and cleared from the IO coroutine's
     * finally block.
     */
    @Volatile
    var isSaving: Boolean = false
        private set

    /**
     * Set only after a successful publish or copy; saveVideo resets it to null at the start of
     * each attempt.
     */
    var savedUri: Uri? = null
        private set

    val progress = MutableLiveData<EditProgress>()
    private val saveVideoMutableLiveData = MutableLiveData<Boolean>()
    val saveVideo: LiveData<Boolean> = saveVideoMutableLiveData

    fun saveVideo(path: String, sourceName: String?, destination: String? = null) {
        if (!BackupReadOnly.allow(getApplication())) return
        // A save already in flight makes a second call a silent no-op; no result is posted for it.
        if (isSaving) return
        isSaving = true
        savedUri = null
        // An explicit destination wins over the saved preference, which in turn wins over the
        // default edits folder; the default folder is created if it does not exist.
        val saveFolder = destination
            ?: SettingsSharedPrefs.getEditsSaveFolder(getApplication())
            ?: ObvoToStorage.editsFolder().also { it.mkdirs() }.path

        progress.value = EditProgress("Saving video…", 0)
        editedPath = path
        this.sourceName = sourceName
        // All file work runs on Dispatchers.IO, so LiveData is updated with postValue from here on
        // rather than with value.
        viewModelScope.launch(Dispatchers.IO) {
            var output: File? = null
            try {
                val result = ExportWatermark.video(getApplication(), File(path)) { percent ->
                    progress.postValue(EditProgress("Applying obvoTo signature…", percent))
                }
                output = result
                // Later steps copy from the watermarked output, not from the caller's input path.
                editedPath = result.path
                if (saveFolder == null) {
                    performSaveVideo()
                } else {
                    savedUri = EditorDestination.publish(
                        getApplication(),
                        result,
                        saveFolder,
                        "video/mp4",
                        FileUtil.getNextEditedVideoFileName(sourceName)
                    )
                    progress.postValue(EditProgress("Video saved", 100))
                    saveVideoMutableLiveData.postValue(true)
                }
            } catch (e: Exception) {
                saveVideoMutableLiveData.postValue(false)
                // The failure is posted first, then cancellation is rethrown so the coroutine
                // still ends as cancelled.
                if (e is CancellationException) throw e
            } finally {
                // Remove the temporary watermarked copy, never the original input
                if (output != null && output.path != path) File(output.path).delete()
                isSaving = false
            }
        }
    }

    private fun performSaveVideo() {
        try {
            val resolver = getApplication<Application>().contentResolver

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues = FileUtil.getVideoContentValues(getApplication(), sourceName)
                val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                // A null insert posts failure and returns; isSaving is still cleared by the
                // caller's finally block.
                val itemUri = resolver.insert(collection, contentValues) ?: run {
                    saveVideoMutableLiveData.postValue(false)
                    return
                }
                videoUri = itemUri
                copyVideoToGallery(itemUri)
            } else {
                // Before Q the file is written under FileUtil's videos directory, and its path is
                // kept so notifyFile can scan it.
                val destination = File(FileUtil.getVideosFile(), FileUtil.getNextEditedVideoFileName(sourceName))
                videoPath = destination.absolutePath
                copyVideoToGallery(Uri.fromFile(destination))
            }
        } catch (e: Exception) {
            Log.e("SaveVideoViewModel", "Error saving video", e)
            // On Q and later this deletes the inserted Downloads row, so a failed copy does not
            // leave an empty entry behind.
            cleanupFailedSave()
            saveVideoMutableLiveData.postValue(false)
        }
    }

    private fun copyVideoToGallery(uriSavedVideo: Uri) {
        val resolver = getApplication<Application>().contentResolver
        // editedPath is always set by saveVideo before this runs; a blank value throws, and
        // performSaveVideo catches it.
        val source = editedPath?.takeIf { it.isNotBlank() } ?: error("Edited video path is missing")
        val descriptor = resolver.openFileDescriptor(uriSavedVideo, "w") ?: error("Cannot open destination video")
        descriptor.use { destination ->
            FileInputStream(File(source)).use { input ->
                FileOutputStream(destination.fileDescriptor).use { output ->
                    val total = File(source).length().coerceAtLeast(1L)
                    val buffer = ByteArray(256 * 1024)
                    var bytes = 0L
                    // Starting at -1 means the first chunk always posts, even at 0%.
                    var step = -1
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        bytes += read
                        // Example: 262,144 of 1,000,000 bytes gives 26. The value is capped at 99,
                        // so this loop never reports 100.
                        val next = ((bytes * 100L) / total).toInt().coerceAtMost(99)
                        if (next != step) {
                            step = next
                            progress.postValue(EditProgress("Saving video…", next))
                        }
                    }
                }
            }
        }
        // Runs after all streams are closed, so the entry is only made visible once its bytes are
        // fully written.
        notifyFile()
        savedUri = uriSavedVideo
        saveVideoMutableLiveData.postValue(true)
    }

    private fun notifyFile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            videoUri?.let {uri ->
                contentValues?.let { values->
                        values.clear()
                        // Clears the pending flag on the inserted entry; values is cleared first
                        // so only this column is updated.
                        values.put(MediaStore.Images.Media.IS_PENDING, false)
                        getApplication<Application>().contentResolver.update(uri, values, null, null)
                }
            }
        } else {
            // Before Q there is no pending flag, so the media scanner is asked to index the new
            // file instead.
            videoPath?.let{path->
                MediaScannerConnection.scanFile(
                    getApplication(), arrayOf(path), null
                ) { scannedPath, uri ->
                    Log.e("XXX", "Scanned $scannedPath:")
                    Log.e("XXX", "-> uri=$uri")
                }
            }
        }
    }

    private fun cleanupFailedSave() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Below Q nothing is removed here.
            videoUri?.let { uri ->
                getApplication<Application>().contentResolver.delete(uri, null, null)
            }
        }
    }

}
