/*
 * Saves an edited bitmap as a JPEG and reports the result through LiveData. saveBitmap uses
 * isSaving to refuse a second save while one is running and picks a destination folder. It then
 * passes the bitmap through ExportWatermark.photo on the editor dispatcher. If a folder is
 * resolved, the JPEG goes to a cache temp file that EditorDestination.publish places. Otherwise
 * performSaveBitmap writes it straight to MediaStore (Android Q and later) or to a file (older
 * releases). That direct path shares imageUri, imagePath and contentValues with saveImageToStream
 * and notifyFile, which finish it and set savedUri.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.content.ContentValues
import android.graphics.Bitmap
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
import app.iso.gk.utils.EditorExecution
import app.iso.gk.utils.ExportWatermark
import app.iso.gk.utils.FileUtil
import app.iso.gk.utils.ObvoToStorage
import app.iso.gk.utils.SettingsSharedPrefs
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class SaveImageViewModel(application: Application) : AndroidViewModel(application) {
    private val saveImageMutableLiveData = MutableLiveData<Boolean>()
    val saveImage: LiveData<Boolean> = saveImageMutableLiveData
    val progress = MutableLiveData<EditProgress>()
    var savedUri: Uri? = null
        private set
    /**
     * Volatile because saveBitmap reads it on the calling thread while the coroutine's finally
     * block clears it on the dispatcher thread.
     */
    @Volatile var isSaving = false
        private set

    private var imageUri: Uri? = null
    private var imagePath: String? = null
    private var contentValues: ContentValues? = null

    fun saveBitmap(bitmap: Bitmap, sourceName: String?, destination: String? = null) {
        if (!BackupReadOnly.allow(getApplication())) return
        // A call made during a running save recycles its own bitmap and is dropped, so the caller
        // gives up the bitmap once it is passed in.
        if (isSaving) {
            bitmap.recycle()
            return
        }
        isSaving = true
        savedUri = null
        // The explicit argument wins, then the stored setting, then the default edits folder,
        // which is created if it is missing.
        val editsFolder = destination
            ?: SettingsSharedPrefs.getEditsSaveFolder(getApplication())
            ?: ObvoToStorage.editsFolder().apply { mkdirs() }.path
        // Set synchronously before launching; later updates from the background use postValue.
        progress.value = EditProgress("Saving photo…")
        viewModelScope.launch(EditorExecution.dispatcher) {
            var exportedBitmap: Bitmap? = null
            var tempFile: File? = null
            try {
                exportedBitmap = ExportWatermark.photo(getApplication(), bitmap)
                if (editsFolder == null) {
                    performSaveBitmap(exportedBitmap, sourceName)
                    // Returning from launch still runs the finally block, so the bitmaps are
                    // recycled and isSaving is cleared.
                    return@launch
                }
                tempFile = File.createTempFile("edited-photo-", ".jpg", getApplication<Application>().cacheDir)
                FileOutputStream(tempFile).use {
                    // If compress returns false, check throws, and the generic catch deletes the
                    // temp file and posts false.
                    check(exportedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, it))
                }
                savedUri = EditorDestination.publish(
                    getApplication(),
                    tempFile,
                    editsFolder,
                    "image/jpeg",
                    FileUtil.getNextEditedPhotoFileName(sourceName)
                )
                saveImageMutableLiveData.postValue(true)
                tempFile.delete()
            } catch (cancellation: CancellationException) {
                tempFile?.delete()
                saveImageMutableLiveData.postValue(false)
                // Rethrown after cleanup so that coroutine cancellation still propagates.
                throw cancellation
            } catch (_: Exception) {
                tempFile?.delete()
                saveImageMutableLiveData.postValue(false)
            } finally {
                // If the watermark step returned a new bitmap, both bitmaps are recycled. If it
                // returned the input itself, only the next line recycles it.
                if (exportedBitmap !== bitmap) exportedBitmap?.recycle()
                bitmap.recycle()
                isSaving = false
            }
        }
    }

    private fun performSaveBitmap(bitmap: Bitmap, sourceName: String?) {
        try {
            val contentResolver = getApplication<Application>().contentResolver
            val bitmapOutputStream: OutputStream?
            imageUri = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues = FileUtil.getPicturesContentValues(
                    getApplication(),
                    sourceName,
                    bitmap.width,
                    bitmap.height
                )
                // notifyFile later sets IS_PENDING to false on the row inserted here.
                val uri = contentResolver.insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    contentValues
                )
                checkNotNull(uri) { "Cannot create photo" }
                imageUri = uri

                bitmapOutputStream = contentResolver.openOutputStream(
                    uri,
                    "w"
                )
                checkNotNull(bitmapOutputStream) { "Cannot open photo" }
                saveImageToStream(bitmap, bitmapOutputStream)
                return
            }
            val file = java.io.File(
                FileUtil.getPicturesFile(),
                FileUtil.getNextEditedPhotoFileName(sourceName)
            )
            imagePath = file.absolutePath
            saveImageToStream(bitmap, FileOutputStream(file))
        } catch (_: Exception) {
            // Any failure removes a row already inserted; runCatching swallows errors from the
            // delete itself.
            imageUri?.let { runCatching { getApplication<Application>().contentResolver.delete(it, null, null) } }
            saveImageMutableLiveData.postValue(false)
        }
    }

    private fun saveImageToStream(bitmap: Bitmap, outputStream: OutputStream) {
        // Stop if the image could not be compressed.
        val succeeded = outputStream.use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
        }
        // A failure throws here before anything is posted, so performSaveBitmap's catch cleans up
        // and posts false.
        check(succeeded) { "Photo compression failed" }
        if (succeeded) {
            progress.postValue(EditProgress("Finishing photo…"))
            notifyFile()
            // The MediaStore Uri is used when there is one; otherwise a file Uri is built from the
            // path written on older releases.
            savedUri = imageUri ?: imagePath?.let { Uri.fromFile(java.io.File(it)) }
        }
        // Only reached after check passed, so this posts true.
        saveImageMutableLiveData.postValue(succeeded)
    }

    private fun notifyFile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            imageUri?.let {
                // Cleared so the update sends only the IS_PENDING column, not the values used at
                // insert.
                contentValues?.clear()
                contentValues?.put(MediaStore.MediaColumns.IS_PENDING, false)
                getApplication<Application>().contentResolver.update(
                    it,
                    contentValues,
                    null,
                    null
                )
            }
        } else {
            // Before Q, the scanner indexes the written file; its callback only logs the path and
            // the Uri.
            MediaScannerConnection.scanFile(
                getApplication(),
                arrayOf(imagePath),
                null
            ) { path, uri ->
                Log.e("XXX", "Scanned $path:")
                Log.e("XXX", "-> uri=$uri")
            }
        }
    }
}
