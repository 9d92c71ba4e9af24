package app.iso.gk.viewmodel

import android.app.Application
import android.content.IntentSender
import android.os.Build
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.DeleteExecution
import app.iso.gk.utils.hasAllFilesAccess
import app.iso.gk.utils.moveMediaToRecycleBin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Deletes the item a viewer shows by moving it to the recycle bin. Without all-files access the
 * system asks for write consent first; the viewer calls deletePendingMedia once it is given.
 */
class DeleteMediaViewModel(application: Application) : AndroidViewModel(application) {
    private val permissionForDeleteMediaMLD = MutableLiveData<IntentSender?>()
    val permissionForDeleteMedia: LiveData<IntentSender?> = permissionForDeleteMediaMLD
    private val mediaDeletedMLD = MutableLiveData<Boolean>()
    /** true once the item is gone; false when it could not be removed. */
    val mediaDeleted: LiveData<Boolean> = mediaDeletedMLD
    private val mediaItemDeletedMLD = MutableLiveData<MediaItemObj?>()
    val mediaItemDeleted: LiveData<MediaItemObj?> = mediaItemDeletedMLD
    private var pendingMedia: MediaItemObj? = null

    fun deleteMedia(item: MediaItemObj) {
        pendingMedia = item
        val uri = item.uri
        if (!hasAllFilesAccess() && uri?.authority == MediaStore.AUTHORITY && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissionForDeleteMediaMLD.value =
                MediaStore.createWriteRequest(getApplication<Application>().contentResolver, listOf(uri)).intentSender
            return
        }
        deletePendingMedia()
    }

    fun deletePendingMedia() {
        val item = pendingMedia ?: return
        pendingMedia = null
        permissionForDeleteMediaMLD.value = null
        viewModelScope.launch {
            val deleted = withContext(DeleteExecution.dispatcher) {
                runCatching { moveMediaToRecycleBin(getApplication(), item) }.getOrDefault(false)
            }
            mediaDeletedMLD.value = deleted
            if (deleted) mediaItemDeletedMLD.value = item
        }
    }
}
